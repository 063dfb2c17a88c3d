/*
 * Stand-in for the Tencent COS (v4) SDK's COSRequest: what every request names (bucket, path in
 * the bucket, upload sign) and the id the client knows it by.
 */
package com.tencent.cos.model;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class COSRequest {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int requestId = NEXT_ID.getAndIncrement();
    private String bucket;
    private String cosPath;
    private String sign;

    /** The id by which the client cancels or pauses this request. */
    public int getRequestId() {
        return requestId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
