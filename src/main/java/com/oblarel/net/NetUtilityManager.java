/*
 * Builds the requests for version checks, device registration and push tokens, splash screens,
 * payment parameters, trip rewards and startup init. It hands each one to an HttpCommCenter
 * created in the constructor. Query values are placed with String.format, form fields go as
 * NameValuePair lists, and the caller's listener and int id pass through unchanged.
 */
package com.oblarel.net;

import android.content.Context;

import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class NetUtilityManager {
	/**
	 * Not final, but assigned only in the constructor.
	 */
	private HttpCommCenter commCenter;
	public NetUtilityManager(Context context){
		commCenter = new HttpCommCenter(context);
	}
	/**
	 * The type argument is passed into addUrlTask's id slot.
	 */
	public void checkVersion(String version,int type,HttpTask.EventListener listener){
		String url = "http://api.oblarel.com/android/check_version/?version=%s";
		url = String.format(url, version);
		commCenter.addUrlTask(url, listener, type);
	}
	/**
	 * Add device id
	 */
	public void addDeviceId(String deviceId, String source, int id, HttpTask.EventListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("source", source));
		String url = "http://api.oblarel.com/android/add_device_id/";
		commCenter.addTask(url, params, null, listener, id);
	}
	/**
	 * channelId is posted under the key "token", with userId under "user_id".
	 */
	public void bindDeviceToken(String userId, String channelId, int id, HttpTask.EventListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", userId));
		params.add(new BasicNameValuePair("token", channelId));
		String url = "http://api.oblarel.com/v2/notifications/device_token/";
		commCenter.addTask(url, params, null, listener, id,true);
	}
	/**
	 * Unbinding sends only the token, with no user id.
	 */
	public void unbindDeviceToken(String deviceToken, int id, HttpTask.EventListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", deviceToken));
		String url = "http://api.oblarel.com/v2/notifications/device_token/unbind/";
		commCenter.addTask(url, params, null, listener, id,true);
	}
	public void getSplashScreen(String template, int id, HttpTask.EventListener listener) {
		String url = "http://api.oblarel.com/splash_screen/?size=%s";
		url = String.format(url, template);
		commCenter.addUrlTask(url, listener, id);
	}
	public void getWxPayParams(String orderId, int id, HttpTask.EventListener listener) {
		String url = "http://api.oblarel.com/payment/wxpay/params/?oid=%s";
		url = String.format(url, orderId);
		commCenter.addUrlTask(url, listener, id);
	}
	/**
     * Get rewards
     */
    public void getTripRewards(long tripId, int id, HttpTask.EventListener listener) {
        String url = "http://api.oblarel.com/trips/%s/rewards/";
        // Calling String.valueOf before format gives the same decimal text as formatting the long
        // directly, so tripId 9 yields .../trips/9/rewards/.
        url = String.format(url, String.valueOf(tripId));
        commCenter.addUrlTask(url, listener, id);
    }
    
    /**
     * A plain URL request to the /v2/init/ path, with no parameters.
     */
    public void init(int id, HttpTask.EventListener listener) {
        String url = "http://api.oblarel.com/v2/init/";
        commCenter.addUrlTask(url, listener, id);
    }
}
