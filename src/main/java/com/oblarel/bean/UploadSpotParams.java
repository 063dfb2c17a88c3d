package com.oblarel.bean;

import java.io.Serializable;

/**
 * A photo of a story waiting for upload: the local file, its storage key and the server photo id.
 * Kept in the local cache so failed uploads can be retried.
 */
public class UploadSpotParams implements Serializable {
    private String filePath;
    private String qiNiuKey;
    private String photoId;

    /**
     * The local photo paths of this entry, separated by commas.
     */
    public String getPhotoPaths() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getQiNiuKey() {
        return qiNiuKey;
    }

    public void setQiNiuKey(String qiNiuKey) {
        this.qiNiuKey = qiNiuKey;
    }

    /** The server ids of the photo, as JSON array text. */
    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }
}
