/*
 * Lists the trips linked to one point of interest and lets the user open a trip, its author or its
 * photos. newInstance stores the type and id as arguments, and onCreate reads them back. loadTrips
 * asks NetDestinationManager for a page starting at nextStart, and parseTrips appends the parsed
 * trips to the inner adapter and turns load-more on or off. Each row shows the author, text, date
 * and a strip of photos chosen by trip version. Tapping a version-1 photo fetches that trip's
 * waypoints through loadTrackAndBrowse and opens browse mode. Network callbacks post their view
 * changes through the Handler made in onCreate, and the isLoading and canClick flags keep a second
 * load-more or photo request from starting while one is out.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailsTirpFragment extends BaseFragment {
    private String type;
    private String poiId;
    private NetDestinationManager destinationManager;
    private DropDownListView tripListView;
    /**
     * Paging cursor sent with each trip request. It starts at "0" and is replaced by the server's
     * next_start after each page that reports more.
     */
    private String nextStart = "0";
    private Handler handler;
    private LoadAnimationView loadAnimationView;
    private MyAdapter adapter;
    /**
     * Set in onLoadMore and cleared when a response reaches an attached fragment, so repeated
     * load-more events send only one request per cursor.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a photo tap starts a waypoint fetch and set back once that fetch answers, so
     * further photo taps are ignored meanwhile.
     */
    private boolean canClick = true;
    private NetTripManager netTripManager;
    /**
     * trackId, tripId and tripName are written by the photo tap handler and read later by
     * loadTrackAndBrowse and its callback, so they always describe the most recent accepted tap.
     */
    private long trackId;
    private long tripId;
    private String tripName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is read without a null check, so the fragment must be created
        // through newInstance.
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        poiId = bundle.getString("id");
        // Handler() binds to the looper of the thread running onCreate, the main thread, so the
        // posts made in network callbacks run their view work there.
        handler = new Handler();
        // The adapter is made once per fragment instance and reattached in onCreateView, so trips
        // already loaded stay in it.
        adapter = new MyAdapter(getActivity());
        netTripManager = new NetTripManager(getActivity());
        destinationManager = new NetDestinationManager(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Packs type and id under the keys "type" and "id" that onCreate reads back.
     */
    public static PoiDetailsTirpFragment newInstance(String type, String id) {
        PoiDetailsTirpFragment fragment = new PoiDetailsTirpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.destination_poi_details_trip_fragment, container, false);
        tripListView = (DropDownListView) view.findViewById(R.id.lv_trips);
        // Pull-to-refresh stays off. Load-more starts off and is enabled by parseTrips only once a
        // page reports a further start.
        tripListView.setPullRefreshEnable(false);
        tripListView.setPullLoadEnable(false);
        tripListView.setXListViewListener(xListViewListener);
        tripListView.setAdapter(adapter);
        loadAnimationView = (LoadAnimationView) view.findViewById(R.id.loadanimation);
        // The first request is sent each time the view is built, from whatever nextStart currently
        // holds.
        loadTrips();
        return view;
    }

    private DropDownListView.IXListViewListener xListViewListener =
            new DropDownListView.IXListViewListener() {
                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    if (!isLoading) {
                        isLoading = true;
                        loadTrips();
                    }
                }
            };

    private void loadTrips() {
        // Requests the trip page for poiId at the nextStart cursor. Only the string response in
        // onReturnValues is used; the byte callback does nothing.
        destinationManager.getPoiTrips(poiId, nextStart, 5, 100, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onReturnValues(final String result, int requestCode, final int resultCode) {
                // A response that arrives after the fragment is detached is dropped before any
                // view is touched.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                isLoading = false;
                // All view changes are posted to the Handler so they run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // A resultCode of 0 is treated as a network failure: the load-more footer
                        // is stopped and an error toast is shown. Any other code hides the loading
                        // view, and only 200 is parsed; other codes leave the list as it was.
                        if (resultCode == 0) {
                            tripListView.stopLoadMore();
                            Utility.showToast(getActivity(), R.string.toast_error_network);
                        } else {
                            hideLoading();
                            if (resultCode == 200) {
                                parseTrips(result);
                            }
                        }
                    }
                });
            }

            @Override
            public void onReturnBytes(byte[] result, int requestCode, int resultCode) {
            }
        });
    }

    private void hideLoading() {
        loadAnimationView.stopLoading();
        loadAnimationView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadAnimationView.startLoading();
        loadAnimationView.setVisibility(View.VISIBLE);
    }

    /**
     * The body must have status 0 and a data object holding a trips array, or nothing changes.
     * Each array element is turned back into JSON text for the Trip constructor, and the batch is
     * appended through setItems. A next_start of "null" turns load-more off and keeps the old
     * cursor; any other value, for example "5", becomes the cursor for the next onLoadMore.
     */
    private void parseTrips(String result) {
        try {
            JSONObject data = new JSONObject(result);
            if (data != null && data.optInt("status") == 0) {
                JSONObject dataObject = data.optJSONObject("data");
                if (dataObject != null) {
                    JSONArray tripsJsonArray = dataObject.optJSONArray("trips");
                    if (tripsJsonArray != null) {
                        List<DestinationPoiDetailActivity.Trip> trips = new ArrayList<DestinationPoiDetailActivity.Trip>();
                        for (int i = 0; i < tripsJsonArray.length(); i++) {
                            DestinationPoiDetailActivity.Trip trip = new DestinationPoiDetailActivity.Trip(tripsJsonArray.optJSONObject(i).toString());
                            trips.add(trip);
                        }
                        String start = dataObject.optString("next_start");
                        adapter.setItems(trips);
                        if ("null".equals(start)) {
                            tripListView.setPullLoadEnable(false);
                        } else {
                            //有数据再加，没有则不再加
                            tripListView.setPullLoadEnable(true);
                            nextStart = start;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A body that fails to parse as JSON is only logged, and the list and cursor stay as
            // they were.
            e.printStackTrace();
        }
    }


    /**
     * Row adapter over every trip loaded so far. Rows are recycled, and their child views are
     * cached in a HolderView set as the row's tag.
     */
    class MyAdapter extends BaseAdapter {

        private List<DestinationPoiDetailActivity.Trip> trips = new ArrayList<DestinationPoiDetailActivity.Trip>();
        /**
         * Size of the circular avatar in pixels, computed once from 40dp.
         */
        private int avatarSize;

        public MyAdapter(Context context) {
            avatarSize = Utility.dipToPx(context, 40.0F);
            // setBounds gives the drawable its intrinsic size so it can be drawn inside the text
            // by setEllipsizedTextWithIcon; a drawable without bounds draws at zero size.
            douhaoDrawable = getResources().getDrawable(R.drawable.im_poi_details_douhao);
            douhaoDrawable.setBounds(0, 0, douhaoDrawable.getIntrinsicWidth(), douhaoDrawable.getIntrinsicHeight());
        }

        @Override
        public Object getItem(int position) {
            return getTrip(position);
        }

        /**
         * Appends to the current list, so pages accumulate in arrival order; trips that arrive
         * twice are shown twice.
         */
        public void setItems(List<DestinationPoiDetailActivity.Trip> objects) {
            this.trips.addAll(objects);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return trips.size();
        }

        public DestinationPoiDetailActivity.Trip getTrip(int position) {
            return trips.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView inflates a new row and caches its views. Otherwise the cached
            // views are reused, so every view below is set on each call to overwrite what the
            // recycled row showed for its earlier trip.
            HolderView holderView;
            if (convertView == null) {
                holderView = new HolderView();
                convertView = View.inflate(getActivity(), R.layout.destination_poi_details_fragment_item, null);
                holderView.imagesLayout = (LinearLayout) convertView.findViewById(R.id.ll_trips);
                holderView.tripNameView = (TextView) convertView.findViewById(R.id.tv_trip_name);
                holderView.tripContent = (TextView) convertView.findViewById(R.id.tv_trip_content);
                holderView.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
                holderView.avatar = (SimpleDraweeView) convertView.findViewById(R.id.ivAvatars);
                holderView.dateText = (TextView) convertView.findViewById(R.id.tv_data_time);
                // LinkMovementMethod lets links inside the trip text respond to touches.
                holderView.tripContent.setMovementMethod(LinkMovementMethod.getInstance());
                convertView.setTag(holderView);
            } else {
                holderView = (HolderView) convertView.getTag();
            }
            final DestinationPoiDetailActivity.Trip trip = trips.get(position);
            holderView.userName.setText(trip.getUser().name);
            holderView.tripNameView.setText("@ " + trip.getName());
            if (!TextUtils.isEmpty(trip.getTripText())) {
                holderView.tripContent.setVisibility(View.VISIBLE);
                // Non-empty trip text is shown through Utility.setEllipsizedTextWithIcon together
                // with douhaoDrawable, while empty text hides the view.
                Utility.setEllipsizedTextWithIcon(getActivity(), holderView.tripContent, trip.getTripText(), 5, douhaoDrawable);
            } else {
                holderView.tripContent.setText("");
                holderView.tripContent.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(trip.getDatetime())) {
                holderView.dateText.setText(trip.getDatetime());
            } else {
                holderView.dateText.setText("");
            }
            // Listeners are set again on every bind so they capture this row's trip rather than
            // the one the recycled row showed before. The text and the name both open the trip.
            holderView.tripContent.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    onTripClick(trip);
                }
            });
            holderView.tripNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    onTripClick(trip);
                }
            });
            // The avatar opens the author's profile through startUserInfo, which does nothing for
            // a null user.
            holderView.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    NetUser user = trip.getUser();
                    startUserInfo(user);
                }
            });
            String avatarUrl = trip.getUser().avatarLarger;
            if (!TextUtils.isEmpty(avatarUrl)) {
                FrescoManager
                        .load(avatarUrl)
                        .resize(avatarSize, avatarSize)
                        .circle(true)
                        .into(holderView.avatar);
            } else {
                // Clearing the URI keeps a recycled row from showing the previous author's avatar.
                holderView.avatar.setImageURI((Uri) null);
            }
            fillImages(holderView.imagesLayout, trip);
            return convertView;
        }

        /**
         * trip点击跳转
         *
         * @param trip
         */
        private void onTripClick(final DestinationPoiDetailActivity.Trip trip) {
            // Version 1 trips open BrowseTripActivity by id. Version 2 trips open their spot
            // display only when a spot is attached. Other versions do nothing.
            if (1 == trip.getVersion()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), BrowseTripActivity.class);
                intent.putExtra("tripId", trip.getId());
                startActivity(intent);
            } else if (2 == trip.getVersion() && trip.getSpot() != null) {
                SpotDisplaysFragmentActivity.startWithSpot(getActivity(), trip.getId() + "", trip.getSpot().getSpotId());
            }
        }

        /**
         * Picks the photo strip by trip version: waypoints for version 1 and spots for version 2.
         */
        private void fillImages(LinearLayout container, final DestinationPoiDetailActivity.Trip trip) {
            final int version = trip.getVersion();
            if (1 == version) {
                fillWaypoints(container, trip);
            } else if (2 == version) {
                fillSpots(container, trip);
            }
        }

        /**
         * Rebuilds the strip with one image per waypoint that has a photo URL. Each image is 120dp
         * high, and its width keeps the photo's aspect ratio.
         */
        private void fillWaypoints(LinearLayout container, final DestinationPoiDetailActivity.Trip trip) {
            List<DestinationPoiDetailActivity.Waypoints> waypointses = trip.getWaypoints();
            container.removeAllViews();
            int d = Utility.dipToPx(getActivity(), 120.0F);
            int marginRight = Utility.dipToPx(getActivity(), 5.0F);
            int w = 1;
            for (int i = 0; i < waypointses.size(); i++) {
                final DestinationPoiDetailActivity.Waypoints waypoint = waypointses.get(i);
                if (waypoint.photoHeight != 0) {
                    // For an 800x600 photo with d = 240px (120dp at density 2), w = 800 * 240 /
                    // 600 = 320. A zero photoHeight keeps the width used for the previous
                    // waypoint, or 1 for the first.
                    w = (int) (float) waypoint.photoWidth * d / waypoint.photoHeight;
                }
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(w,
                                d);
                layoutParams.rightMargin = marginRight;
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(getActivity());
                GenericDraweeHierarchy hierarchy = simpleDraweeView.getHierarchy();
                hierarchy.setPlaceholderImage(R.drawable.featured_photo);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                simpleDraweeView.setLayoutParams(layoutParams);
                simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Only one tap is acted on until loadTrackAndBrowse's callback sets
                        // canClick back. The trip name and the waypoint's trip and track ids are
                        // saved first for that callback.
                        if (canClick) {
                            try {
                                tripName = trip.getName();
                                tripId = waypoint.getTripId();
                                trackId = waypoint.getWaypointId();
                                canClick = false;
                                showLoading();
                                loadTrackAndBrowse();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                String url = waypoint.getPhoto();
                // The view is added only when there is a URL, so waypoints without photos leave no
                // gap.
                if (!TextUtils.isEmpty(url)) {
                    container.addView(simpleDraweeView);
                    FrescoManager
                            .load(url)
                            .resize(w, d)
                            .fadeIn(false)
                            .into(simpleDraweeView);
                }
            }
            // The strip is hidden when no photo was added.
            if (container.getChildCount() == 0) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the strip for version-2 trips from the photos in the trip's SpotList, with the
         * same sizing as fillWaypoints. A tap on any photo opens the display for the whole spot by
         * trip id and spot id.
         */
        private void fillSpots(LinearLayout container, final DestinationPoiDetailActivity.Trip trip) {
            container.removeAllViews();
            final SpotList spotList = trip.getSpot();
            if (spotList != null) {
                List<SpotDetail> spotDetails = spotList.getDetailList();
                if (spotDetails != null) {
                    int d = Utility.dipToPx(getActivity(), 120.0F);
                    int marginRight = Utility.dipToPx(getActivity(), 5.0F);
                    int w = 1;
                    for (int i = 0; i < spotDetails.size(); i++) {
                        SpotDetail spotDetail = spotDetails.get(i);
                        if (spotDetail.getPhotoHeight() != 0) {
                            w = (int) (float) spotDetail.getPhotoWidth() * d / spotDetail.getPhotoHeight();
                        }
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(w,
                                        d);
                        layoutParams.rightMargin = marginRight;
                        SimpleDraweeView simpleDraweeView = new SimpleDraweeView(getActivity());
                        GenericDraweeHierarchy hierarchy = simpleDraweeView.getHierarchy();
                        hierarchy.setPlaceholderImage(R.drawable.featured_photo);
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                        simpleDraweeView.setLayoutParams(layoutParams);
                        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                SpotDisplaysFragmentActivity.startWithSpot(getActivity(), trip.getId() + "", spotList.getSpotId());
                            }
                        });
                        String url = spotDetail.getPhoto();
                        if (!TextUtils.isEmpty(url)) {
                            container.addView(simpleDraweeView);
                            FrescoManager
                                    .load(url)
                                    .resize(w, d)
                                    .fadeIn(false)
                                    .into(simpleDraweeView);
                        }
                        // Stops after index 4, so at most five entries are looked at, even when
                        // some had no URL and added nothing.
                        if (i == 4) {
                            break;
                        }
                    }
                }
            }
            if (container.getChildCount() == 0) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }

        class HolderView {
            LinearLayout imagesLayout;
            TextView tripNameView;
            TextView tripContent;
            SimpleDraweeView avatar;
            TextView userName;
            TextView dateText;
        }

        /**
         * Set in the constructor with its bounds already fixed, then shared by every row.
         */
        private Drawable douhaoDrawable = null;
    }

    /**
     * Opens the profile for the user's id; a null user does nothing.
     */
    public void startUserInfo(NetUser _user) {
        if (_user != null) {
            UserInfoActivity.startUserInfo(getActivity(), _user.id);
        }
    }

    /**
     * 跳转到浏览模式
     */
    private void loadTrackAndBrowse() {
        // Fetches all waypoints of the tripId saved by the last photo tap. canClick is set back on
        // every response that reaches an attached fragment, whatever the result code.
        netTripManager.getWaypoints(tripId, 101, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onReturnValues(final String result, int requestCode, final int resultCode) {
                if (getActivity() != null && isAdded()) {
                    canClick = true;
                    // Code 0 shows the network error toast. Code 200 parses the waypoints, and any
                    // other code only hides the loading view.
                    if (resultCode == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showToast(getActivity(), R.string.toast_error_network);
                                hideLoading();
                            }
                        });
                    } else if (resultCode == 200) {
                        final NetWayPoints way = BeanFactory.parseWayPoints(result);
                        // Browse mode opens only if the fetched waypoints contain the tapped track
                        // and the activity is not finishing.
                        if (DestinationPoiDetailActivity.containsTrack(way, trackId)&&!getActivity().isFinishing()) {
                            // The waypoints travel to BrowseModeActivity through its static field,
                            // which is set before the activity starts. The extras carry only the
                            // names and ids.
                            BrowseModeActivity.wayPoints = way;
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), BrowseModeActivity.class);
                            intent.putExtra("isSinger", false);
                            intent.putExtra("is_can_go_trip", true);
                            intent.putExtra("tripName", tripName);
                            intent.putExtra("tripId", tripId);
                            intent.putExtra("trackId", trackId);
                            startActivityForResult(intent, 111);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                }
            }

            @Override
            public void onReturnBytes(byte[] result, int requestCode, int resultCode) {
            }
        });
    }
}
