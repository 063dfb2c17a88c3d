package com.oblarel.net.bean;

/**
 * An entry of a list that a web page hands to the app.
 */
public class NetWebListObject {
    public String title;
    public String returnValue;
    public boolean isCurrent;
}
