/*
 * A plain holder of one review, with a getter and setter for each field. Numeric fields default to
 * 0 and strings to null until set. Both productId and poiId are kept, and nothing here relates one
 * to the other or checks that only one is filled.
 */
package com.oblarel.net.bean;

/**
 * A review of a city hunter product or poi, written by the user userId.
 */
public class UserInfoComment {

    private long id;
    /**
     * A float, so fractional ratings such as 4.5 can be held; no range is checked here.
     */
    private float star;
    private String comment;
    /**
     * Kept apart from comment; nothing in this class decides who may see it.
     */
    private String privateComment;
    /**
     * Already text, so this class does no date formatting or parsing, and the value is shown as
     * given.
     */
    private String formatedTime;
    private long userId;
    private String userImage;
    private String productTitle;
    private long productId;
    /**
     * orderId and categoryId are stored as given, with no link to productId checked here.
     */
    private long orderId;
    private int categoryId;
    private long poiId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getStar() {
        return star;
    }

    public void setStar(float star) {
        this.star = star;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPrivateComment() {
        return privateComment;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public String getFormatedTime() {
        return formatedTime;
    }

    public void setFormatedTime(String formatedTime) {
        this.formatedTime = formatedTime;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }
}
