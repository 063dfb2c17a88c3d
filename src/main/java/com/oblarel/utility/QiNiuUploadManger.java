package com.oblarel.utility;

import com.qiniu.android.storage.UploadManager;

public class QiNiuUploadManger {
    private static UploadManager uploadManager;
    private static QiNiuUploadManger instance = null;

    private QiNiuUploadManger() {

    }

    /**
     * The single instance and its shared UploadManager are created together under the class lock,
     * so both are set at most once.
     */
    public static QiNiuUploadManger getInstance() {
        if (instance == null) {
            synchronized (QiNiuUploadManger.class) {
                if (instance == null) {
                    uploadManager = new UploadManager();
                    instance = new QiNiuUploadManger();
                }
            }
        }
        return instance;
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

}
