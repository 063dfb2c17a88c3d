package com.oblarel.net.bean;

/**
 * A photo of a city hunter place and its caption.
 */
public class NetCityHunterPhoto {
    public String url;
    public String desc;
}
