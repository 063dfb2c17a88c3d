/*
 * A plain holder with a getter and setter for each field. data carries the group's entries as
 * TopicData items and stays null until setData is called.
 */
package com.oblarel.net.bean;

import java.util.List;

/**
 * A group of articles in the destination search results.
 */
public class Topic {

    private String title;
    private String url;
    /**
     * Held by reference; getData returns this same list.
     */
    private List<TopicData> data;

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

    public List<TopicData> getData() {
        return data;
    }

    public void setData(List<TopicData> data) {
        this.data = data;
    }
}
