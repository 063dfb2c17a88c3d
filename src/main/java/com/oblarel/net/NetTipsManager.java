/*
 * Sends like and unlike requests for one tip through a HttpCommCenter made from the context; both
 * methods build the same URL from the tip id and differ only in the comm center call they use.
 */
package com.oblarel.net;

import android.content.Context;

/**
 * Requests on the tips (short reviews) of destinations and pois.
 */
public class NetTipsManager {
    private HttpCommCenter commCenter;

    public NetTipsManager(Context context) {
        this.commCenter = new HttpCommCenter(context);
    }

    public void likeTip(long tipId, int requestId, HttpTask.EventListener listener) {
        // Tip 42 yields .../tips/42/like/.
        String url = String.format("http://api.travel-service.example/destination/tips/%s/like/", tipId);
        this.commCenter.addTask(url, null, null, listener, requestId, true);
    }

    public void unlikeTip(long tipId, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/destination/tips/%s/like/", tipId);
        this.commCenter.addRequestTask(url, listener, requestId);
    }
}
