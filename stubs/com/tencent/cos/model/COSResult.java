/*
 * Stand-in for the Tencent COS (v4) SDK's COSResult. Field a is the result code: 0 for success,
 * the server's negative error code, or -1 when no answer could be read.
 */
package com.tencent.cos.model;

public class COSResult {

    public int a;
    public String msg;
}
