/*
 * Stand-in for the Tencent COS (v4) SDK's PutObjectResult. Field m is the access URL the server
 * gives the stored file.
 */
package com.tencent.cos.model;

public class PutObjectResult extends COSResult {

    public String m;
}
