/*
 * Builds paged URLs for a user's trips and for comments, and queues each as a URL-only task on the
 * manager's own HttpCommCenter. Results reach the listener under requestId, and start is written
 * by %s as plain digits.
 */
package com.oblarel.net;

import android.content.Context;

public class NetSpotManager {
    private HttpCommCenter commCenter;
    
    public NetSpotManager(Context context) {
        this.commCenter = new HttpCommCenter(context);
    }

    public void getUserTrips(int requestId, HttpTask.EventListener listener,
            long userId, int start) {
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/v3/user/%s/trips/" +
                "?start=%s", userId, start), listener, requestId);
    }
    
    public void getHunterComments(int requestId, HttpTask.EventListener listener,
                                  String hunterId, long tripId, int start) {
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/hunter/%s/%s/comments/" +
                "?start=%s", hunterId, tripId, start), listener, requestId);
    }
    
    public void getReceivedComments(int requestId, HttpTask.EventListener listener,
            String hunterId, int start) {
        // The literal receivedcomments fills the second %s, so hunterId abc and start 20 give
        // hunter/abc/receivedcomments/?start=20.
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/hunter/%s/" +
                "%s/?start=%s", hunterId, "receivedcomments", start), listener, requestId);
    }
    
    public void getSentComments(int requestId, HttpTask.EventListener listener, int start) {
        // Takes no user or hunter id, and the path names none.
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/user/sentcomments/" +
                "?start=%s", start), listener, requestId);
    }
}
