/*
 * Adds order, product, poi and category ids, its own id and a product title to CommentItem, and
 * reports view type 12. The private-comment getter and setter are overridden to use this class's
 * own privateComment2 field, so the base field is never written by these setters and anything
 * reading through the getter sees the subclass value.
 */
package com.oblarel.view;

public class CommentReceivedOrSended extends CommentItem {
    /**
     * Numeric ids stay 0 when they are never set.
     */
    private long orderId = 0;
    private long productId = 0;
    private int poiCategoryId = 0;
    private long poiId = 0;
    private String privateComment2;
    private String productTitle;
    private long id;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    @Override
    public String getPrivateComment() {
        return privateComment2;
    }

    @Override
    public void setPrivateComment(String privateComment) {
        this.privateComment2 = privateComment;
    }

    public int getPoiCategoryId() {
        return poiCategoryId;
    }

    public void setPoiCategoryId(int poiCategoryId) {
        this.poiCategoryId = poiCategoryId;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getViewType() {
        return 12;
    }
}
