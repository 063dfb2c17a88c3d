/*
 * Stand-in for the Tencent COS (v4) SDK's COSClientConfig: which region a client uploads to.
 */
package com.tencent.cos;

import com.tencent.cos.common.COSEndPoint;

public class COSClientConfig {

    private COSEndPoint endPoint = COSEndPoint.COS_TJ;

    public void setEndPoint(COSEndPoint endPoint) {
        this.endPoint = endPoint;
    }

    public COSEndPoint getEndPoint() {
        return endPoint;
    }
}
