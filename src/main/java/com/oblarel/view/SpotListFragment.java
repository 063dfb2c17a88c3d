/*
 * Shows a pageable list of nearby sites of one poiType around a fixed longitude and latitude,
 * fetched 20 at a time through NetPoiManager. Network replies reach httpListener, which wraps each
 * one in a Message whose arg1 is the request code and sends it to uiHandler. In uiHandler, code 0
 * replaces the adapter's sites and code 1 appends a page. Tapping a row opens
 * DestinationPoiDetailActivity, and tapping a row's visited count toggles the user's been-to mark
 * through NetDestinationManager, changing the local count at once. newInstance must set the
 * coordinates and type before onCreateView issues the first request.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetPoiManager;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetSites;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.TipsStarLinearLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.NumberFormat;
import java.util.List;

public class SpotListFragment extends BaseFragment{


    /**
     * Search center and type, set only by newInstance and reused for every getSites call,
     * including refresh and paging.
     */
    private double longitude;
    private double latitude;
    private int poiType;
    private int screenWidth;
    private Activity activity;

    private NetSite selectedSite;

    private UserCenter userCenter;
    private NetPoiManager poiManager;
    private NetDestinationManager destinationManager;
    private SpotListAdapter adapter;
    private DropDownListView spotListView;
    private LoadAnimationView loadingView;
    /**
     * hasMore and refreshTime are kept on the fragment so onCreateView can restore the load footer
     * and the refresh label without fetching again.
     */
    private boolean hasMore;
    private String refreshTime;
    /**
     * When true, taps on a visited count do nothing for a logged-in user.
     */
    private boolean readOnly;




    /**
     * The STATUS_* values are the states of NetSite.hasBeenTo. STATUS_VISITED (2) and
     * REQUEST_REMOVE_VISITED (3) also serve as request codes for the add and remove calls, so
     * uiHandler, which acts only on arg1 -1, 0 and 1, takes no action on their replies.
     */
    private final int STATUS_VISITED = 2;
    private final int REQUEST_REMOVE_VISITED = 3;

    private final int STATUS_NOT_VISITED = 0;
    private final int STATUS_WAYPOINT = 1;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // The managers are created once per fragment instance, so they outlive view re-creation
        // just as the adapter does.
        poiManager = new NetPoiManager(activity);
        userCenter = UserCenter.getInstance(activity);
        destinationManager = new NetDestinationManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.spot_list_fragment,container,false);

        spotListView = (DropDownListView) rootView.findViewById(R.id.lvSpots);
        loadingView = (LoadAnimationView) rootView.findViewById(R.id.loadAnimationView);

        // adapter is null only the first time a view is created; later views reuse it and its
        // sites, restoring the list state instead of fetching again.
        if (adapter == null) {
            adapter = new SpotListAdapter();
            // First page: offset 0, 20 items, and a final 0 that onReturnValues copies into arg1,
            // which uiHandler treats as a fresh list.
            poiManager.getSites(poiType, longitude, latitude, 0, 20, 0, httpListener);
        } else {
            spotListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            spotListView.setRefreshTime(refreshTime);
            spotListView.setPullLoadEnable(hasMore);
        }

        spotListView.setAdapter(adapter);
        setupListeners();

        return rootView;
    }


    private void setupListeners() {
        spotListView.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the first page with request code 0, which replaces the
                // current sites.
                poiManager.getSites(poiType, longitude, latitude, 0, 20, 0, httpListener);
            }

            @Override
            public void onLoadMore() {
                // The next page starts at the number of sites already held, e.g. 40 loaded gives
                // start 40. Request code 1 makes uiHandler append. This needs adapter.sites to be
                // non-null, which holds once a first page has arrived.
                poiManager.getSites(poiType, longitude, latitude, adapter.sites.size(), 20, 1, httpListener);
            }
        });

        spotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this,parent, view, position, id);
                if (adapter != null && adapter.sites != null) {
                    // The click position runs one ahead of the sites index, so position 1 maps to
                    // the first site.
                    selectedSite = adapter.sites.get(position - 1);
                    Intent intent = new Intent();
                    intent.setClass(activity, DestinationPoiDetailActivity.class);
                    // The detail screen gets the site's id and type as extras named id and type.
                    intent.putExtra("id", selectedSite.id);
                    intent.putExtra("type", selectedSite.type);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Sets the search point and type that every request uses; create the fragment through this
     * method rather than the bare constructor.
     */
    public static SpotListFragment newInstance(double longitude, double latitude, int poiType){

        SpotListFragment fragment = new SpotListFragment();

        fragment.longitude = longitude;
        fragment.latitude = latitude;
        fragment.poiType = poiType;

        return fragment;
    }


    /**
     * Adapter over sites, a list that uiHandler replaces on a first-page reply and extends on a
     * paging reply; getCount is 0 while sites is null.
     */
    public class SpotListAdapter extends BaseAdapter {

        public List<NetSite> sites;
        /**
         * Key under which each row's position is tagged on its distance and visited-count views;
         * visitClickListener reads the position back to find the site.
         */
        public final int tagKey = R.id.tag_first;
        private int paddingLeft;
        private int paddingRight;
        private int paddingTop;
        private int paddingBottom;
        /**
         * Extra right padding for the name while the recommended icon shows, taken from the
         * tripNameMarginRight dimension.
         */
        private int  recommendedPaddingRight = 0;


        public SpotListAdapter() {
            recommendedPaddingRight = getResources().getDimensionPixelSize(R.dimen.tripNameMarginRight);
        }

        @Override
        public int getCount() {
            return sites != null ? sites.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A single holder field, reassigned on each getView call, so it only points at the row
         * currently being bound.
         */
        private PlaceViewHolder holder;

        private class PlaceViewHolder {

            public SimpleDraweeView coverView;
            public TextView nameView;
            public TextView beenCountView;
            public TextView distanceView;
            public TextView descriptionView;
            public TextView splitLineView;
            public TipsStarLinearLayout ratingLayout;
            public TextView tipsCountView;
            public ImageView recommendedIcon;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New rows are inflated and their views are cached in a holder stored as the tag;
            // recycled rows take the holder back from the tag.
            if (convertView == null) {
                holder = new PlaceViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.destination_poi_item_listview, null);

                holder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.ivCover);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvPoiName);
                holder.beenCountView = (TextView) convertView.findViewById(R.id.tvBeenCount);
                holder.distanceView = (TextView) convertView.findViewById(R.id.tvDistance);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.tvDescription);
                holder.ratingLayout = (TipsStarLinearLayout) convertView.findViewById(R.id.rbPoi);
                holder.tipsCountView = (TextView) convertView.findViewById(R.id.tvTipsCount);
                holder.recommendedIcon = (ImageView) convertView.findViewById(R.id.ivRecommended);
                holder.splitLineView = (TextView) convertView.findViewById(R.id.tv_split_line);

                convertView.setTag(holder);
            } else {
                holder = (PlaceViewHolder) convertView.getTag();
            }

            // Saves the row layout's own padding from the first row bound. As long as that bottom
            // padding is nonzero, this check keeps later rows, whose bottom is rewritten below,
            // from replacing the saved values.
            if (paddingBottom == 0) {
                paddingLeft = convertView.getPaddingLeft();
                paddingRight = convertView.getPaddingRight();
                paddingTop = convertView.getPaddingTop();
                paddingBottom = convertView.getPaddingBottom();
            }

            // Only the last row, and only when no further page can be pulled, gets a bottom
            // padding equal to its top padding; every other row has none.
            if (position == sites.size() - 1 && !spotListView.pullLoadEnabled) {
                convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
            } else {
                convertView.setPadding(paddingLeft, paddingTop, paddingRight, 0);
            }
            NetSite site = sites.get(position);
            holder.nameView.setText(site.name);
            holder.distanceView.setTag(tagKey, position);
            // Distances above 0 show with a slash separator. Values of 1 and up are rounded to
            // whole kilometres with locale grouping, e.g. 3.4 shows as 3 followed by tv_km. A
            // distance of 0 or less leaves these views as they were.
            if (site.distance > 0) {
                holder.splitLineView.setVisibility(View.VISIBLE);
                holder.splitLineView.setText("/");
                holder.distanceView.setVisibility(View.VISIBLE);
                if (site.distance >= 1) {
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setMaximumFractionDigits(0);
                    String distance = numberFormat.format(site.distance);
                    holder.distanceView.setText("" + distance + getString(R.string.tv_km));
                } else {
                    // Below 1 the value is shown in metres and the cast truncates, e.g. 0.25 gives
                    // 250 and 0.9996 gives 999.
                    int distance = (int) (site.distance * 1000);
                    holder.distanceView.setText("" + distance + getString(R.string.tv_m));
                }
            }

            holder.beenCountView.setTag(tagKey, position);
            holder.beenCountView.setOnClickListener(visitClickListener);
            // The string resource is filled with visitedCount and then rendered as HTML.
            holder.beenCountView.setText(Html.fromHtml(getString(R.string.tv_been_count, site.visitedCount)));

            // The description falls back in order: recommended_reason, then the first tip's
            // content, then description. A reason that is empty or is the literal string null
            // counts as absent.
            if (!TextUtils.isEmpty(site.recommended_reason) && !site.recommended_reason.equals("null")) {
                holder.descriptionView.setText(site.recommended_reason);
            } else if ((TextUtils.isEmpty(site.recommended_reason) || site.recommended_reason.equals("null")) && (
                    site.netTips != null && !site.netTips.isEmpty())) {
                holder.descriptionView.setText(site.netTips.get(0).content);
            } else if (TextUtils.isEmpty(site.recommended_reason) || site.recommended_reason.equals("null")) {
                if (TextUtils.isEmpty(site.recommended_reason) || site.recommended_reason.equals("null")
                        || site.netTips.isEmpty() && !TextUtils.isEmpty(site.description)) {
                    holder.descriptionView.setText(site.description);
                }
            }

            // Clears the layout's existing child views before setRating fills it for this site,
            // since the row may be recycled from another site.
            holder.ratingLayout.removeAllViews();
            holder.ratingLayout.setRating(site.rating, R.drawable.rb_destination_poi_item_press, R.drawable.rb_destination_poi_item_half, R.drawable.rb_destination_poi_item_normal);
            holder.tipsCountView.setText(getString(R.string.tv_tips_count, site.tipsCount));
            String coverUrl = site.coverSmall;
            // No image is requested when coverSmall is empty.
            if (!TextUtils.isEmpty(coverUrl)) {
                FrescoManager.load(coverUrl).placeholder(R.drawable.photo_placeholder).into(holder.coverView);
            }
            // Recommended sites reserve right padding on the name for the icon. Other sites drop
            // that padding and set the icon INVISIBLE, which still keeps its layout space.
            if (site.recommended) {
                holder.nameView.setPadding(holder.nameView.getPaddingLeft(),
                        holder.nameView.getPaddingTop(), recommendedPaddingRight, holder.nameView.getPaddingBottom());
                holder.recommendedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setPadding(holder.nameView.getPaddingLeft(),
                        holder.nameView.getPaddingTop(), 0, holder.nameView.getPaddingBottom());
                holder.recommendedIcon.setVisibility(View.INVISIBLE);
            }


            return convertView;
        }
    }



    /**
     * Toggles the current user's been-to mark for the site in the tapped row; a local user id of
     * -1 opens LoginActivity instead.
     */
    private View.OnClickListener visitClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this,v);
            if (userCenter.getLocalUserId() == -1) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                startActivity(intent);
            } else {
                if (!readOnly) {
                    // The position comes from the tag set in getView, so it indexes adapter.sites
                    // directly.
                    int pos = (Integer) v.getTag(adapter.tagKey);
                    NetSite site = adapter.sites.get(pos);
                    // Visited becomes not visited, with the count reduced by one and a remove
                    // request (code 3). Not visited becomes visited, with the count increased by
                    // one and an add request (code 2). A waypoint only shows a toast. The local
                    // change is made before the request completes.
                    switch (site.hasBeenTo) {
                        case STATUS_VISITED:
                            site.visitedCount -= 1;
                            site.hasBeenTo = STATUS_NOT_VISITED;
                            destinationManager.removeHaveBeenTo(site.type, site.id, REQUEST_REMOVE_VISITED, httpListener);
                            showToast(getString(R.string.toast_remove_have_been_to_success, site.name));
                            break;
                        case STATUS_NOT_VISITED:
                            site.visitedCount += 1;
                            site.hasBeenTo = STATUS_VISITED;
                            destinationManager.addHaveBeenTo(site.type, site.id, STATUS_VISITED, httpListener);
                            showToast(getString(R.string.toast_add_have_been_to_success, site.name));
                            break;
                        case STATUS_WAYPOINT:
                            showToast(R.string.toast_have_your_waypoint_on_here);
                            break;
                    }
                    // Redraws the rows so the new count shows; this runs for every hasBeenTo
                    // value, including values with no case.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Runs on the looper of the thread that constructs the fragment. arg1 is -1 for a network
     * failure or is otherwise the request code, and arg2 is 1 on success.
     */
    Handler uiHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == -1) { //net error
                Utility.showToast((Context) activity, R.string.toast_error_network);
            }else if (msg.arg1 == 0) { // init poi list
                if (msg.arg2 == 1) {
                    NetSites netSites = (NetSites) msg.obj;
                    // View updates happen only while the fragment is attached, but the sites are
                    // replaced either way, so a later view can show them.
                    if (isAdded()) {
                        loadingView.setVisibility(View.GONE);
                        spotListView.setVisibility(View.VISIBLE);
                        hasMore = netSites.hasMore;
                        spotListView.setPullLoadEnable(netSites.hasMore);
                        spotListView.stopRefresh();
                        // The formatted time is also kept in refreshTime so that onCreateView can
                        // restore it.
                        refreshTime = Utility.formatDateTime(System.currentTimeMillis());
                        spotListView.setRefreshTime(refreshTime);
                    }
                    adapter.sites = netSites.netSites;
                    adapter.notifyDataSetChanged();
                } else if (isAdded()) {
                    // a failed load shows the list, so a pull can try again
                    loadingView.setVisibility(View.GONE);
                    spotListView.setVisibility(View.VISIBLE);
                    spotListView.stopRefresh();
                }
            } else if (msg.arg1 == 1) { // paging
                // obj is set only for a 200 reply, so null here means the page failed, and the
                // only action is stopping the load footer.
                NetSites netSites = (NetSites) msg.obj;
                if (netSites != null) {
                    if (isAdded() &&spotListView !=null) {
                        spotListView.setPullLoadEnable(netSites.hasMore);
                        spotListView.stopLoadMore();
                    }

                    if (adapter!=null && adapter.sites != null) {
                        // Appends to the existing list; if no first page has set sites yet, the
                        // page is not added.
                        adapter.sites.addAll(netSites.netSites);
                        adapter.notifyDataSetChanged();
                    }
                } else if (isAdded() && spotListView != null) {
                    spotListView.stopLoadMore();
                }
            }

        }
    };

    HttpTask.EventListener httpListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(String values, int requestCode, int returnCode) {
            // A returnCode of 0 counts as a network error. It sends a separate message with arg1
            // -1 for the toast, then continues with a fresh message that carries the request code
            // and arg2 0.
            Message returnMsg = new Message();
            if (returnCode == 0) {//net
                returnMsg.arg1 = -1;
                uiHandler.sendMessage(returnMsg);

                returnMsg = new Message();
            }

            Logger.debug("debug", "NearByFragment requestCode = " + requestCode + "; returnCode = " + returnCode + "; values = " + values);
            returnMsg.arg1 = requestCode;
            if (returnCode == 200) {
                returnMsg.arg2 = 1;
                // Any 200 body is parsed as a site list, whatever the request code.
                returnMsg.obj = BeanFactory.parseSites(values);
            } else {
                returnMsg.arg2 = 0;
            }
            if (requestCode == REQUEST_REMOVE_VISITED || requestCode == STATUS_VISITED) {
                if (returnCode == 200) {
                    returnMsg.arg2 = 1;
                } else {
                    returnMsg.arg2 = 0;
                }
            }
            // Sending to uiHandler makes the list and view work run on that handler's looper.
            uiHandler.sendMessage(returnMsg);
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {
        }
    };
}
