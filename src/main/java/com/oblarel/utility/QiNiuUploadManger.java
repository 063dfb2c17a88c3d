/*
 * Holds a single Qiniu UploadManager for the process, created the first time getInstance runs. Its
 * upload host comes from a system property when that property holds a parsable URL, otherwise from
 * the SDK defaults.
 */
package com.oblarel.utility;

import com.oblarel.net.okhttp.ServerInterceptor;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import okhttp3.HttpUrl;

public class QiNiuUploadManger {
    private static UploadManager uploadManager;
    private static volatile QiNiuUploadManger instance = null;

    private QiNiuUploadManger() {

    }

    public static QiNiuUploadManger getInstance() {
        if (instance == null) {
            synchronized (QiNiuUploadManger.class) {
                if (instance == null) {
                    // uploadManager is written before the volatile instance, so any thread that
                    // sees a non-null instance also sees the manager.
                    uploadManager = createUploadManager();
                    instance = new QiNiuUploadManger();
                }
            }
        }
        return instance;
    }

    /**
     * Qiniu's own upload hosts, or, where the app's server setting names a server, that server
     * over plain http.
     */
    private static UploadManager createUploadManager() {
        String server = System.getProperty(ServerInterceptor.SERVER_PROPERTY);
        HttpUrl url = server == null ? null : HttpUrl.parse(server.trim());
        if (url == null) {
            return new UploadManager();
        }
        return new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{url.host() + ":" + url.port()})).useHttps(false).build());
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

}
