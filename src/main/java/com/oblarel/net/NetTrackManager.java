/*
 * Turns local Track objects and ids into form-parameter requests about trips and their waypoints,
 * and queues them on the one HttpCommCenter held in the commCenter field. Each method builds a
 * list of name-value pairs and, in some cases, a separate list of file paths sent under "photo".
 * It fills the trip and waypoint ids into the URL with String.format and hands everything to
 * addTask or addUrlTask along with the caller's listener and requestId. Nothing is returned. The
 * two add methods and the two edit methods repeat the same waypoint field mapping, so changing one
 * field usually means changing all four.
 */
package com.oblarel.net;

import android.content.Context;
import android.text.TextUtils;

import com.oblarel.bean.Track;
import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetTrackManager {
	/**
	 * The single request queue that every method posts to; it is created once in the constructor,
	 * so all calls from one manager share it.
	 */
	private HttpCommCenter commCenter;
	/**
	 * Builds the HttpCommCenter from the given Context; the manager keeps no other state.
	 */
	public NetTrackManager(Context context){
		commCenter=new HttpCommCenter(context);
	}
	
	/**
	 * Creates a waypoint from track. Time goes through Utility.msToSeconds, trip id and privacy
	 * become text by string concatenation, and the call passes sourceData with the flag true,
	 * where the edit methods pass false.
	 */
	public void addWaypoint(Track track,int requestId,HttpTask.EventListener listener,String sourceData){
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("trip_id",""+track.netTripId));
		parameters.add(new BasicNameValuePair("time",String.valueOf(Utility.msToSeconds(track.time))));
		parameters.add(new BasicNameValuePair("timezone",track.timeZone));
		parameters.add(new BasicNameValuePair("text",track.notes));
		parameters.add(new BasicNameValuePair("sync",track.sync));
		parameters.add(new BasicNameValuePair("privacy",""+track.privacySettings));
		parameters.add(new BasicNameValuePair("cover",track.cover));
		parameters.add(new BasicNameValuePair("exif",track.exif));
		// 2000 marks a coordinate that has not been set
		if (track.marsLongitude!=2000&&track.marsLatitude!=2000) {
			// Country, city and province are sent only together with the coordinates, so a track
			// without a position sends none of its place names even if they are filled.
			parameters.add(new BasicNameValuePair("lon",String.valueOf(track.marsLongitude)));
			parameters.add(new BasicNameValuePair("lat",String.valueOf(track.marsLatitude)));
			parameters.add(new BasicNameValuePair("country",track.countryCode));
			parameters.add(new BasicNameValuePair("city",track.city));
			parameters.add(new BasicNameValuePair("province",track.province));
		}
		// A linked point of interest adds its netId and its verified flag as "1" or "0"; with
		// netPoi null neither key is sent.
		if (track.netPoi!=null) {
			parameters.add(new BasicNameValuePair("poi_id",""+track.netPoi.netId));
			parameters.add(new BasicNameValuePair("poi_verified",(track.netPoi.verified?1:0)+""));
		}
		// Writes each outgoing field to the error log before the request is queued; these lines do
		// not change what is sent.
		Logger.e("id ="+track.netTripId);
		Logger.e("time ="+String.valueOf(Utility.msToSeconds(track.time)));
		Logger.e("marsLongitude ="+String.valueOf(track.marsLongitude));
		Logger.e("marsLatitude ="+String.valueOf(track.marsLatitude));
		Logger.e("notes ="+track.notes);
		Logger.e("countryCode ="+track.countryCode);
		Logger.e("city ="+track.city);
		Logger.e("province ="+track.province);
		Logger.e("sync ="+track.sync);
		Logger.e("privacySettings ="+track.privacySettings);
		Logger.debug("test","privacySettings = " + track.privacySettings);
		Logger.e("timeZone ="+track.timeZone);
		List<NameValuePair> files=null;
		// With photo null or "" the files list stays null, so the task carries no file part at
		// all.
		if (track.photo!=null&&!"".equals(track.photo)) {
			files=new ArrayList<NameValuePair>();
			files.add(new BasicNameValuePair("photo",track.photo));
		}
		// %s renders the trip id as decimal text, e.g. netTripId 42 gives
		// .../trips/42/add_waypoint/, and the same id is also sent in the trip_id field.
		commCenter.addTask(String.format("https://api.travelapp.example/trips/%s/add_waypoint/",track.netTripId),
				parameters,files,listener,requestId,true,sourceData);	
	}

	/**
	 * Sends the same waypoint fields as addWaypoint plus a "video" field holding JSON with
	 * videoUrl, width and height. track.mVideoInfo is read with no null check, so it must be set,
	 * or a NullPointerException is thrown before anything is queued.
	 */
	public void addWaypointWithVideo(Track track, String videoUrl,
			int requestId, HttpTask.EventListener listener, String sourceData) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("trip_id", "" + track.netTripId));
		parameters.add(new BasicNameValuePair("time", String.valueOf(Utility
				.msToSeconds(track.time))));
		parameters.add(new BasicNameValuePair("timezone", track.timeZone));
		parameters.add(new BasicNameValuePair("text", track.notes));
		parameters.add(new BasicNameValuePair("sync", track.sync));
		parameters.add(new BasicNameValuePair("privacy",
				"" + track.privacySettings));
		parameters.add(new BasicNameValuePair("cover", track.cover));
		parameters.add(new BasicNameValuePair("exif", track.exif));
		if (track.marsLongitude != 2000 && track.marsLatitude != 2000) {
			parameters.add(new BasicNameValuePair("lon", String
					.valueOf(track.marsLongitude)));
			parameters.add(new BasicNameValuePair("lat", String
					.valueOf(track.marsLatitude)));
			parameters.add(new BasicNameValuePair("country", track.countryCode));
			parameters.add(new BasicNameValuePair("city", track.city));
			parameters.add(new BasicNameValuePair("province", track.province));
		}
		if (track.netPoi != null) {
			parameters.add(new BasicNameValuePair("poi_id",
					"" + track.netPoi.netId));
			parameters.add(new BasicNameValuePair("poi_verified",
					(track.netPoi.verified ? 1 : 0) + ""));
		}
		// Unlike in addWaypoint, the files list here is always created and always gets exactly one
		// photo entry.
		List<NameValuePair> files = new ArrayList<NameValuePair>();
		JSONObject jsonObject = new JSONObject();
		// If building the JSON throws, the error is only printed and the waypoint is still sent,
		// just without the "video" field.
		try {
			jsonObject.put("url", videoUrl);
			jsonObject.put("width", track.mVideoInfo.width);
			jsonObject.put("height", track.mVideoInfo.height);
			parameters.add(new BasicNameValuePair("video", jsonObject
					.toString()));
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Without a local cover, a frame is taken from the video file by
		// ImageUtility.saveVideoFrame, and the path it returns is uploaded as the photo.
		if(TextUtils.isEmpty(track.mVideoInfo.localCover)){
			files.add(new BasicNameValuePair("photo", ImageUtility
					.saveVideoFrame(track.mVideoInfo.videoPath)));
		}else{
			files.add(new BasicNameValuePair("photo", track.mVideoInfo.localCover));
		}
		commCenter.addTask(
				String.format(
						"https://api.travelapp.example/trips/%s/add_waypoint/",
						track.netTripId), parameters, files, listener,
				requestId, true, sourceData);
	}
	/**
	 * Sends a whole recorded path in one request: each Track becomes an object with "lat", "lng"
	 * and "time" in list order, and the array goes as the single "trackpoints" field. An empty
	 * list still sends "[]"; pathList must not be null.
	 */
	public void uploadTrackPoints(long tripId,List<Track> pathList,int requestId,HttpTask.EventListener listener,String sourceData){
		int size=pathList.size();
		JSONArray jsonArray=new JSONArray();
		for (int i=0;i<size;i++){
			JSONObject object=new JSONObject();
			Track track=pathList.get(i);
			try {
				object.put("lat", track.marsLatitude);
				object.put("lng", track.marsLongitude);
				// Divides time by 1000 inline rather than through Utility.msToSeconds as the
				// waypoint methods do.
				object.put("time", track.time/1000);
				jsonArray.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		String body=jsonArray.toString();
		Logger.e("path json = "+body);
		parameters.add(new BasicNameValuePair("trackpoints",body));
		commCenter.addTask(String.format("https://api.travelapp.example/trips/%s/add_trackpoints/",tripId),
				parameters,null,listener,requestId,true,sourceData);	
	}

	/**
	 * Updates an existing waypoint; the URL needs both netTripId and netTrackId, e.g. 42 and 7
	 * give .../trips/42/waypoints/7/edit/. The fields match addWaypoint, but this call passes
	 * false for the flag that addWaypoint sets to true.
	 */
	public void editWaypoint(Track track,int requestId,HttpTask.EventListener listener,String sourceData){
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("trip_id",""+track.netTripId));
		parameters.add(new BasicNameValuePair("time",String.valueOf(Utility.msToSeconds(track.time))));
		parameters.add(new BasicNameValuePair("text",track.notes));
		parameters.add(new BasicNameValuePair("sync",track.sync));
		parameters.add(new BasicNameValuePair("privacy",""+track.privacySettings));
		parameters.add(new BasicNameValuePair("cover",track.cover));
		parameters.add(new BasicNameValuePair("exif",track.exif));
		parameters.add(new BasicNameValuePair("timezone",track.timeZone));
		if (track.marsLongitude!=2000&&track.marsLatitude!=2000) {
			parameters.add(new BasicNameValuePair("lon",String.valueOf(track.marsLongitude)));
			parameters.add(new BasicNameValuePair("lat",String.valueOf(track.marsLatitude)));
			parameters.add(new BasicNameValuePair("country",track.countryCode));
			parameters.add(new BasicNameValuePair("city",track.city));
			parameters.add(new BasicNameValuePair("province",track.province));
		}
		if (track.netPoi!=null) {
			parameters.add(new BasicNameValuePair("poi_id",""+track.netPoi.netId));
			parameters.add(new BasicNameValuePair("poi_verified",(track.netPoi.verified?1:0)+""));
		}
		List<NameValuePair> files=null;
		// For sourceType 3, neither photo nor del_photo is sent, so the server's photo is left as
		// it is. For any other source, an empty photo sends del_photo=1, so clearing the photo
		// locally removes it on the server.
		if (track.sourceType!=3) {
			if (!TextUtils.isEmpty(track.photo)) {
				files=new ArrayList<NameValuePair>();
				files.add(new BasicNameValuePair("photo",track.photo));
			} else {
				Logger.e("delete photo");
				parameters.add(new BasicNameValuePair("del_photo", "1"));
			}
		}
		
		commCenter.addTask(String.format("https://api.travelapp.example/trips/%s/waypoints/%s/edit/",
				track.netTripId,track.netTrackId),parameters,files,listener,requestId,false,sourceData);		
	}
	
	/**
	 * Edits a video waypoint. The "video" JSON is added only when needVideoInfo is true, so
	 * callers can change text or place without resending the video.
	 */
	public void editWaypointWithVideo(Track track, String videoUrl,
			int requestId, HttpTask.EventListener listener, String sourceData,
			boolean needVideoInfo) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("trip_id", "" + track.netTripId));
		parameters.add(new BasicNameValuePair("time", String.valueOf(Utility
				.msToSeconds(track.time))));
		parameters.add(new BasicNameValuePair("text", track.notes));
		parameters.add(new BasicNameValuePair("sync", track.sync));
		parameters.add(new BasicNameValuePair("privacy", ""
				+ track.privacySettings));
		parameters.add(new BasicNameValuePair("cover", track.cover));
		parameters.add(new BasicNameValuePair("exif", track.exif));
		parameters.add(new BasicNameValuePair("timezone", track.timeZone));
		if (track.marsLongitude != 2000 && track.marsLatitude != 2000) {
			parameters.add(new BasicNameValuePair("lon", String
					.valueOf(track.marsLongitude)));
			parameters.add(new BasicNameValuePair("lat", String
					.valueOf(track.marsLatitude)));
			parameters.add(new BasicNameValuePair("country", track.countryCode));
			parameters.add(new BasicNameValuePair("city", track.city));
			parameters.add(new BasicNameValuePair("province", track.province));
		}
		if (track.netPoi != null) {
			parameters.add(new BasicNameValuePair("poi_id",
					"" + track.netPoi.netId));
			parameters.add(new BasicNameValuePair("poi_verified",
					(track.netPoi.verified ? 1 : 0) + ""));
		}
		List<NameValuePair> files = null;
		// For sources other than 3, the local cover wins over track.photo, and del_photo=1 is sent
		// only when both are empty. mVideoInfo is read only here and in the needVideoInfo block,
		// so for sourceType 3 with needVideoInfo false it may be null.
		if (track.sourceType != 3) {
			if(!TextUtils.isEmpty(track.mVideoInfo.localCover)){
				files = new ArrayList<NameValuePair>();
				files.add(new BasicNameValuePair("photo",track.mVideoInfo.localCover));
			}else if(!TextUtils.isEmpty(track.photo)){
				files = new ArrayList<NameValuePair>();
				files.add(new BasicNameValuePair("photo",track.photo));
			} else {
				Logger.e("delete photo");
				parameters.add(new BasicNameValuePair("del_photo", "1"));
			}
		}else{
			// only upload a local photo, not one that is already on the server
			if(!TextUtils.isEmpty(track.photo)&&!track.photo.startsWith("http")){
				files = new ArrayList<NameValuePair>();
				files.add(new BasicNameValuePair("photo",track.photo));
			}
		}
		// A JSONException here only drops the "video" field; the edit is still queued.
		if (needVideoInfo) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("url", videoUrl);
				jsonObject.put("width", track.mVideoInfo.width);
				jsonObject.put("height", track.mVideoInfo.height);
				parameters.add(new BasicNameValuePair("video", jsonObject
						.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		commCenter.addTask(String.format(
				"https://api.travelapp.example/trips/%s/waypoints/%s/edit/",
				track.netTripId, track.netTrackId), parameters, files,
				listener, requestId, false, sourceData);
	}

	/**
	 * A read-only request: only the URL goes to addUrlTask, with no parameters or files.
	 */
	public void getTrackPoints(long tripId,int requestId,HttpTask.EventListener listener){
		commCenter.addUrlTask(String.format("https://api.travelapp.example/trips/%s/trackpoints/",tripId),listener,requestId);		
	}
	/**
	 * The trip goes in the URL and the waypoint's netTrackId in the "id" field; this uses the
	 * shorter addTask overload, with no flag or sourceData.
	 */
	public void deleteWaypoint(Track track,int requestId,HttpTask.EventListener listener){
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("id",String.valueOf(track.netTrackId)));
		Logger.e("delete net track");
		commCenter.addTask(String.format("https://api.travelapp.example/trips/%s/delete_waypoint/",track.netTripId),parameters,null,listener,requestId);		
	}
	
	/**
	 * Sends type "1" and the item id; deleteRecommendation sends the identical pair and differs
	 * only in the endpoint.
	 */
	public void addRecommendation(long itemId,int requestId, HttpTask.EventListener listener){
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("type","1"));
		parameters.add(new BasicNameValuePair("id",""+itemId));
		commCenter.addTask("https://api.travelapp.example/recommendations/add/",parameters,null,listener,requestId);
	}
	public void deleteRecommendation(long itemId,int requestId, HttpTask.EventListener listener){
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("type","1"));
		parameters.add(new BasicNameValuePair("id",""+itemId));
		commCenter.addTask("https://api.travelapp.example/recommendations/delete/",parameters,null,listener,requestId);
	}
	
	/**
	 * Posts comment text on an item; targetCommentId names the comment being answered, and the
	 * "to" key is sent only for values other than the marker.
	 */
	public void addComment(long itemId,String comment,long targetCommentId,int requestId, HttpTask.EventListener listener){
		List<NameValuePair> parameters=new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("type","1"));
		parameters.add(new BasicNameValuePair("id",""+itemId));
		parameters.add(new BasicNameValuePair("comment",comment));
		// -1 means the comment is not a reply
		if (targetCommentId!=-1) {
			parameters.add(new BasicNameValuePair("to",""+targetCommentId));
		}
		commCenter.addTask("https://api.travelapp.example/comments/add/",parameters,null,listener,requestId,true);
	}
	
	/**
	 * Fetches one waypoint by trip id and waypoint id through addUrlTask; nothing is posted.
	 */
	public void getWaypoint(long tripId, long netTrackId, int requestId, HttpTask.EventListener listener) {
		commCenter.addUrlTask(String.format("https://api.travelapp.example/trips/%s/waypoints/%s", tripId, netTrackId), listener, requestId);
	}

    /**
     * Posts fileId as "fid" to the video sign endpoint; in this signature the listener comes
     * before requestId, unlike in the other methods.
     */
    public void requestVideoSign(String fileId, HttpTask.EventListener listener, int requestId) {
        List<NameValuePair> parameters=new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("fid", fileId));
        commCenter.addTask("https://api.travelapp.example/qcloud/video/sign/",parameters,null,listener,requestId,true);
    }
}
