/*
 * Fetches place data for the place picker and hands it to a PoiModelCallback on the main thread.
 * queryPois asks the trip service for places near one or several coordinates, and searchPois runs
 * a keyword search; both pass the callback and request type to a PoiHttpEventListener. The
 * listener drops replies once the context is gone or its activity is finishing. It parses request
 * type 1 into NetPois and type 0 into a PoiSelectList, and posts results and failures through
 * mainHandler so callbacks run on the main looper.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.oblarel.bean.PoiBean;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetPoiManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetPois;
import com.oblarel.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poi Model类
 * 用于对Poi数据流进行操作
 */
public class PoiModel implements IPoiModel {

	private final int sourceType = 0;

	private Context context;
	private NetTripManager tripManager;
	private NetPoiManager poiManager;
	/**
	 * Bound to the context's main looper, so callbacks posted here run on the UI thread whichever
	 * thread the HTTP reply arrives on.
	 */
	private Handler mainHandler;
	/**
	 * Hold the last single coordinate sent by queryPois; both are written just before each
	 * single-point request.
	 */
	private double singleLat;
	private double singleLng;

	/**
	 * 构造方法
	 * @param context
	 * 上下文
	 */
	public PoiModel(Context context) {
		super();
		this.context = context;
		this.tripManager = new NetTripManager(context);
		this.mainHandler = new Handler(context.getMainLooper());
		this.poiManager = new NetPoiManager(context);
	}

	/**
	 * 查询Poi数据
	 * @param coords
	 * 位置点信息
	 * @param callback
	 * 回调接口
	 * @param requestType
	 * 请求类型
	 */
	@Override
	public void queryPois(HashMap<Double, Double> coords,
			PoiModelCallback<Object> callback, int requestType) {

		// Null or empty input returns without sending a request, so the callback is never called.
		if (coords == null || coords.isEmpty()) {
			return;
		}

		PoiHttpEventListener listener = new PoiHttpEventListener(callback, requestType);
		// Several points are sent as a JSON array with the single latitude and longitude set to 0;
		// one point is sent as plain coordinates with a null array. Because the map is keyed by
		// latitude, points with the same latitude share one entry.
		if (coords.size() > 1) {
			tripManager.getNearbySpotPois(0, 0,
					toJsonArray(coords), requestType, listener);
		} else {
			// The loop runs once here, since the map holds exactly one entry.
			for (Map.Entry<Double, Double> entry : coords.entrySet()) {
				singleLat = entry.getKey();
				singleLng = entry.getValue();
			}

			tripManager.getNearbySpotPois(singleLat, singleLng, null, requestType, listener);
		}
	}

	/**
	 * 将HashMap格式的经纬度信息转化成JSONArray字符串
	 * @param coords
	 * 经纬度信息
	 * @return
	 * JSONArray字符串
	 */
	private String toJsonArray(HashMap<Double, Double> coords) {
		// Each entry becomes {"lat": key, "lng": value}, so 31.2 mapped to 121.5 gives
		// [{"lat":31.2,"lng":121.5}]; order follows HashMap iteration, and a null or empty map
		// gives "[]".
		JSONArray array = new JSONArray();
		if (coords == null || coords.isEmpty()) {
			return array.toString();
		}

		for (Map.Entry<Double, Double> entry : coords.entrySet()) {
			JSONObject object = new JSONObject();
			try {
				object.put("lat", entry.getKey());
				object.put("lng", entry.getValue());

				array.put(object);
			} catch (JSONException ex) {
				// JSONObject.put rejects non-finite numbers; such an entry is left out and the
				// rest are still added.
				ex.printStackTrace();
			}
		}

		return array.toString();
	}

	/**
	 * 将Json数据转化为PoiSelectList对象
	 * @param jsonString
	 * json数据
	 * @return
	 * PoiSelectList对象
	 */
	private PoiSelectList parsePoiList(String jsonString) {
		// Always returns a list object; an empty string, malformed JSON, a non-zero body status or
		// a missing array means the matching setter is never called.
		PoiSelectList selectList = new PoiSelectList();
		List<PoiBean> recentPois = new ArrayList<>();
		List<PoiBean> pois = new ArrayList<>();

		try {
			if (!TextUtils.isEmpty(jsonString)) {
				JSONObject object = new JSONObject(jsonString);
				if (object != null) {
					int status = object.optInt("status");
					// A body status of 0 marks success here, separate from the HTTP status 200 the
					// listener checks.
					if (status == 0) {
						/* 请求成功 */
						JSONObject data = object.optJSONObject("data");
						if (data != null) {
							// Recent and nearby arrays are read field by field in the same way,
							// and missing fields take the org.json opt defaults of empty string, 0
							// and false.
							JSONArray recentPoiArray = data.optJSONArray("recent_pois");
							if (recentPoiArray != null) {
								for (int i = 0; i < recentPoiArray.length(); i++) {
									PoiBean poi = new PoiBean();
									JSONObject poiObject = recentPoiArray.optJSONObject(i);
									poi.setPoiName(poiObject.optString("name"));
									poi.setSpot_region(poiObject.optString("spot_region"));
									poi.setId(poiObject.optLong("id"));
									poi.setCategory(poiObject.optInt("category"));
									poi.setPoiAddress(poiObject.optString("address"));
									poi.setType(poiObject.optInt("type"));
									poi.setVerified(poiObject.optBoolean("verified"));

									recentPois.add(poi);
								}

								selectList.setRecentPoiList(recentPois);
							}

							JSONArray poiArray = data.optJSONArray("nearby_pois");
							if (poiArray != null) {
								for (int i = 0; i < poiArray.length(); i++) {
									PoiBean poi = new PoiBean();
									JSONObject poiObject = poiArray.optJSONObject(i);
									poi.setPoiName(poiObject.optString("name"));
									poi.setSpot_region(poiObject.optString("spot_region"));
									poi.setId(poiObject.optLong("id"));
									poi.setCategory(poiObject.optInt("category"));
									poi.setPoiAddress(poiObject.optString("address"));
									poi.setType(poiObject.optInt("type"));
									poi.setVerified(poiObject.optBoolean("verified"));

									pois.add(poi);
								}

								selectList.setPoiList(pois);
							}
						}
					} else {
						String message = object.optString("message");
					}
				}
			}
		} catch (JSONException jex) {
			jex.printStackTrace();
		}

		return selectList;
	}

	/**
	 * 查询Poi数据
	 * @param keyword
	 * 搜索关键字
	 * @param searchType
	 * 搜索类型
	 * @param latitude
	 * 纬度
	 * @param longitude
	 * 经度
	 * @param searchRadius
	 * 搜索范围
	 * @param pageSize
	 * 每页数量
	 * @param callback
	 * 回调接口
	 * @param requestType
	 * 请求类型
	 */
	@Override
	public void searchPois(String keyword, int searchType, double latitude,
			double longitude, int searchRadius, int pageSize,
			PoiModelCallback<Object> callback, int requestType) {
		// keyword must not be null, since toString is called on it.
		poiManager.searchPois(keyword.toString(), searchType, latitude, longitude,
				searchRadius, pageSize, requestType, new PoiHttpEventListener(callback, requestType));
	}

	/**
	 * One instance is created per request and carries that request's callback.
	 */
	class PoiHttpEventListener implements HttpTask.EventListener {

		PoiModelCallback<Object> callback;
		int requestType;

		public PoiHttpEventListener(PoiModelCallback<Object> callback,
				int requestType) {
			super();
			this.callback = callback;
			this.requestType = requestType;
		}

		@Override
		public void onStart(int requestType) {
		}

		@Override
		public void onReturnValues(final String values, int requestType,
				int status) {

			// Replies that arrive after the context is gone or its activity is finishing are
			// dropped with no callback.
			if (context == null) {
				return;
			}
			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					return;
				}
			}

			Logger.debug("poi", "values = " + values);
			// Failure codes: 1 for no response or a non-200 HTTP status, 2 for a body that is not
			// JSON, and 3 for a non-zero body status with its message.
			if (status != 200) {
				/* 网络错误 */
				Runnable run = new Runnable() {

					@Override
					public void run() {
						callback.onFailure(1, "", requestType);
					}
				};
				mainHandler.post(run);
			} else {
				// Branches use the request type reported with the reply; types other than 1 and 0
				// get no callback, and neither does a type-1 body that parses to null.
				if (requestType == 1) {
					/* 解析为NetPois */
					final NetPois pois = BeanFactory.parsePois(values);
					if (pois != null) {
						Runnable posiRun = new Runnable() {

							@Override
							public void run() {
								callback.onSuccess(pois, requestType);
							}
						};
						mainHandler.post(posiRun);
					}
				} else if (requestType == 0) {
					/* 解析为PoiSelectList */
					try {
						JSONObject object = new JSONObject(values);
						if (object != null) {
							final String message = object.optString("message");
							final int resultStatus = object.optInt("status");
							// Only the body status is read here; the full PoiSelectList is parsed
							// inside the posted runnable, so that work runs on the main thread.
							Runnable posiRun = new Runnable() {

								@Override
								public void run() {
									if (resultStatus == 0) {
										/* 请求成功 */
										callback.onSuccess(parsePoiList(values),
												requestType);
									} else {
										callback.onFailure(3,
												message, requestType);
									}
								}
							};
							mainHandler.post(posiRun);
						}
					} catch (JSONException jex) {
						// Like the other outcomes, this failure is reported through mainHandler on
						// the main thread.
						jex.printStackTrace();
						Runnable errorRun = new Runnable() {

							@Override
							public void run() {
								callback.onFailure(2, "",
										requestType);
							}
						};
						mainHandler.post(errorRun);
					}
				}
			}
		}

		@Override
		public void onReturnBytes(byte[] values, int requestType, int status) {
		}

	}
}
