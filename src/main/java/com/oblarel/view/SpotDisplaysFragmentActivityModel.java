/*
 * Forwards each trip request, with the caller's request code and listener, to a single
 * NetTripManager built from the given context, and parses none of the responses.
 */
package com.oblarel.view;

import android.content.Context;

import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;

public class SpotDisplaysFragmentActivityModel {

    public NetTripManager tripManager;

    public SpotDisplaysFragmentActivityModel(Context context) {
        tripManager = new NetTripManager(context);
    }

    //根据tripid获取trip详情
    public void requestNewTrip(String tripId, int requestCode, HttpTask.EventListener listener) {
        tripManager.getTripDetail(tripId, requestCode, listener);
    }

    public void deleteNewTrip(String tripId, int requestCode, HttpTask.EventListener listener) {
        tripManager.deleteNewTrip(tripId, requestCode, listener);
    }

    //根据tripid来删除trip
    public void requestTripStatus(String tripId, int requestCode, HttpTask.EventListener listener, boolean isDelete) {
        // Forwards isDelete to deleteSpot, so this one method covers both values of that flag.
        tripManager.deleteSpot(tripId, requestCode, listener, isDelete);
    }

    //喜欢trip
    public void likeTrip(long refId, int kind, int requestCode, HttpTask.EventListener listener) {
        // likeTrip and unlikeTrip send refId and kind unchanged; the presenter decides what kind
        // means for local state.
        tripManager.addRecommendation(refId, kind, requestCode, listener);
    }

    //不喜欢trip
    public void unlikeTrip(long refId, int kind, int requestCode, HttpTask.EventListener listener) {
        tripManager.removeRecommendation(refId, kind, requestCode, listener);
    }
}
