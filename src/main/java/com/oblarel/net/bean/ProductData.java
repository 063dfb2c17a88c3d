/*
 * A plain holder of one product's display values, with a getter and setter for each field; every
 * field is a String and stays null until its setter is called.
 */
package com.oblarel.net.bean;

/**
 * One product listed in the destination search results.
 */
public class ProductData {

    private String title;
    private String url;
    private String coverImageUrl;
    /**
     * star, commentScore and price are kept as text, so any parsing into numbers or formatting is
     * left to whoever reads them; nothing here checks their form.
     */
    private String star;
    private String commentScore;
    private String location;
    /**
     * Set as given; no currency or number format is applied or checked.
     */
    private String price;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getCommentScore() {
        return commentScore;
    }

    public void setCommentScore(String commentScore) {
        this.commentScore = commentScore;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
