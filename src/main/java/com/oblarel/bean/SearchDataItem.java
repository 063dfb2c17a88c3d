/*
 * Immutable search-result row pairing a type code with its payload. The overloaded constructors
 * accept one of four payload classes but do not check that the code matches, so a reader casts
 * getData according to getType.
 */
package com.oblarel.bean;

import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUser;

/**
 * A row of the search result: 0 a trip, 1 a place, 2 a section title, 3 a user.
 */
public class SearchDataItem {
    private final int type;
    private final Object data;

    public SearchDataItem(int type, NetTrip data) {
        this.type = type;
        this.data = data;
    }

    public SearchDataItem(int type, NetSite data) {
        this.type = type;
        this.data = data;
    }

    public SearchDataItem(int type, SearchTitleitem data) {
        this.type = type;
        this.data = data;
    }

    public SearchDataItem(int type, NetUser data) {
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
