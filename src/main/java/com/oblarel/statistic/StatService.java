/*
 * Sends statistics strings to a fixed collection URL as fire-and-forget GET requests through one
 * shared HttpCommCenter built on the application context, with an EmptyListener receiving the
 * responses.
 */
package com.oblarel.statistic;

import com.oblarel.CrashApplication;
import com.oblarel.net.EmptyListener;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.Logger;

/**
 * 数据打点上报服务
 */
public class StatService {

    private HttpCommCenter httpCommCenter;
    private EmptyListener emptyListener;

    private static StatService instance = null;

    private StatService() {
        httpCommCenter = new HttpCommCenter(CrashApplication.getContext());
        emptyListener = new EmptyListener();
    }

    /**
     * Lazily created singleton; the second check inside the lock keeps two threads that both saw
     * null from each building an instance.
     */
    public static StatService getInstance() {
        if (instance == null) {
            synchronized (StatService.class) {
                if (instance == null) {
                    instance = new StatService();
                }
            }
        }
        return instance;
    }

    /**
     * 数据打点统计
     */
    public void dot(String data) {
        Logger.logMessage("数据打点：" + data);
        // The payload is passed through EncodeUtils before it becomes the value of the data query
        // parameter.
        String dataString = "http://stats.example/br.png?data=" + EncodeUtils.encode(data);
        httpCommCenter.addGetTask(dataString, emptyListener, 0);
    }
}
