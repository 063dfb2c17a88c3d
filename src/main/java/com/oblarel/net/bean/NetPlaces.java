package com.oblarel.net.bean;

/**
 * A place of a trip day and the pois visited there.
 */
public class NetPlaces {
    public NetPlace netPlace;
    public NetPois netPois;
}
