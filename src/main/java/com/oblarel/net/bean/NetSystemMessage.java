package com.oblarel.net.bean;

/**
 * A system notification, which may point to a trip, a user or a site.
 */
public class NetSystemMessage {
    public int type;
    public String content;
    public String cover;
    public String url;
    public NetTrip netTrip;
    public NetUser netUser;
    public NetSite netSite;
}
