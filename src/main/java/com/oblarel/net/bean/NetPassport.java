package com.oblarel.net.bean;

import java.io.Serializable;

/**
 * A passport stamp for a place the user has been to.
 */
public class NetPassport implements Serializable {
    public long id;
    public String name;
    public String icon;
    public double dateAdded;
    public String code;
    public String sluUrl;
}
