/*
 * Serializable holder of one country in the phone-number picker, filled through its setters.
 * Several getters return the same field under other names: getName and getDisplayName give the
 * Chinese name, getCountry and getRegion the region code, and getNum, getCode and getDialCode the
 * dial number.
 */
package com.oblarel.bean;

import java.io.Serializable;

/**
 * A country of the phone-number picker: its names, region code (e.g. "CN"), dial number
 * (e.g. "86") and the index letter it is grouped under.
 */
public class CountryCode implements Serializable {
    private String chName;
    private String enName;
    private String countryCode;
    private String countryNum;
    private String firstLetter;
    /**
     * True for the country that opens its index-letter group; read back through isFirstInGroup and
     * false until setFirst(true) is called.
     */
    private boolean isFirst;

    public void setChName(String chName) {
        this.chName = chName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public String getName() {
        return chName;
    }

    public String getDisplayName() {
        return chName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountry() {
        return countryCode;
    }

    public String getRegion() {
        return countryCode;
    }

    public void setCountryNum(String countryNum) {
        this.countryNum = countryNum;
    }

    public String getNum() {
        return countryNum;
    }

    public String getCode() {
        return countryNum;
    }

    public String getDialCode() {
        return countryNum;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public String getSortLetter() {
        return firstLetter;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isFirstInGroup() {
        return isFirst;
    }
}
