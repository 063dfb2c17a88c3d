package com.oblarel.bean;

import com.oblarel.net.bean.TopicData;

/**
 * A row of the destination search result: 0 a section title, 1 a topic, 2 a pair of products.
 */
public class DestinationSearchResultItem {
    private final int type;
    private final Object data;

    public DestinationSearchResultItem(int type, DestinationSearchResultTitle data) {
        this.type = type;
        this.data = data;
    }

    public DestinationSearchResultItem(int type, TopicData data) {
        this.type = type;
        this.data = data;
    }

    public DestinationSearchResultItem(int type, DestinationSearchResultProduct data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
