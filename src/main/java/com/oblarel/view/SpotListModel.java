/*
 * Fetches spot lists and hands them to a SpotListModelCallback along with the caller's request
 * code. loadSpotsByPage goes through NetTripManager, whose reply reaches
 * SpotListHttpEventListener; that listener checks the JSON status and posts onSuccess or onError
 * to mainHandler, and parseSpotList runs inside the posted task. loadSpotsByKeyword adds a start
 * parameter to a URL supplied by the caller and fetches it through the Retrofit CityHunterApi.
 * onError codes: 1 for a failed request or a non-200 reply, 2 for unreadable JSON or an
 * unsuccessful Retrofit response, 3 for a nonzero server status.
 */
package com.oblarel.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetSpot;
import com.oblarel.net.bean.SpotList;
import com.oblarel.net.retrofit.ApiService;
import com.oblarel.net.retrofit.CityHunterApi;
import com.oblarel.tempt.spot.SpotCenterBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 景点列表界面对应的Model层对象
 */
public class SpotListModel implements ISpotListModel {
    private Context context;
    private NetTripManager tripManager;
    /**
     * 发送消息到主线程的Handler对象
     */
    private Handler mainHandler;

    private CityHunterApi cityHunterApi;

    public SpotListModel(Context context) {
        this.context = context;
        this.tripManager = new NetTripManager(context);
        // Bound to the main looper, so every task posted through it runs on the UI thread,
        // whatever thread delivers the HTTP reply.
        this.mainHandler = new Handler(context.getMainLooper());
        this.cityHunterApi = ApiService.create(CityHunterApi.class);
    }

    @Override
    public void loadSpotsByPage(int start, final SpotListModelCallback<Object> callback, final int requestCode) {
        // Each call gets a new listener carrying its own callback, so overlapping requests report
        // to their own callers.
        SpotListHttpEventListener listener = new SpotListHttpEventListener(callback, requestCode);
        tripManager.getHotSpots(start, requestCode, listener);
    }

    @Override
    public void loadSpotsByKeyword(String nextUrl, final int start, final ISpotListModel.SpotListModelCallback<Object> callback, final int requestCode) {
        // Appends start with & when the URL already has a query and with ? otherwise, e.g.
        // list?q=a with start 20 becomes list?q=a&start=20, and list becomes list?start=20.
        String url = nextUrl + (nextUrl.contains("?") ? "&" : "?") + "start=" + start;
        Call<NetCityHunterBase<SpotList>> task = cityHunterApi.fetchUrl(url);
        task.enqueue(new Callback<NetCityHunterBase<SpotList>>() {
            @Override
            public void onResponse(Call<NetCityHunterBase<SpotList>> call, Response<NetCityHunterBase<SpotList>> response) {
                if (response.isSuccessful()) {
                    // On success the callback receives the SpotList held in data, not the wrapper
                    // around it.
                    callback.onSuccess(response.body().data, requestCode);
                } else {
                    NetCityHunterBase<SpotList> body = response.body();
                    // Uses the body's message when a body is present, otherwise an empty string.
                    callback.onError(2, body != null ? body.message : "", requestCode);
                }
            }

            @Override
            public void onFailure(Call<NetCityHunterBase<SpotList>> call, Throwable t) {
                // Transport failures report code 1 with an empty message.
                callback.onError(1, "", requestCode);
            }
        });
    }

    @Override
    public void loadSpots(String dayUrlKey, int tripId, int requestDay, final SpotListModelCallback<Object> callback, final int requestCode) {

    }

    /**
     * Passes HttpTask replies on to the callback. requestId is stored, but the switch below uses
     * the requestCode that comes with the reply.
     */
    class SpotListHttpEventListener implements HttpTask.EventListener {
        ISpotListModel.SpotListModelCallback<Object> callback;
        int requestId;

        public SpotListHttpEventListener(SpotListModelCallback<Object> callback, int requestId) {
            this.callback = callback;
            this.requestId = requestId;
        }

        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(final String values, final int requestCode, final int returnCode) {
            // With no context the reply is dropped and the callback is never called.
            if (context == null) {
                return;
            }
            // Any non-200 reply becomes error code 1, whatever the request code.
            if (returnCode != 200) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(1, "", requestCode);
                    }
                });
            } else {
                // Only request code 0 is handled; a 200 reply for any other code produces no
                // callback.
                switch (requestCode) {
                    case 0: {
                        try {
                            // The body is read here only for status and message; parseSpotList
                            // reads it again on the main thread to build the list.
                            JSONObject object = new JSONObject(values);
                            if (object != null) {
                                final String message = object.optString("message");
                                final int status = object.optInt("status");
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Status 0 means success; any other status passes the
                                        // server's message on with code 3.
                                        if (status == 0) {//success
                                            callback.onSuccess(parseSpotList(values), requestCode);
                                        } else {
                                            callback.onError(3, message, requestCode);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that cannot be parsed as a JSON object reports code 2 with an
                            // empty message.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(2, "", requestCode);
                                }
                            });
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {

        }
    }

    /**
     * 解析json得到spot列表, spot还是简陋的netspot
     */
    private SpotList parseSpotList(String values) {
        // Always returns a SpotList. On empty input, a parse error or a nonzero status, no spots
        // are set and hasMore keeps its default.
        SpotList spotList = new SpotList();
        List<NetSpot> netSpots = new ArrayList<NetSpot>();
        try {
            if (!TextUtils.isEmpty(values)) {
                JSONObject object = new JSONObject(values);
                if (object != null) {
                    int status = object.optInt("status");
                    if (status == 0) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {

                            // more is false when absent. hasMore is set even when hot_spot_list is
                            // missing, in which case no spots are set.
                            boolean more = data.optBoolean("more");
                            JSONArray spotJSONArray = data.optJSONArray("hot_spot_list");
                            if (spotJSONArray != null) {
                                for (int i = 0; i < spotJSONArray.length(); i++) {
                                    JSONObject spotObj = spotJSONArray.optJSONObject(i);
                                    NetSpot netSpot = new NetSpot();
                                    // Missing string fields become empty strings and a missing
                                    // spot_id becomes 0, since those are the defaults of the opt
                                    // getters.
                                    netSpot.setCoverImage(spotObj.optString("cover_image"));
                                    netSpot.setShareUrl(spotObj.optString("share_url"));
                                    netSpot.setSpotId(spotObj.optLong("spot_id"));
                                    netSpot.setText(spotObj.optString("text"));
                                    netSpot.setIndexTitle(spotObj.optString("index_title"));
                                    netSpot.setIndexCover(spotObj.optString("index_cover"));
                                    netSpot.setLocationAlias(spotObj.optString("location_alias"));
                                    JSONObject regionJSON = spotObj.optJSONObject("region");
                                    // region is optional; without it the spot gets no
                                    // SpotCenterBean.
                                    if (regionJSON != null) {
                                        SpotCenterBean spotCenterBean = new SpotCenterBean();
                                        spotCenterBean.setCenterArea(regionJSON.optString("primary"));
                                        spotCenterBean.setSecondary(regionJSON.optString("secondary"));
                                        netSpot.setSpotCenterBean(spotCenterBean);
                                    }

                                    netSpot.setNetUser(BeanFactory.parseUserFromJson(spotObj.optJSONObject("user")));
                                    netSpot.setSpotPoiBean(BeanFactory.parsePoiIfNotEmpty(spotObj.optString("poi")));
                                    netSpots.add(netSpot);
                                }
                                spotList.setSpots(netSpots);
                            }

                            spotList.hasMore = more;
                        }
                    } else {
                        String message = object.optString("message"); // 错误消息
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return spotList;
    }
}
