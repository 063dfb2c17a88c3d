package com.oblarel.net.bean;

/**
 * Destination types of the second API version.
 */
public class NetDestinationV2 {

    /**
     * An image of a destination, taken on a trip's waypoint (trackId) at a place.
     */
    public static class Image {
        public int contentType;
        public String url;
        public String name;
        public long trackId;
        public long tripId;
        public NetPlace netPlace;
    }
}
