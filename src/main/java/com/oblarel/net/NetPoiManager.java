package com.oblarel.net;

import android.content.Context;

import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests for pois and sites around a point or matching a keyword. Poi answers are read with
 * BeanFactory.parsePois / parseNewPois, site answers with BeanFactory.parseSites.
 */
public class NetPoiManager {
    private HttpCommCenter commCenter;

    public NetPoiManager(Context context) {
        this.commCenter = new HttpCommCenter(context);
    }

    /**
     * A page of sites of one type around a point, nearest first.
     */
    public void getSites(int type, double latitude, double longitude, int start, int count,
                         int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
        params.add(new BasicNameValuePair("start", String.valueOf(start)));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        this.commCenter.addGetTaskWithParams("http://api.travel-service.example/tinysites/v2/sites/nearby/",
                params, listener, requestId);
    }

    /**
     * A page of pois of one type whose name matches keyword, sorted by distance from the point.
     */
    public void searchPois(String keyword, int type, double latitude, double longitude, int start,
                           int count, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("q", keyword));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
        params.add(new BasicNameValuePair("start", String.valueOf(start)));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        this.commCenter.addGetTaskWithParams("http://api.travel.example/trips/pois/search/", params,
                listener, requestId);
    }

    /**
     * A page of pois of one type within radius metres of the point; keyword may be empty.
     */
    public void searchNearbyPois(String keyword, int type, double latitude, double longitude,
                                 int radius, int start, int count, boolean trip, int requestId,
                                 HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("q", keyword));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
        params.add(new BasicNameValuePair("radius", String.valueOf(radius)));
        params.add(new BasicNameValuePair("start", String.valueOf(start)));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        params.add(new BasicNameValuePair("shift", String.valueOf(trip)));
        this.commCenter.addGetTaskWithParams("http://api.travel.example/trips/pois/nearby/", params,
                listener, requestId);
    }
}
