package com.oblarel.net.bean;

import java.io.Serializable;

/**
 * A push message and the items it points to.
 */
public class NetChannelMessage {
    public String msg;
    public long msgId;
    public long tripId;
    public long userId;
    public String htmlUrl;
    public int pushType;
    public long orderId;
    public long productId;
    public int orderStatus;
    public boolean hunter;
    public Destination destination;
    public HunterReview hunterReview;

    /**
     * The destination a push opens.
     */
    public static class Destination implements Serializable {
        public String id;
        public String type;
    }

    /**
     * The order whose review a push asks for.
     */
    public static class HunterReview implements Serializable {
        public long orderId;
    }
}
