package com.oblarel.net.bean;

/**
 * The number of the hunter's orders still waiting to be handled.
 */
public class NetCityHunterPreHandlingOrderCount {
    public int count;
}
