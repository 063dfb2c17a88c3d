/*
 * Plain holder for the two result lists, set and read through its accessors; each list stays null
 * until its setter is called.
 */
package com.oblarel.net.bean;

import java.util.List;

/**
 * The destination search results: topic groups and product groups.
 */
public class DestinationSearchResult {

    private List<Topic> topic;
    private List<Product> product;

    public List<Topic> getTopic() {
        return topic;
    }

    public void setTopic(List<Topic> topic) {
        this.topic = topic;
    }

    public List<Product> getProduct() {
        return product;
    }

    public void setProduct(List<Product> product) {
        this.product = product;
    }
}
