package com.oblarel.net.bean;

/**
 * A tool link on a destination page.
 */
public class NetSpotTools {
    public String type;
    public String url;
}
