package com.oblarel.net.bean;

/**
 * A section of the featured feed. data holds the section's object, whose class depends on type.
 */
public class NetFeatured {
    public int type;
    public Object data;
}
