package com.oblarel.bean;

/**
 * The title of a section of the destination search result and the page it links to.
 */
public class DestinationSearchResultTitle {
    private final String title;
    private final String url;

    public DestinationSearchResultTitle(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
