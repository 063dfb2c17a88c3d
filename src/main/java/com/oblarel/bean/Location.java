/*
 * A plain holder for a coordinate pair plus name and address parts, with no validation.
 */
package com.oblarel.bean;

public class Location {
    public double latitude;
    public double longitude;

    public String name;
    public String address;
    public String region;
    public String city;
    public String province;
    public String countryCode;
}
