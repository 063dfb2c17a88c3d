/*
 * A plain holder with a getter and setter for each field. data carries the group's entries as
 * ProductData items and stays null until setData is called.
 */
package com.oblarel.net.bean;

import java.util.List;

/**
 * A group of products in the destination search results.
 */
public class Product {

    private String title;
    private String url;
    /**
     * The entries of this group, held by reference; getData returns this same list, so a change
     * made through it shows here.
     */
    private List<ProductData> data;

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

    public List<ProductData> getData() {
        return data;
    }

    public void setData(List<ProductData> data) {
        this.data = data;
    }
}
