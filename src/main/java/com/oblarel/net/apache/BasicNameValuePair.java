/*
 * Immutable name and value pair used as a request parameter; the name is required and the value
 * may be null.
 */
package com.oblarel.net.apache;

public class BasicNameValuePair implements NameValuePair {

    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints just the name; ("q", "tea") prints q=tea, with nothing escaped.
        return value == null ? name : name + "=" + value;
    }
}
