/*
 * Stand-in for the Tencent COS (v4) SDK's COSEndPoint: the storage region uploads go to.
 */
package com.tencent.cos.common;

public enum COSEndPoint {

    COS_TJ("tj");

    private final String region;

    COSEndPoint(String region) {
        this.region = region;
    }

    /** The file upload host of the region. */
    public String getHost() {
        return region + ".file.myqcloud.com";
    }
}
