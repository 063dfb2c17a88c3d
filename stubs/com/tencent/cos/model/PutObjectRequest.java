/*
 * Stand-in for the Tencent COS (v4) SDK's PutObjectRequest: a local file to store at a path in a
 * bucket, with the listener that hears about its progress. The stand-in client sends the file in
 * one request, so the slice settings are only kept.
 */
package com.tencent.cos.model;

import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PutObjectRequest extends COSRequest {

    private String srcPath;
    private String insertOnly;
    private boolean sliceFlag;
    private int sliceSize;
    private String sha;
    private String computedSha;
    private IUploadTaskListener listener;

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getInsertOnly() {
        return insertOnly;
    }

    public void setInsertOnly(String insertOnly) {
        this.insertOnly = insertOnly;
    }

    public void setSliceFlag(boolean sliceFlag) {
        this.sliceFlag = sliceFlag;
    }

    public void setSlice_size(int sliceSize) {
        this.sliceSize = sliceSize;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public IUploadTaskListener getListener() {
        return listener;
    }

    public void setListener(IUploadTaskListener listener) {
        this.listener = listener;
    }

    /** Computes the SHA-1 of the source file (hex); getComputedSha() gives it back, null if it cannot be read. */
    public void computeSha() {
        computedSha = null;
        if (srcPath == null) {
            return;
        }
        try (InputStream in = new FileInputStream(srcPath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            computedSha = hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            computedSha = null;
        }
    }

    /** The SHA-1 computed by computeSha(). */
    public String getComputedSha() {
        return computedSha;
    }
}
