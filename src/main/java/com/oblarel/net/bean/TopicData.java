/*
 * A plain holder of one article's title, subtitle and link, each with a getter and setter; every
 * field stays null until its setter is called.
 */
package com.oblarel.net.bean;

/**
 * One article listed under a topic in the destination search results.
 */
public class TopicData {

    private String title;
    private String subTitle;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
