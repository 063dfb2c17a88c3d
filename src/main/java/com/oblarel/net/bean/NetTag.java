package com.oblarel.net.bean;

import java.io.Serializable;

/**
 * A tag of a tip.
 */
public class NetTag implements Serializable {
    public int tagId;
    public String name;
}
