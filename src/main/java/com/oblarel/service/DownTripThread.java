/*
 * Background thread that collects the image URLs of one trip from a NetWayPoints object: cover,
 * track-points image, user avatar, passport icons and track photos. It sends them to
 * DownTripService as a down_trip request together with the trip id. Tracks are read through
 * getTrack, which maps a flat index across all days to a track within a day.
 */
package com.oblarel.service;

import android.content.Context;
import android.content.Intent;

import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.utility.Logger;

import java.util.ArrayList;

/* 生成下载行程的线程 */

public class DownTripThread extends Thread {
    private NetWayPoints wayPoints;
    private Context context;
    private long tripId;
    
    public DownTripThread(Context context, NetWayPoints waypoints, long id) {
        
        this.wayPoints = waypoints;
        this.context = context;
        this.tripId = id;
    }
    
    
    /**
     * Walks the days, adding each day's track count to beforeCount until the position falls inside
     * a day. Example: with days of 2 and 3 tracks, position 3 skips day one (beforeCount 2) and
     * returns the second track of day two, while position 2 returns day two's first track. Returns
     * null when the position is past the last track.
     */
    public NetTrack getTrack(int position) {
        NetTrack track = null;
        int count = 0;
        int size = wayPoints.days.size();
        int beforeCount = 0;
        int tmp = 0;
        NetDay day;
        for (int i = 0; i < size; i++) {
            day = wayPoints.days.get(i);
            count = day.tracks.size();
            if (beforeCount + count <= position) {
                beforeCount += count;
                continue;
            } else {
                tmp = position - beforeCount;
                track = day.tracks.get(tmp);
                
                // The returned track is changed in place: it gets its day value, and it is marked
                // as a header only when it is the first track of its day.
                if (tmp == 0) {
                    track.isHeader = true;
                    track.day = day.day;
                } else {
                    track.day = day.day;
                    track.isHeader = false;
                }
                break;
            }
        }
        return track;
    }
    
    public void run() {
        if (wayPoints != null) {
            ArrayList<String> urls = new ArrayList<String>();
            
            if (wayPoints.cover != null && !wayPoints.cover.isEmpty()) {
                urls.add(wayPoints.cover);
            }
            
            if (wayPoints.trackpointsImage != null && !wayPoints.trackpointsImage.isEmpty()) {
                urls.add(wayPoints.trackpointsImage);
            }
            
            if (wayPoints.user != null) {
                // The avatar is added without an emptiness check; DownTripService counts an empty,
                // null or "null" URL as done without a request.
                urls.add(wayPoints.user.avatarNorm);
            }
            
            if (wayPoints.netPassport != null) {
                int passportSize = wayPoints.netPassport.size();
                for (int i = 0; i < passportSize; i++) {
                    urls.add(wayPoints.netPassport.get(i).icon);
                }
            }
            Logger.i("debug", "downtrip start builder track!");
            
            
            int trackCount = wayPoints.trackCount;
            
            for (int i = 0; i < trackCount; i++) {
                NetTrack tempTrack = getTrack(i);
                if (tempTrack.photo != null && !tempTrack.photo.isEmpty()) {
                    urls.add(tempTrack.photo);
                }
            }
            
            Logger.i("debug", "downtrip start end builder track!");
            
            // The service ignores this request if the trip is already queued.
            Intent intent = new Intent();
            intent.setClass(context, DownTripService.class);
            intent.setAction("com.oblarel.service.down_trip");
            intent.putStringArrayListExtra("urls", urls);
            intent.putExtra("id", tripId);
            context.startService(intent);
            Logger.i("debug", "downtrip start server");
        }
    }
}
