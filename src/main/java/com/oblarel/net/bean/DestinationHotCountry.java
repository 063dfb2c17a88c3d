package com.oblarel.net.bean;

/**
 * A country offered as a hot search on the destination search page.
 */
public class DestinationHotCountry {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
