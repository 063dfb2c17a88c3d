/*
 * Loads a user's recommended spots for a list screen. loadSpots wraps the caller's callback and
 * request id in a SpotListHttpEventListener and starts the request through NetTripManager. The
 * listener checks the HTTP status, then the server status, and reports either a parsed SpotList or
 * an error code. Every callback goes through mainHandler, which is bound to the context's main
 * looper, so callers get results on the main thread. On a 200 response only request id 0 is
 * parsed, and other ids get no callback; the page and keyword loads do nothing.
 */
package com.oblarel.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetSpot;
import com.oblarel.net.bean.SpotList;
import com.oblarel.tempt.spot.SpotCenterBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotLikeListModel implements ISpotListModel {
    private NetTripManager netTripManager;
    private Context context;
    private Handler mainHandler;

    public SpotLikeListModel(Context context) {
        this.context = context;
        this.netTripManager = new NetTripManager(this.context);
        // Bound to the main looper, so callbacks posted from whatever thread delivers the response
        // run on the main thread.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void loadSpotsByPage(int start, SpotListModelCallback<Object> callback, int requestCode) {

    }

    @Override
    public void loadSpotsByKeyword(String keyword, int start, SpotListModelCallback<Object> callback, int requestCode) {

    }

    @Override
    public void loadSpots(String userId, int start, int pageCount, SpotListModelCallback<Object> callback, int requestId) {
        // A new listener for each request carries its own callback and id, so overlapping requests
        // share no listener state.
        SpotListHttpEventListener listener = new SpotListHttpEventListener(callback, requestId);
        netTripManager.getUserRecommendSpots(userId, start, pageCount, requestId, listener);
    }

    /**
     * A non-static inner class, so it reaches the model's context, mainHandler and parseSpotList.
     */
    class SpotListHttpEventListener implements HttpTask.EventListener {
        int requestId;
        SpotListModelCallback<Object> callback;

        public SpotListHttpEventListener(SpotListModelCallback<Object> callback, int requestId) {
            this.callback = callback;
            this.requestId = requestId;
        }

        @Override
        public void onStart(int requestId) {

        }

        @Override
        public void onReturnValues(String response, int requestId, int httpStatusCode) {
            // Without a context nothing is reported, not even an error.
            if (context == null) return;

            // A status code of 0 means the request never reached the server; any other non-200
            // status is also treated as a failed load
            if (httpStatusCode != 200) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Error codes used here: 1 no successful response, 2 unparsable JSON, 3 a non-zero
                        // server status with its message.
                        callback.onError(1, "", requestId);
                    }
                });
            } else {
                // Here and in the posted runnables, requestId is the method parameter, which hides
                // the field set in the constructor. The callback therefore gets the id that
                // HttpTask passes back.
                switch(requestId) {
                    case 0: {
                        try {
                            // This first parse reads only status and message. The full response is
                            // parsed again by parseSpotList inside the posted runnable, so that
                            // work runs on the main thread.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject != null) {
                                final String msg = jsonObject.optString("message");
                                final int status = jsonObject.optInt("status");
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status == 0) {
                                            callback.onSuccess(parseSpotList(response), requestId);
                                        } else {
                                            callback.onError(3, msg, requestId);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not valid JSON is reported on the main thread as code
                            // 2, with no message.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(2, "", requestId);
                                }
                            });
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] response, int requestId, int httpStatusCode) {

        }
    }

    /**
     * Builds a SpotList from a response body. On empty input, a non-zero status, a missing data
     * object or a JSONException, it returns the SpotList as constructed, without any spots set by
     * this method. When data exists but recommend_spot_list does not, only hasMore is set.
     */
    private SpotList parseSpotList(String json) {
        SpotList spotList = new SpotList();
        List<NetSpot> spots = new ArrayList<>();

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject != null) {
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            // Read before the array and assigned even when the array is absent.
                            boolean hasMore = dataObject.optBoolean("more");
                            JSONArray spotsArray = dataObject.optJSONArray("recommend_spot_list");
                            if (spotsArray != null) {
                                for (int i = 0; i < spotsArray.length(); i++) {
                                    JSONObject spotObject = spotsArray.optJSONObject(i);
                                    NetSpot netSpot = new NetSpot();
                                    netSpot.setCoverImage(spotObject.optString("cover_image"));
                                    netSpot.setShareUrl(spotObject.optString("share_url"));
                                    // optLong gives 0 when spot_id is missing, and that id is what
                                    // a tap later reports.
                                    netSpot.setSpotId(spotObject.optLong("spot_id"));
                                    netSpot.setText(spotObject.optString("text"));
                                    netSpot.setIndexTitle(spotObject.optString("index_title"));
                                    netSpot.setIndexCover(spotObject.optString("index_cover"));

                                    netSpot.setLocationAlias(spotObject.optString("location_alias"));
                                    // Region is optional. Without it no SpotCenterBean is set, and
                                    // SpotListAdapter checks for that null before using the center
                                    // area.
                                    JSONObject regionJob = spotObject.optJSONObject("region");
                                    if (regionJob != null) {
                                        SpotCenterBean spotCenterBean = new SpotCenterBean();
                                        spotCenterBean.setCenterArea(regionJob.optString("primary"));
                                        spotCenterBean.setSecondary(regionJob.optString("secondary"));
                                        netSpot.setSpotCenterBean(spotCenterBean);
                                    }

                                    // How a missing user object or empty poi string is handled is
                                    // decided by BeanFactory.
                                    netSpot.setNetUser(BeanFactory.parseUserFromJson(spotObject.optJSONObject("user")));
                                    netSpot.setSpotPoiBean(BeanFactory.parsePoiIfNotEmpty(spotObject.optString("poi")));
                                    spots.add(netSpot);
                                }
                                // Set only after the loop has run over the whole array.
                                spotList.setSpots(spots);
                            }

                            spotList.hasMore = hasMore;
                        }
                    } else {
                        String message = jsonObject.optString("message");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return spotList;
    }
}
