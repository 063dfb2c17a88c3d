/*
 * Sends share requests to social networks. Each share method packs the share text, the target
 * network in share_to and the linked account in auth_user_id, plus whatever identifies the shared
 * item, into name-value pairs. It then queues them through addTask to a share_to_sns endpoint
 * chosen by what is being shared. The share methods return at once and report only through the
 * listener under requestId. getSnsTokens differs: it calls the accounts sns_tokens endpoint
 * through addGetTaskWithParams over https with no pairs.
 */
package com.oblarel.net;

import android.content.Context;

import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class NetShareManager {
    /**
     * Final and set once in the constructor, so every call from this instance goes through the
     * same HttpCommCenter.
     */
    private final HttpCommCenter commCenter;
    
    public NetShareManager(Context context) {
        this.commCenter = new HttpCommCenter(context);
    }
    
    /**
     * The photo argument travels under the key waypoints, not photo, and tripId is sent as decimal
     * text.
     */
    public void shareTrip(String text, long tripId, String photo, String shareTo, 
                          String authUserId, int requestId, HttpTask.EventListener listener) {
        // Each argument goes in unchecked, so a null text or authUserId is stored as a null pair
        // value.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("trip_id", String.valueOf(tripId)));
        params.add(new BasicNameValuePair("waypoints", photo));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        // All share endpoints here are called through the five-argument addTask, without the
        // trailing true that addFlight, addHotel and addHaveBeenTo pass.
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/trip/",
                                params, null, listener, requestId);
    }
    
    /**
     * Same as shareTrip minus the waypoints pair, sent to the trip_end endpoint.
     */
    public void shareTripEnd(String text, long tripId, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("trip_id", String.valueOf(tripId)));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/trip_end/",
                                params, null, listener, requestId);
    }
    
    /**
     * Places, passports and achievements send only the three common pairs, so the endpoint path
     * alone tells the server what is shared.
     */
    public void sharePlaces(String text, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/places/",
                                params, null, listener, requestId);
    }
    
    /**
     * Same three pairs as sharePlaces, sent to the passports endpoint.
     */
    public void sharePassports(String text, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/passports/",
                                params, null, listener, requestId);
    }
    
    /**
     * code is the one extra pair that this method adds to the common three.
     */
    public void shareNewPassport(String text, String code, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/new_passport/",
                                params, null, listener, requestId);
    }
    
    /**
     * tittle is sent as the title pair. This method and shareToSnsWithImage both go to the bare
     * share_to_sns path and are told apart only by the pairs they carry.
     */
    public void shareToSns(String tittle, String text, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("title", tittle));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/",
                                params, null, listener, requestId);
    }
    
    /**
     * Argument and key names cross: imageUrl is sent as photo and urlHref as image, with text,
     * title and summary in between. Callers must pass values in this parameter order, not by key
     * name.
     */
    public void shareToSnsWithImage(String text, String imageUrl, String tittle,
            String summary, String urlHref, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("photo", imageUrl));
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("title", tittle));
        params.add(new BasicNameValuePair("summary", summary));
        params.add(new BasicNameValuePair("image", urlHref));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/",
                                params, null, listener, requestId);
    }
    
    /**
     * Sends only the three common pairs, to the achievement endpoint.
     */
    public void shareAchievement(String text, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/achievement/",
                                params, null, listener, requestId);
    }
    
    /**
     * waypointId becomes text by concatenation, so 7 gives "7".
     */
    public void shareWaypoint(String text, long waypointId, String shareTo,
            String authUserId, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("waypoint_id", waypointId + ""));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/waypoint/",
                                params, null, listener, requestId);
    }
    
    /**
     * targetType and targetId name the destination and are sent as given; imageUrl goes out under
     * photo, as in shareToSnsWithImage.
     */
    public void shareDestination(String text, String targetType, String targetId, String shareTo,
            String authUserId, String imageUrl, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("share_to", shareTo));
        params.add(new BasicNameValuePair("target_type", targetType));
        params.add(new BasicNameValuePair("target_id", targetId));
        params.add(new BasicNameValuePair("auth_user_id", authUserId));
        params.add(new BasicNameValuePair("photo", imageUrl));
        this.commCenter.addTask("http://api.travel-service.example/snsshare/share_to_sns/destination/",
                                params, null, listener, requestId);
    }
    
    /**
     * Unlike the share calls, this builds no pairs, passes null for them and uses the https
     * scheme.
     */
    public void getSnsTokens(int requestId, HttpTask.EventListener listener) {
        this.commCenter.addGetTaskWithParams("https://api.travel-service.example/accounts/sns_tokens/", 
                null, listener, requestId);
    }

}
