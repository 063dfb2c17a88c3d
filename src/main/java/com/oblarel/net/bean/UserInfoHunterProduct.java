/*
 * A plain holder of one product listing, with a getter and setter for each field. It keeps both a
 * numeric id and a String product_id, and price, discount_price, status and date_str are all text.
 * Numeric fields default to 0 and object fields to null until set.
 */
package com.oblarel.net.bean;

/**
 * A product a city hunter offers, with the hunter (id, name, avatar) who offers it.
 */
public class UserInfoHunterProduct {

    /**
     * May be null; the array is kept as given and never copied.
     */
    private String[] tab_list;
    /**
     * A String, so any fixed set of status values is not enforced here.
     */
    private String status;
    private String title_page;
    private int like_count;
    private long id;
    private String avatar_l;
    private String name;
    private String address;
    /**
     * A String, unlike the long id, so it is compared as text and can't be used as a number
     * without parsing.
     */
    private String product_id;
    private String title;
    private int sold_count;
    private String date_str;
    /**
     * price and discount_price are both text; nothing here checks that the discount is lower or
     * parses either value.
     */
    private String price;
    private String discount_price;
    /**
     * A long with no lower bound checked, so zero or a negative stock is held as given.
     */
    private long stock;

    /**
     * Returns the stored array itself, so writing into it changes this object's tabs.
     */
    public String[] getTab_list() {
        return tab_list;
    }

    /**
     * Stores the caller's array reference, so later changes the caller makes to it show here.
     */
    public void setTab_list(String[] tab_list) {
        this.tab_list = tab_list;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle_page() {
        return title_page;
    }

    public void setTitle_page(String title_page) {
        this.title_page = title_page;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAvatar_l() {
        return avatar_l;
    }

    public void setAvatar_l(String avatar_l) {
        this.avatar_l = avatar_l;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSold_count() {
        return sold_count;
    }

    public void setSold_count(int sold_count) {
        this.sold_count = sold_count;
    }

    public String getDate_str() {
        return date_str;
    }

    public void setDate_str(String date_str) {
        this.date_str = date_str;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount_price() {
        return discount_price;
    }

    public void setDiscount_price(String discount_price) {
        this.discount_price = discount_price;
    }

    public long getStock() {
        return stock;
    }

    public void setStock(long stock) {
        this.stock = stock;
    }
}
