package com.oblarel.net.bean;

/**
 * Destination types of the API.
 */
public class NetDestination {

    /**
     * A link to a destination (country, province, city or place). nextObj is the destination it
     * lies in, so a city links on to its province and country.
     */
    public static class SkipObj {
        public String id;
        public String icon;
        public String name;
        public String type;
        public String url;
        public long waypoints;
        public String slug_url;
        public SkipObj nextObj;
    }
}
