/*
 * Connects a trip screen to SpotDisplaysFragmentActivityModel. Each public method starts one
 * network request; its callback parses the JSON reply and calls back into the view interface on
 * the main thread. Replies are dropped once the context activity is finishing, and a returnCode of
 * 0 is shown as a network error. The trip parsed by requestNewTrip, or by a delete-status reply,
 * is kept in trip, and likeTrip and unlikeTrip change its liked flag when kind is 0. The
 * two-argument constructor sets the view, context and model that every request method uses.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblarel.R;
import com.oblarel.bean.TripNew;
import com.oblarel.net.HttpTask;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotDisplaysFragmentActivityPresenter {

    /**
     * Request codes handed to the model for each call type; requestTripStatus passes 0 instead.
     */
    private final int codeNewTrip = 1;
    private final int codeDeleteTrip = 2;
    private final int codeLike = 3;
    private final int codeUnlike = 4;
    /**
     * Server status meaning the trip has already been deleted.
     */
    private final int statusTripDeleted = 40019;

    /**
     * The presenter invokes every method here through mainHandler, on the main thread.
     */
    public interface SpotDisplaysFragmentActivityViewInterface {
        void onTripLoaded(TripNew trip, int mode);

        void onTripDeleted();

        void hideLoading();

        void errotTip(String content);

        void onTripStatusChanged(boolean deleted, TripNew tripNew);

        void onNewTripDeleteResult(boolean success);
    }

    private Context context;
    private SpotDisplaysFragmentActivityViewInterface view;
    private SpotDisplaysFragmentActivityModel model;
    /**
     * Bound to the main looper, so view callbacks run on the UI thread whatever thread the
     * listener is called on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private TripNew trip;

    /**
     * Leaves view, context and model unset.
     */
    public SpotDisplaysFragmentActivityPresenter(

    ) {

    }

    /**
     * Every callback casts context to Activity, so it must be an Activity.
     */
    public SpotDisplaysFragmentActivityPresenter(SpotDisplaysFragmentActivityViewInterface view, Context context) {
        this.view = view;
        this.context = context;
        model = new SpotDisplaysFragmentActivityModel(context);
    }

    //根据tripid获取trip详情
    public void requestNewTrip(String tripId, final int mode) {

        model.requestNewTrip(tripId, codeNewTrip, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onReturnValues(final String returnValue, final int requestCode, final int returnCode) {
                Logger.debug("broad", "requestNewTrip = " + returnValue + " , requestCode = " + requestCode + " , returnCode = " + returnCode);
                // Checked on the callback thread before posting, so a reply that arrives while the
                // screen is finishing touches no view.
                if (((Activity) context).isFinishing()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Loading is hidden before every outcome, errors included.
                        view.hideLoading();
                        if ((returnCode == 0)) {
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(returnValue);
                            if (jsonObject != null) {
                                String message = jsonObject.optString("message");
                                int status = jsonObject.optInt("status");
                                // Status 0 builds a TripNew from the "data" string and keeps it in
                                // trip. Status 40019 reports the deletion and shows a toast. Any
                                // other status shows the server's message.
                                switch (status) {
                                    case 0:
                                        trip = new TripNew(jsonObject.optString("data"));
                                        view.onTripLoaded(trip, mode);
                                        break;
                                    case statusTripDeleted:
                                        view.onTripDeleted();
                                        Utility.showToastText(context, context.getResources().getString(R.string.toast_be_deleted));
                                        break;
                                    default:
                                        view.errotTip(message);
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                        }

                    }
                });
            }

            @Override
            public void onReturnBytes(byte[] returnValue, int requestCode, int returnCode) {

            }
        });

    }

    public void deleteNewTrip(String tripId) {

        model.deleteNewTrip(tripId, codeDeleteTrip, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {


            }

            @Override
            public void onReturnValues(final String returnValue, final int requestCode, final int returnCode) {


                if (((Activity) context).isFinishing()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((returnCode == 0)) {
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(returnValue);
                            if (jsonObject != null) {
                                String message = jsonObject.optString("message");
                                int status = jsonObject.optInt("status");
                                switch (status) {
                                    case 0:
                                        JSONObject data = jsonObject.optJSONObject("data");
                                        int success = data.optInt("success");
                                        // Only a success value of 1 produces a callback; any other
                                        // value ends without one.
                                        if (success == 1) {
                                            view.onNewTripDeleteResult(true);
                                        }
                                        break;

                                    default:
                                        view.errotTip(message);
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                        }
                    }
                });

            }

            @Override
            public void onReturnBytes(byte[] returnValue, int requestCode, int returnCode) {

            }
        });

    }


    //根据tripid来删除trip
    public void requestTripStatus(String tripId, final boolean isDelete) {

        // Passes request code 0 rather than one of the code constants.
        model.requestTripStatus(tripId, 0, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onReturnValues(final String returnValue, final int requestCode, final int returnCode) {

                if (((Activity) context).isFinishing()) {
                    return;
                }
                // Unlike the other methods, returnCode is checked before posting, and only
                // returnCode 200 is parsed, so any other non-zero code produces no callback.
                if ((returnCode == 0)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                        }
                    });
                    return;
                }
                if (returnCode == 200) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("del", "del result = " + returnValue);
                            try {
                                // With isDelete true, a full trip is expected in "data" and passed
                                // with deleted true. With isDelete false, the result is whether
                                // data.success is "1", with a null trip.
                                if (isDelete) {
                                    JSONObject jsonObject = new JSONObject(returnValue);
                                    if (jsonObject != null) {
                                        String message = jsonObject.optString("message");
                                        int status = jsonObject.optInt("status");
                                        switch (status) {
                                            case 0:
                                                trip = new TripNew(jsonObject.optString("data"));
                                                view.onTripStatusChanged(true, trip);
                                                break;
                                            // Here a deleted trip only shows the toast and calls
                                            // no view method.
                                            case statusTripDeleted:
                                                Utility.showToastText(context, context.getResources().getString(R.string.toast_be_deleted));
                                                break;
                                            default:
                                                view.errotTip(message);
                                                break;
                                        }
                                    }
                                } else {
                                    JSONObject jsonObject = new JSONObject(returnValue);
                                    if ("0".equals(jsonObject.optString("status"))) {
                                        // getJSONObject throws if "data" is missing or is not an
                                        // object, and the catch turns that into
                                        // onTripStatusChanged(false, null).
                                        JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                                        if (dataJSONObject != null) {
                                            view.onTripStatusChanged("1".equals(dataJSONObject.optString("success")), null);
                                        }
                                    } else {
                                        view.onTripStatusChanged(false, null);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                view.onTripStatusChanged(false, null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onReturnBytes(byte[] returnValue, int requestCode, int returnCode) {

            }
        }, isDelete);

    }

    public void likeTrip(long refId, final int kind) {
        // Changes only the local trip's liked flag, and only when the server returns status 0 with
        // data.success 1 and kind is 0. trip must already be set by requestNewTrip or
        // requestTripStatus. No view method reports the result.
        model.likeTrip(refId, kind, codeLike, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onReturnValues(final String returnValue, final int requestCode, final int returnCode) {
                if (((Activity) context).isFinishing()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((returnCode == 0)) {
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(returnValue);
                            if (jsonObject != null) {
                                String message = jsonObject.optString("message");
                                int status = jsonObject.optInt("status");
                                if (status == 0) {
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    int success = data.optInt("success");
                                    if (success == 1) {
                                        if (kind == 0) {
                                            trip.setLiked(true);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                        }
                    }
                });
            }

            @Override
            public void onReturnBytes(byte[] returnValue, int requestCode, int returnCode) {

            }
        });
    }

    public void unlikeTrip(long refId, final int kind) {
        // Mirrors likeTrip: it clears the liked flag under the same conditions and also reports
        // nothing to the view.
        model.unlikeTrip(refId, kind, codeUnlike, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onReturnValues(final String returnValue, final int requestCode, final int returnCode) {
                if (((Activity) context).isFinishing()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((returnCode == 0)) {
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(returnValue);
                            if (jsonObject != null) {
                                String message = jsonObject.optString("message");
                                int status = jsonObject.optInt("status");
                                if (status == 0) {
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    int success = data.optInt("success");
                                    if (success == 1) {
                                        if (kind == 0) {
                                            trip.setLiked(false);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            view.errotTip(context.getResources().getString(R.string.http_error_netfailed));
                        }
                    }
                });
            }

            @Override
            public void onReturnBytes(byte[] returnValue, int requestCode, int returnCode) {

            }
        });
    }


}
