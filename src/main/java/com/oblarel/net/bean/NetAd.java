package com.oblarel.net.bean;

/**
 * An ad banner: its image and the page it opens.
 */
public class NetAd {
    public String htmlUrl;
    public String imageUrl;
}
