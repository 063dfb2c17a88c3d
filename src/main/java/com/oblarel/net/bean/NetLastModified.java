package com.oblarel.net.bean;

/**
 * When a trip last changed: lastMofified for any change, trivial_last_modified for minor ones (ms).
 */
public class NetLastModified {
    public long id;
    public long lastMofified;
    public long trivial_last_modified;
}
