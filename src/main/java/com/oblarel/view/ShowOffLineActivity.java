/*
 * Lists the user's offline content in one paged list: downloaded trips (status 0) and maps (status
 * 1) read from a local database, plus saved routes (status 2) read from preferences. Each onResume
 * rebuilds the list and may ask the server, at most every five minutes, whether finished items
 * have changed. The server's replies pass through netListener into messageHandler, which marks
 * changed items as outdated. Taps on a row's status icon start, pause or restart downloads, and a
 * "down_end" broadcast later turns a spinning icon into the finished icon. Every handler reads and
 * changes the one adapter.lines list, and they share editMode and selectedPosition.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.OffLine;
import com.oblarel.bean.OffLineTrip;
import com.oblarel.bean.OfflineRoute;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetLastModified;
import com.oblarel.net.bean.NetRouteMap;
import com.oblarel.net.bean.NetRouteMapLastModified;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.service.DownService;
import com.oblarel.service.DownTripService;
import com.oblarel.service.DownTripThread;
import com.oblarel.sharepreferences.OfflineRoutePreference;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.PopDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Works either standalone or inside a parent activity; when a parent exists, back presses and the
 * open transition are routed to it.
 */
public class ShowOffLineActivity extends BaseActivity {
    private DropDownListView listView;
    private ImageView emptyImageView;
    private PopDialog popDialog;
    private OffLineDBManager dbManager;
    private ImageButton deleteButton;
    private UserCenter userCenter;
    private Activity activity;
    /**
     * While true, every row shows its delete icon instead of its arrow, and tapping a row only
     * leaves edit mode instead of opening the item.
     */
    private boolean editMode = false;
    /**
     * Rows read per page; onResume reloads PAGE_SIZE * pageIndex rows, so pages already scrolled
     * in are still there after returning to this screen.
     */
    private final int PAGE_SIZE = 20;
    /**
     * Pages loaded so far; it is 0 only before the first onResume, which raises it to 1, and each
     * load-more adds one.
     */
    private int pageIndex = 0;
    /**
     * Number of database rows, counted in onResume; saved routes are not part of it.
     */
    private int totalCount = 0;
    private ShowTripsAdapter adapter;
    /**
     * Adapter index of the row whose delete icon was last tapped, read by the confirm dialog's
     * positive button; -1 until a delete icon is tapped.
     */
    private int selectedPosition = -1;
    /**
     * One dialog for all three item types; its message is replaced before each showing to match
     * the type being deleted.
     */
    private AlertDialog confirmDialog;
    /**
     * One Animation instance shared by every spinning status icon, so starting it on one view
     * restarts the same animation object.
     */
    private Animation rotateAnimation;
    private NetDestinationManager destinationManager;
    private NetTripManager tripManager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // initViews must run before bindListeners, because the listeners are attached to views and
        // dialogs that initViews creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_offline_trips_activity);
        initViews();
        bindListeners();
        IntentFilter filter = new IntentFilter();
        // Only the end-of-download broadcast is registered; the receiver tells trips from maps by
        // the broadcast's "type" extra.
        filter.addAction("com.oblarel.service.down_end");
        // Registered here and unregistered in onDestroy, so completions are received for the
        // activity's whole life, not only while it is visible.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onResume() {
        // Rebuilds the whole list on every return, so downloads finished or items removed on other
        // screens show up.
        super.onResume();
        totalCount = dbManager.countOffLines();

        // The first resume starts with one page.
        if(pageIndex == 0)
            pageIndex = 1;
        // Replaces the list with rows 0 up to PAGE_SIZE * pageIndex; after two pages that is rows
        // 0 to 39. Because the list is replaced, saved routes from an earlier resume are dropped
        // and loadOfflineRoutes can append them again without duplicates.
        adapter.lines = dbManager.getOffLines(0, PAGE_SIZE * pageIndex);
        // Saved routes are appended after the database rows, so in onResume they sit at the end of
        // the list.
        loadOfflineRoutes();
        if(adapter.getCount() > 0){
            listView.setVisibility(View.VISIBLE);
            emptyImageView.setVisibility(View.INVISIBLE);
            // A first page shorter than PAGE_SIZE means there is nothing more to load. The count
            // here includes saved routes, so 15 database rows plus 6 routes gives 21, which is not
            // below 20, and load-more stays on.
            if(pageIndex == 1 && adapter.getCount() < PAGE_SIZE){
                listView.setPullLoadEnable(false);
            }
            deleteButton.setVisibility(View.VISIBLE);
            // Only runs when the list has items; the whole list is passed, but checkUpdateOffline
            // looks only at trips and maps.
            checkUpdateOffline(adapter.lines);
        }else{
            deleteButton.setVisibility(View.GONE);
            listView.setVisibility(View.INVISIBLE);
            emptyImageView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends one status-2 item for each saved route key whose cached file exists, is not empty,
     * and is linked to the current user id. Both the directory and the file name are the md5 of
     * the route path. Keys that fail any of these tests are skipped, and they are not removed from
     * the saved array.
     */
    private void loadOfflineRoutes() {
        JSONArray routeArray = OfflineRoute.getOfflineRoutesArray(activity);
        if(routeArray != null){
            for(int i = 0; i < routeArray.length(); i++){
                OffLine offLine = new OffLine();
                Logger.i("test","key = " + routeArray.optString(i));
                OfflineRoute route = OfflineRoute.loadRoute(activity,routeArray.optString(i));
                File sourceFile = new File(PathUtility.getOffRouteDir(Utility.md5(route.getPath())),Utility.md5(route.getPath()));
                if(sourceFile.exists() && sourceFile.length() > 0 && route.hasUserId(activity,userCenter.getNetUserId())){
                    // Status 2 is the value that the adapter, the click handlers and
                    // countLoadedDbLines use to recognise a saved route.
                    offLine.status = 2;
                    offLine.offlineRoute = route;
                    adapter.lines.add(offLine);
                }
            }
        }
    }

    /**
     * Counts items that came from the database, which is every item except saved routes (status
     * 2). The result is the offset of the next unread database row even though routes sit in the
     * same list.
     */
    private int countLoadedDbLines() {
        int count = 0;
        for (OffLine line : adapter.lines) {
            if (line.status != 2) count++;
        }
        return count;
    }
    

    /**
     * Collects the net ids of finished maps (route status 1) and finished trips (downEnd 1) and
     * asks the server when each was last modified. Replies come to netListener with request id
     * 10001 for maps and 10002 for trips. Items that are downloading, paused or already marked
     * outdated are left out, and so are saved routes.
     */
    public void checkUpdateOffline(List<OffLine> lines){
        SharedPreferences preferences = getSharedPreferences("application", MODE_PRIVATE);
        // The default of 0 makes the first call with a network connection send the query.
        long lastModified = preferences.getLong("offline_last_modified_time", 0);
        // ask the server for changes at most once every five minutes
        if(Utility.isNetworkConnected(activity) && System.currentTimeMillis() - lastModified > 5 * 60 * 1000){
            // The five-minute limit is one timestamp for the whole app, kept in the "application"
            // preferences. A load-more within five minutes of onResume therefore sends nothing for
            // its new page.
            List<Long> mapIdList = new ArrayList<Long>();
            List<Long> tripIdList = new ArrayList<Long>();
            for(OffLine offLine : lines){
                if(offLine.status == 1){
                    NetRouteMap map = offLine.route;
                    if(map.status == 1)
                        mapIdList.add(map.netId);
                }else if(offLine.status == 0){
                    OffLineTrip trip = offLine.trip;
                    if (trip.downEnd == 1){
                        tripIdList.add(trip.netId);
                    }
                }
            }

            if(mapIdList.size() > 0){
                // The ids are sent as a JSON array string, for example [12,34].
                JSONArray routeArray = new JSONArray(mapIdList);
                destinationManager.getRouteMapsLastModified(routeArray.toString(), 10001, netListener);
            }
            if(tripIdList.size() > 0){
                JSONArray tripArray = new JSONArray(tripIdList);
                destinationManager.getTripsLastModified(tripArray.toString(),10002,netListener);
            }
            // The time is stored even when both lists were empty and nothing was sent, so the
            // five-minute wait starts again anyway.
            preferences.edit().putLong("offline_last_modified_time", System.currentTimeMillis()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onBackPressed() {
        // When the activity is embedded, getParent() is non-null and the parent handles back for
        // the whole container; standalone it uses the normal behaviour.
        Activity parent = getParent();
        if(parent != null){
            parent.onBackPressed();
        }else{
            super.onBackPressed();
        }
    }

    private void initViews(){
        // Set first, because the lines below and many later handlers use it as the Context.
        activity = ShowOffLineActivity.this;
        listView = (DropDownListView)findViewById(R.id.lvOffLineTrips);
        emptyImageView = (ImageView)findViewById(R.id.ivNotHaveOffLineTrip);
        deleteButton = (ImageButton)findViewById(R.id.btnDelete);
        userCenter = UserCenter.getInstance(activity);
        adapter = new ShowTripsAdapter();
        listView.setAdapter(adapter);
        // Pull-to-refresh is off and load-more starts on; onResume and onLoadMore switch load-more
        // off when nothing is left to read.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        dbManager = new OffLineDBManager(this);

        // The message set here is a default; each delete-icon tap replaces it with the text for
        // the tapped item's type.
        confirmDialog = new AlertDialog.Builder(activity,R.style.OblaRelAlerDialogStyle).create();
        confirmDialog.setMessage(getString(R.string.tv_confirm_del_offline_trip));
        confirmDialog.setTitle(R.string.tv_prompt);
        // An icon resource of 0 shows no icon.
        confirmDialog.setIcon(0);

        // The pop dialog has one option, so position 0 in its click handler is the delete choice.
        popDialog = new PopDialog(this,new String[]{getString(R.string.tv_del_trip)});
        destinationManager = new NetDestinationManager(activity);
        tripManager = new NetTripManager(activity);
        rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        // A linear interpolator keeps the rotation at constant speed, so a repeating spin has no
        // easing at each turn.
        LinearInterpolator lir = new LinearInterpolator();
        rotateAnimation.setInterpolator(lir);
    }

    private void bindListeners(){
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        listView.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                
            }

            @Override
            public void onLoadMore() {
                // The next page starts after the database rows the adapter still holds. For example,
                // with 20 such rows this reads rows 20 to 39.
                List<OffLine> lines = dbManager.getOffLines(countLoadedDbLines(), PAGE_SIZE);
                // The new rows go to the end of the list; pageIndex then grows so the next
                // onResume reloads this page too.
                adapter.lines.addAll(lines);
                pageIndex++;
                // Load-more is switched off once the adapter holds at least totalCount items.
                if(adapter.getCount() >= totalCount){
                    listView.setPullLoadEnable(false);
                }
                // Ends the list footer's loading state whether or not more rows remain.
                listView.stopLoadMore();
                // Checks only the page just read, and it is still subject to the five-minute
                // limit.
                checkUpdateOffline(lines);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // In edit mode a row tap only leaves edit mode and restores the delete button
                // icon; nothing opens.
                if(editMode){
                    editMode = false;
                    deleteButton.setImageResource(R.drawable.btn_del);
                    adapter.notifyDataSetChanged();
                }else{
                    // The click position is one higher than the adapter index, so position 1 reads
                    // lines.get(0).
                    OffLine offLine = adapter.lines.get(position - 1);
                    // Trips open in BrowseTripActivity in offline mode by net id, and saved routes
                    // open their path in WebViewActivity with JavaScript loading. There is no
                    // branch for maps, so tapping a map row does nothing.
                    if(offLine.status == 0){
                        OffLineTrip offLineTrip = offLine.trip;
                        Intent intent = new Intent();
                        intent.setClass(activity, BrowseTripActivity.class);
                        Logger.debug("debug", "-------this trip id = " + offLineTrip.netId);
                        intent.putExtra("offline", true);
                        intent.putExtra("tripId", offLineTrip.netId);
                        startActivity(intent);
                        // When embedded, the slide-in transition is applied through the parent
                        // activity.
                        if(getParent() != null)
                            getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
                        TCAgent.onEvent(ShowOffLineActivity.this, getString(R.string.talking_data_browse_trip), getString(R.string.talking_data_from_offline));
                    }else if(offLine.status == 2){
                        final OfflineRoute offlineRoute = offLine.offlineRoute;
                        Intent intent = new Intent();
                        intent.setClass(activity, WebViewActivity.class);
                        intent.putExtra("url", offlineRoute.getPath());
                        intent.putExtra("isLoadJS", true);
                        startActivity(intent);
                    }
                }
            }
        });

        popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                VdsAgent.onItemClick(this,adapterView,view,position,l);
                // The only option opens the same confirm dialog that the row delete icons use.
                if(position == 0){
                    Utility.showDialogWithOblaRelStyle(confirmDialog);
                }
                popDialog.dismiss();
            }
        });

        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialogInterface, int i) {
                VdsAgent.onClick(this, dialogInterface, i);
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.btn_confirm),new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                // Deletes the item at selectedPosition. For a trip or map the row leaves the list
                // only when exactly one offline row and exactly one trip or map row were deleted;
                // otherwise nothing on screen changes. Any running download for the item is
                // stopped, the empty view appears if the list is now empty, and the item's files
                // are removed.
                final OffLine offLine = adapter.lines.get(selectedPosition);
                if(offLine.status == 0){
                    final OffLineTrip trip = offLine.trip;
                    // Offline rows are deleted by updateTime, the same field findOffLine compares
                    // ids against.
                    long rowsOfDeletedOffLine = dbManager.deleteOffLine(offLine.updateTime);
                    long rowsOfDeletedTrip = dbManager.deleteTrip(trip.netId);
                    if(rowsOfDeletedOffLine == 1 && rowsOfDeletedTrip == 1){
                        adapter.lines.remove(selectedPosition);
                        // A trip that still has a download task is cancelled through
                        // DownTripService with the trip's net id.
                        if(DownTripService.isTripTaskExists(trip.netId)){
                            Intent intent = new Intent();
                            intent.setClass(activity, DownTripService.class);
                            intent.setAction("com.oblarel.service.down_cancel");
                            intent.putExtra("id", trip.netId);
                            startService(intent);
                        }
                        if(adapter.getCount() == 0){
                            emptyImageView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                            deleteButton.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                        // Files are deleted on a background thread after the list has already
                        // updated, so the click returns without waiting for disk work.
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                PathUtility.deleteRecursive(PathUtility.getOffTripDir(trip.netId + ""));
                            }
                        }).start();
                    }
                }else if(offLine.status == 1){
                    final NetRouteMap map = offLine.route;
                    long rowsOfDeletedOffLine = dbManager.deleteOffLine(offLine.updateTime);
                    long rowsOfDeletedMap = dbManager.deleteMap(map.netId);
                    if(rowsOfDeletedOffLine == 1 && rowsOfDeletedMap == 1){
                        adapter.lines.remove(selectedPosition);
                        // A map that is still downloading is paused, not cancelled, through
                        // DownService.
                        if(DownService.isDownloading(map.netId)){
                            Intent intent = new Intent();
                            intent.setClass(activity, DownService.class);
                            intent.setAction("com.oblarel.service.down_pause");
                            intent.putExtra("id", map.netId);
                            startService(intent);
                        }
                        if(adapter.getCount() == 0){
                            emptyImageView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                            deleteButton.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                PathUtility.deleteRecursive(PathUtility.getOffMapDir("" + map.netId));
                            }
                        }).start();
                    }
                }else if(offLine.status == 2){
                    final OfflineRoute offlineRoute = offLine.offlineRoute;
                    // Saved routes are not in the database, so the row is removed with no count
                    // check.
                    adapter.lines.remove(selectedPosition);
                    if(adapter.getCount() == 0){
                        emptyImageView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.GONE);
                    }
                    try {
                        // Builds a new saved-route key array from every stored route except the
                        // deleted one, writes it in place of the old array, and keys each entry by
                        // the md5 of the route's image URL.
                        List<String> offlineRoutePathList = new ArrayList<String>();
                        JSONArray routeArray = OfflineRoute.getOfflineRoutesArray(activity);
                        if(routeArray != null){
                            for(int i = 0; i < routeArray.length(); i++){
                                String storageName = routeArray.optString(i);
                                String infoJsonObject = OfflineRoutePreference.getInstance().getString(storageName);
                                OfflineRoute route = new OfflineRoute(infoJsonObject);
                                if(!offlineRoute.equals(route)){
                                    offlineRoutePathList.add(route.getImgUrl());
                                }
                            }
                        }
                        // Starts from an empty array, so any route left out of the path list is
                        // dropped from the saved keys.
                        JSONArray storageFileArray = new JSONArray("[]");
                        for(int i = 0; i < offlineRoutePathList.size(); i++){
                            storageFileArray.put(Utility.md5(offlineRoutePathList.get(i)));
                        }
                        OfflineRoute.persistRouteArray(activity, storageFileArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // The directory is the md5 of the route path, the same directory
                            // loadOfflineRoutes checks for the cached file.
                            PathUtility.deleteRecursive(PathUtility.getOffRouteDir(Utility.md5(offlineRoute.getPath())));
                        }
                    }).start();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Toggles edit mode and swaps the button's icon between delete and confirm; the
                // redraw then shows or hides every row's delete icon.
                if(editMode){
                    editMode = false; 
                    deleteButton.setImageResource(R.drawable.btn_del);
                }else{
                    editMode = true;
                    deleteButton.setImageResource(R.drawable.actionbar_btn_ok);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a trip record from a fresh waypoints reply for dbManager.updateTrip. The raw JSON is
     * kept in tracksJson, so a later tap can parse it again and restart the download. downEnd 0
     * marks the trip unfinished. trivialLastModified is set to now, so the next server check
     * compares minor changes against the time of this refresh.
     */
    private OffLineTrip createOffLineTrip(NetWayPoints netWayPoints, String json_info){
        OffLineTrip trip = new OffLineTrip();
        trip.cover = netWayPoints.cover;
        trip.days = netWayPoints.dayCount;
        trip.lastModified = netWayPoints.lastModified;
        // The cast narrows the mileage to int and drops any fraction.
        trip.mileages = (int) netWayPoints.mileage;
        trip.name = netWayPoints.tripName;
        trip.netId = netWayPoints.id;
        trip.recommendations = netWayPoints.recommendations;
        trip.startTime = netWayPoints.dateAdded;
        trip.tracks = netWayPoints.trackCount;
        trip.tracksJson = json_info;
        trip.trivialLastModified = System.currentTimeMillis();
        trip.downEnd = 0;
        return trip;
    }

    /**
     * lines is the one list that all handlers index into; getItem and getItemId return fixed
     * placeholder values, so callers read lines directly.
     */
    private class ShowTripsAdapter extends BaseAdapter {
        public List<OffLine> lines;
        private int paddingLeft, paddingRight, paddingTop, paddingBottom;
        /**
         * Reassigned on every getView call, so its value only means anything within the current
         * call.
         */
        private ViewHolder holder;
        /**
         * Each status icon of a trip or map is tagged with this prefix plus the net id, so the
         * download receiver can find it with findViewWithTag.
         */
        public final String syncTagPrefix = "img_sync";
        /**
         * Key under which each status icon stores its adapter index, for downloadClickListener.
         */
        public final int positionTagId = R.id.tag_first;
        
        @Override
        public int getCount() {
            // A null list counts as empty.
            return lines == null ? 0:lines.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        
        private class ViewHolder{
            public SimpleDraweeView coverImage;
            public TextView nameText;
            public TextView dateText;
            public TextView daysText;
            public TextView tracksCountText;
            public TextView likeCountText;
            public TextView mileageCountText;
            public ImageView deleteImage;
            public ImageView arrowImage;
            public ImageView statusImage;
            public ImageView typeImage;
            public TextView descriptionText;
            public RelativeLayout infoLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OffLine offLine = lines.get(position);
            if(convertView == null){
                // Inflated without a parent; the listener and holder below are set up only for new
                // views, and recycled views reuse them.
                convertView = LayoutInflater.from(activity).inflate(R.layout.show_trips_item_listview,null);
                holder = new ViewHolder();
                holder.coverImage = (SimpleDraweeView)convertView.findViewById(R.id.ivCover);
                holder.nameText = (TextView)convertView.findViewById(R.id.tvTripName);
                holder.dateText = (TextView)convertView.findViewById(R.id.tvDate);
                holder.daysText = (TextView)convertView.findViewById(R.id.tvDays);
                holder.tracksCountText = (TextView)convertView.findViewById(R.id.tvTracksCount);
                holder.likeCountText = (TextView)convertView.findViewById(R.id.tvLikeCount);
                holder.mileageCountText = (TextView)convertView.findViewById(R.id.tvMileageCount);
                holder.deleteImage = (ImageView)convertView.findViewById(R.id.ivDel);
                holder.arrowImage = (ImageView)convertView.findViewById(R.id.ivArrow);
                holder.statusImage = (ImageView)convertView.findViewById(R.id.ivMarkIsDown);
                holder.typeImage = (ImageView)convertView.findViewById(R.id.ivType);
                holder.descriptionText = (TextView)convertView.findViewById(R.id.tvDescription);
                holder.infoLayout = (RelativeLayout)convertView.findViewById(R.id.rlTripInfo);

                holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        // Position and item come from tags that getView refreshes on every bind,
                        // so a recycled row always reports its current item.
                        int position = (Integer) view.getTag();
                        OffLine offLine = (OffLine) view.getTag(R.id.tag_second);
                        selectedPosition = position;
                        // The final else covers saved routes (status 2).
                        if(offLine.status == 0){
                            confirmDialog.setMessage(getString(R.string.tv_confirm_del_offline_trip));
                        }else if(offLine.status == 1){
                            confirmDialog.setMessage(getString(R.string.tv_confirm_del_offline_map));
                        }else{
                            confirmDialog.setMessage(getString(R.string.tv_confirm_del_offline_route));
                        }
                        Utility.showDialogWithOblaRelStyle(confirmDialog);
                    }
                });
                convertView.setBackgroundResource(R.drawable.listview_item);
                // Reads the layout's own padding once; paddingTop stays 0 until then, so the
                // values come from the first inflated row.
                if(paddingTop == 0){
                    paddingLeft = convertView.getPaddingLeft();
                    paddingRight = convertView.getPaddingRight();
                    paddingTop = convertView.getPaddingTop();
                    paddingBottom = convertView.getPaddingBottom();
                }

                holder.statusImage.setOnClickListener(downloadClickListener);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // The first row gets double top padding, and the last row gets double bottom padding
            // only while load-more is off. For example, a top padding of 8 px becomes 16 px.
            if(position == 0){
                convertView.setPadding(paddingLeft,paddingTop * 2,paddingRight,paddingBottom);
            }else{
                if(position == lines.size() - 1 && !listView.pullLoadEnabled){
                    convertView.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom * 2);
                }else{
                    convertView.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
                }
            }
            if(offLine.status == 0){
                final OffLineTrip trip = offLine.trip;
                // Tagging by net id lets the download receiver find this icon.
                holder.statusImage.setTag(syncTagPrefix + trip.netId);
                holder.statusImage.setTag(positionTagId, position);
                holder.likeCountText.setText("" + trip.recommendations);
                holder.tracksCountText.setText("" + trip.tracks);
                holder.mileageCountText.setText("" + trip.mileages);
                holder.dateText.setText(Utility.formatDateDots(trip.startTime));
                holder.daysText.setText(trip.days + getString(R.string.day));
                holder.nameText.setText(trip.name);
                holder.typeImage.setImageResource(R.drawable.icon_offline_trip);
                loadImage(holder.coverImage, trip.cover);
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.GONE);
                // downEnd 1 shows the finished icon; every other value shows the in-progress icon.
                if(trip.downEnd == 1)
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_end);
                else
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_ing);
                // A running trip task makes the icon spin, and downEnd is set to 2 only in memory;
                // the database value is not changed here.
                if (DownTripService.isTripTaskExists(trip.netId)) {
                    // Animations are cleared on both paths because a recycled icon may still be
                    // spinning for another item.
                    holder.statusImage.clearAnimation();
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_ing);
                    holder.statusImage.startAnimation(rotateAnimation);
                    offLine.trip.downEnd = 2;
                } else {
                    holder.statusImage.clearAnimation();
                }
            }else if(offLine.status == 1){
                holder.typeImage.setImageResource(R.drawable.icon_offline_map);
                NetRouteMap map = offLine.route;
                holder.statusImage.setTag(syncTagPrefix + map.netId);
                holder.statusImage.setTag(positionTagId, position);
                holder.nameText.setText(map.name);
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText(map.subTitle);
                loadImage(holder.coverImage, map.cover);
                holder.infoLayout.setVisibility(View.GONE);

                // Route status 1 shows the finished icon; any running DownService download spins
                // the icon and sets status 2 in memory only.
                if(offLine.route.status == 1)
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_end);
                else
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_ing);
                if (DownService.isDownloading(map.netId)) {
                    holder.statusImage.clearAnimation();
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_ing);
                    holder.statusImage.startAnimation(rotateAnimation);
                    offLine.route.status = 2;
                } else {
                    holder.statusImage.clearAnimation();
                }
            }else if(offLine.status == 2){
                // Saved routes get no sync tag, so the download receiver never updates them, and
                // their icon never spins.
                final OfflineRoute offlineRoute = offLine.offlineRoute;
                holder.nameText.setText(offlineRoute.getTitle());
                holder.descriptionText.setText(offlineRoute.getDescription());
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.infoLayout.setVisibility(View.GONE);
                holder.statusImage.setTag(positionTagId, position);
                // The cover is read from the browse cache, in a file named by the md5 of the image
                // URL; loadImage uses it as a file if it exists, and otherwise treats the path as
                // a URL.
                String path = PathUtility.getBrowseCacheDir().getPath() + File.separator + Utility.md5(offlineRoute.getImgUrl());
                loadImage(holder.coverImage, path);
                holder.statusImage.clearAnimation();
                if(offlineRoute.getStatus() == 1){
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_end);
                }else{
                    holder.statusImage.setImageResource(R.drawable.icon_offline_download_ing);
                }
            }
            // Tags are set on every bind, so the click listeners always see this row's current
            // position and item.
            holder.coverImage.setTag(position);
            holder.deleteImage.setTag(position);
            holder.deleteImage.setTag(R.id.tag_second, offLine);
            if(editMode){
                holder.arrowImage.setVisibility(View.GONE);
                holder.deleteImage.setVisibility(View.VISIBLE);
            }else{
                holder.deleteImage.setVisibility(View.GONE);
                holder.arrowImage.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Walks the whole list and returns the first item whose updateTime equals id and whose
         * status equals status. It returns null when lines is null or when no item matches.
         */
        public OffLine findOffLine(long id,int status) {
            if (lines == null) return null;
            Iterator<OffLine> iterator = lines.iterator();
            while (iterator.hasNext()) {
                OffLine offLine = iterator.next();
                if (offLine.updateTime == id && offLine.status == status)
                    return offLine;
            }
            return null;
        }
    }
    
    /**
     * Handles taps on a row's status icon. For a map, status 4 or 3 restarts the download through
     * DownService, status 2 pauses it, and status 1 does nothing. For a trip, the stored downEnd
     * decides: 0 or 4 restarts the download from the saved JSON, 2 cancels it, and 3 fetches fresh
     * waypoints first. Saved routes are ignored.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The adapter index comes from the positionTagId tag that getView sets.
            int position = (Integer)v.getTag(adapter.positionTagId);
            final OffLine offLine = adapter.lines.get(position);
            if(offLine.status == 1) {
                final NetRouteMap map = offLine.route;
                if (offLine.route.status == 4 || map.status == 3) {
                    // A fresh database row is read, but only its net id is used for the start
                    // request.
                    final NetRouteMap newMap = dbManager.getMap(map.netId);
                    // Status 2 is set before the service is started, so a redraw in the meantime
                    // shows the spinner.
                    offLine.route.status = 2;
                    Intent intent = new Intent();
                    intent.setClass(activity, DownService.class);
                    intent.setAction("com.oblarel.service.down_start");
                    intent.putExtra("id", newMap.netId);
                    startService(intent);
                    if (v != null) {
                        v.clearAnimation();
                        v.startAnimation(rotateAnimation);
                    }
                } else {
                    if (offLine.route.status == 2) {
                        offLine.route.status = 4;
                        Intent intent = new Intent();
                        intent.setClass(activity, DownService.class);
                        intent.setAction("com.oblarel.service.down_pause");
                        intent.putExtra("id", map.netId);
                        startService(intent);
                        if (v != null) {
                            v.clearAnimation();
                        }
                    }
                }
            } else if (offLine.status == 0) {
                final OffLineTrip trip = offLine.trip;
                // All trip branches except the last compare the database value; the last compares
                // the in-memory value, which messageHandler sets to 3 together with the database.
                OffLineTrip newTrip = dbManager.getTrip(trip.netId);
                if(newTrip.downEnd == 4 || newTrip.downEnd == 0){
                    NetWayPoints netWayPoints = BeanFactory.parseWayPoints(newTrip.tracksJson);
                    // Restarts from the JSON saved by createOffLineTrip, with no network request.
                    new DownTripThread(activity, netWayPoints,newTrip.netId).start();
                    offLine.trip.downEnd = 2;
                    if (v != null) {
                        v.clearAnimation();
                        v.startAnimation(rotateAnimation);
                    }
                } else if (newTrip.downEnd == 2) {
                    // Status 4 lets the next tap take the restart branch once the database also
                    // holds 4 or 0.
                    offLine.trip.downEnd = 4;
                    Intent intent = new Intent();
                    intent.setAction("com.oblarel.service.down_cancel");
                    intent.setClass(activity, DownTripService.class);
                    intent.putExtra("id", newTrip.netId);
                    startService(intent);
                    if (v != null){
                        v.clearAnimation();
                    }
                } else if (trip.downEnd == 3) {
                    if (v != null) {
                        v.clearAnimation();
                        v.startAnimation(rotateAnimation);
                    }
                    // Request 10000's reply is handled in netListener, which stores the refreshed
                    // trip and starts its download.
                    tripManager.getWaypoints(trip.netId, 10000, netListener);
                    offLine.trip.downEnd = 2;
                }
            }else if(offLine.status == 2){

            }
        }
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents with no action and, further down, any "type" other than 0 (trip) or
            // 1 (map); a missing type reads as -1.
            if (intent == null) return;
            final String action = intent.getAction();
            if (action == null) return;
            int status = intent.getIntExtra("type", -1);
            if(status == 0) {
                long id = intent.getLongExtra("id", -1);
                OffLine offLine = adapter.findOffLine(id, 0);
                if (offLine == null) return;
                final OffLineTrip trip = offLine.trip;
                if (trip == null) return;
                if ("com.oblarel.service.down_end".equals(action)) {
                    if(trip == null) return;
                    // The icon is found only if its row is on screen. The state below is updated
                    // either way, so the next getView draws the finished icon.
                    ImageView icon = (ImageView) listView.findViewWithTag(adapter.syncTagPrefix + id);
                    if (icon != null) {
                        icon.clearAnimation();
                        icon.setImageResource(R.drawable.icon_offline_download_end);
                        icon.setVisibility(View.VISIBLE);
                    }
                    // downEnd 1 marks the trip as finished, which also lets checkUpdateOffline
                    // include it in later server checks.
                    offLine.trip.downEnd = 1;
                }
            } else if (status == 1) {
                long id = intent.getLongExtra("id", -1);
                OffLine offLine = adapter.findOffLine(id, 1);
                if (offLine == null) return;
                final NetRouteMap map = offLine.route;
                if (map == null) return;
                if ("com.oblarel.service.down_end".equals(action)) {
                    if(map == null) return;
                    ImageView icon = (ImageView) listView.findViewWithTag(adapter.syncTagPrefix + id);
                    if (icon != null) {
                        icon.clearAnimation();
                        icon.setImageResource(R.drawable.icon_offline_download_end);
                        icon.setVisibility(View.VISIBLE);
                    }
                    // Status 1 marks the map as finished and makes it eligible for the next update
                    // check.
                    map.status = 1;
                }
            }
        }
        
    };

    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Request id 10001 carries map timestamps and 10002 carries trip timestamps, as set by
            // netListener.
            if(msg.arg1 == 10001){
                List<NetRouteMapLastModified> mapLastModifiedList = (List<NetRouteMapLastModified>) msg.obj;
                for(NetRouteMapLastModified lastModifiedItem : mapLastModifiedList){
                    OffLine offLine = adapter.findOffLine(lastModifiedItem.id, 1);
                    // As with trips, a map deleted from the list before the answer is skipped.
                    if (offLine == null) {
                        continue;
                    }
                    NetRouteMap dbMap = offLine.route;
                    // A map is outdated if any of its four server timestamps is newer than the
                    // local one; for example, a map file time of 2000 against a local 1000 is
                    // enough. Status 3 is written in memory and in the database, so a tap on the
                    // icon then restarts the download.
                    if(lastModifiedItem.last_modified_basic_info > dbMap.last_modified_basic_info
                            || lastModifiedItem.last_modified_map_file > dbMap.last_modified_map_file
                            || lastModifiedItem.last_modified_points > dbMap.last_modified_points
                            || lastModifiedItem.last_modified_summary > dbMap.last_modified_summary){
                        offLine.route.status = 3;
                        adapter.notifyDataSetChanged();
                        dbManager.updateMapStatus(dbMap.netId,3);
                    }
                }
            }else if(msg.arg1 == 10002){
                List<NetLastModified> tripLastModifiedList = (List<NetLastModified>) msg.obj;
                for(NetLastModified netLastModified : tripLastModifiedList){
                    OffLine offLine = adapter.findOffLine(netLastModified.id, 0);
                    if(offLine != null){
                        OffLineTrip dbTrip = offLine.trip;
                        if(dbTrip != null && netLastModified != null){
                            // minor changes only count once they are more than a day newer than the local copy
                            if(netLastModified.lastMofified > dbTrip.lastModified
                                    || netLastModified.trivial_last_modified > dbTrip.trivialLastModified + 24 * 60 * 60 * 1000){
                                // With a local trivialLastModified of T, a server value of T +
                                // 90000000 (25 hours) marks the trip, while T + 3600000 (1 hour)
                                // does not; any newer lastMofified marks it regardless. downEnd 3
                                // makes the next icon tap fetch fresh waypoints.
                                offLine.trip.downEnd = 3;
                                dbManager.updateTripDownEnd(dbTrip.netId,3);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Replies with any code other than 200 are dropped with nothing shown.
     */
    private HttpTask.EventListener netListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestId) {

        }

        @Override
        public void onReturnValues(String result, int requestId, int errorCode) {
           if(errorCode == 200){
               if(requestId == 10000){
                   if (errorCode == 200){
                       // The waypoints reply is handled inside the callback: the trip is saved
                       // with its raw JSON, and the download thread starts with the id taken from
                       // the reply.
                       NetWayPoints netWayPoints = BeanFactory.parseWayPoints(result);
                       dbManager.updateTrip(createOffLineTrip(netWayPoints, result));
                       new DownTripThread(activity, netWayPoints, netWayPoints.id).start();
                   }
               }else if(requestId == 10001){
                   // Timestamp lists go through messageHandler, so the list changes run on the
                   // thread that owns the Handler, the one that built the activity.
                   Message message = new Message();
                   message.arg1 = requestId;
                   message.obj = BeanFactory.parseRouteMapLastModifiedList(result);
                   messageHandler.sendMessage(message);
               }else if(requestId == 10002){
                   Message message = new Message();
                   message.arg1 = requestId;
                   message.obj = BeanFactory.parseLastModifiedList(result);
                   messageHandler.sendMessage(message);
               }
           }
        }

        @Override
        public void onReturnBytes(byte[] result, int requestId, int errorCode) {

        }
        
    };
    
    private void loadImage(SimpleDraweeView imageView, String url){
        // A null or empty url returns without touching the view.
        if(TextUtils.isEmpty(url))
            return;
        File file = new File(url);
        // An existing local path is loaded as a file, and anything else is loaded as a URL; both
        // show the placeholder until the image arrives.
        if(file.exists()){
            FrescoManager.loadFile(url).placeholder(R.drawable.photo_placeholder).into(imageView);
        }else{
            FrescoManager.loadUrl(url).placeholder(R.drawable.photo_placeholder).into(imageView);
        }
    }
}
