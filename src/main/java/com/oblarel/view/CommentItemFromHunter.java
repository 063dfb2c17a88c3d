/*
 * Adds the order and product that a comment refers to on top of CommentItem, and reports view type
 * 11 in place of the base class's 5. orderId can be set but has no getter here.
 */
package com.oblarel.view;

public class CommentItemFromHunter extends CommentItem {
    private long orderId;
    private long productId;
    private String productTitle;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    /** The label shown on the comment row: the title of the product commented on. */
    public String getLabel() {
        return productTitle;
    }

    @Override
    public int getViewType() {
        return 11;
    }
}
