/*
 * Wraps one UserInfoHunterProduct for a product row and reports view type 8.
 */
package com.oblarel.view;

import com.oblarel.net.bean.UserInfoHunterProduct;

public class UserItemProduct implements IUserInfoItem{
    /**
     * Starts as an empty product, so it is non-null until setProduct is called with null.
     */
    private UserInfoHunterProduct product = new UserInfoHunterProduct();

    public void setProduct(UserInfoHunterProduct product) {
        this.product = product;
    }

    @Override
    public int getViewType() {
        return 8;
    }
}
