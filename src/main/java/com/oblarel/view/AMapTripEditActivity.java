/*
 * Drives the trip timeline screen: a header with a static map, cover, avatar, trip name and date,
 * then a list of tracks grouped by day, for either the ongoing local trip or, when isEditTrip is
 * set, a synced trip held as the trip center's secondary trip. refreshTrackList pulls tracks from
 * CurrentTripCenter, marks day headers, redraws the map and starts SyncService or
 * UploadTrackService. Server replies reach netListener, which packs them into Messages for
 * messageHandler on the main thread. Sync and video-upload broadcasts update rows found by view
 * tags. Gallery imports run in GalleryAsyncTask, and the list header shifts every list position by
 * one.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.PhotoPoi;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.gallery.Image;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.ILocationCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.service.MakePhotoService;
import com.oblarel.service.StrackService;
import com.oblarel.service.SyncService;
import com.oblarel.service.UploadTrackService;
import com.oblarel.service.UploadVideoManger;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.BigDataHolderStrongReference;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ControllableProgressBar;
import com.oblarel.view.customview.EllipsizingTextView;
import com.oblarel.view.customview.PinnedSectionListView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for map taps so the small header map can open the full map screen; the
 * View.OnClickListener method itself stays empty because setClickListeners gives every button its
 * own listener.
 */
public class AMapTripEditActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapClickListener {

    /**
     * Waypoints handed over by the screen that started this one; when set and editTrip_form_browse
     * is true, loadTracksTask turns its days into local tracks through getNetTrack instead of
     * waiting for the server reply.
     */
    public static NetWayPoints sharedWayPoints;

    private Activity activity;
    /**
     * True from onResume to onPause; while false, location and track updates still place the
     * marker but do not move the camera.
     */
    private boolean active = true;

    /**
     * Non-null only while a cover photo is still being generated; it is unregistered in onPause or
     * after the first makePhotoEnd broadcast that carries a path.
     */
    private PhotoReadyReceiver photoReadyReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered with the local broadcast manager in onCreate and removed in onDestroy, so video
     * status changes reach the list for the whole life of the screen, paused or not.
     */
    private BroadcastReceiver videoStatusReceiver;

    private MapView mapView;
    private Trip currentTrip;
    private AMap aMap;

    private ImageButton replaceCoverButton;

    private ImageView trackStateImage;
    private View headView;
    /**
     * Every marker addTrackMarkers puts on the map, each carrying its Track as the marker object.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * Tracks imported from the gallery in edit mode, in import order; netListener maps a request
     * code of 1000 + n back to the entry at index n of this list.
     */
    private List<Track> pendingTracks = new ArrayList<Track>();
    private PinnedSectionListView trackList;
    private ImageButton backButton;
    private ImageButton settingsButton;
    private LinearLayout textButton;
    private LinearLayout photoButton;
    private LinearLayout videoButton;
    private LinearLayout photoAlbumButton;
    private LinearLayout tabBar;
    private ImageView bottomShadow;
    private ControllableProgressBar syncProgressBar;
    private Bitmap markerBitmap;
    private RelativeLayout positioningLayout;
    private EditText tripNameEdit;
    private TextView tripNameText;
    private SimpleDraweeView avatarView;

    private TextView dateText;
    private SimpleDraweeView coverView;

    private RelativeLayout actionBarLayout;

    private LinearLayout progressLayout;
    private RelativeLayout photoAlertLayout;
    private ImageView photoAlertImage;
    private ImageView backShadeImage;

    private RelativeLayout tripNameEditLayout;

    private RelativeLayout tripEndGuideLayout;
    private ImageView tripEndGuideImage;
    /**
     * Starts from the trip_end_guide preference; refreshTrackList calls showTripEndGuide only
     * while this is true, and showTripEndGuide clears it once the guide has appeared.
     */
    private boolean tripEndGuideShown;

    private TripEditBrowseTripAdpter adapter;

    private ProgressDialog progressDialog;

    /**
     * Tracking mode shown by trackStateImage in refreshTrackList: 0 draws track_open, 1
     * track_walk, 2 track_riding. It is read from the mode preference, saved in savePrefs, set by
     * the tracking result and reset to 0 by clearTripNamePref.
     */
    private int trackMode = 0;
    /**
     * Rows of the current list: refreshTrackList assigns this same list to adapter.items, and
     * indexOfTrackId, indexOfNetTrackId and indexOfEditId search it; null when no trip exists.
     */
    private List<Track> tracks;

    private UserCenter userCenter;
    private CurrentTripCenter tripCenter;
    private LocationCenter locationCenter;
    private NetIdDBManager netIdDbManager;

    /**
     * Last known position in raw GPS coordinates, copied into the snapshot trips built by
     * buildCurrentTrip.
     */
    private LatLng earthLatLng;
    /**
     * The same position after the AMap CoordinateConverter, used for the location marker, the
     * camera and the full map screen; refreshTrackList can also set it from the last track in edit
     * mode.
     */
    private LatLng marsLatLng;

    /**
     * Menus built once and then reused: popDialog for a trip that is still running,
     * tripNullPopDialog for a trip that has ended or does not exist.
     */
    private PopDialog popDialog;
    private PopDialog tripNullPopDialog;

    private AlertDialog endTripDialog;
    private AlertDialog syncConfirmDialog;
    private AlertDialog deleteTripDialog;
    private AlertDialog wifiSyncDialog;

    /**
     * Loaded and saved together with the other preferences in loadPrefs and savePrefs.
     */
    private boolean strackPrompt;

    /**
     * Whether a shared track saved with no network, or saved off Wi-Fi on a Wi-Fi-only trip,
     * triggers a tip dialog; the tip's checkbox turns its flag off and savePrefs persists it on
     * destroy outside edit mode.
     */
    private boolean shareNoNetworkPrompt;
    private boolean shareNoWifiPrompt;
    private android.app.AlertDialog promptDialog;
    /**
     * Cleared by the first ACTION_SYNC_END, which also takes a fresh syncCount from the trip
     * center.
     */
    private boolean firstSync = true;
    /**
     * Mirrors the sync service: read from SyncService.isSyncing at start, then set by the sync
     * broadcasts, the sync button and the sync dialog; upload-start broadcasts are ignored while
     * it is false.
     */
    private boolean syncing;
    /**
     * Starts true; set to false once the adapter is attached in edit mode, and onResume refreshes
     * an edited trip only after that so the list is never refreshed before it has an adapter.
     */
    private boolean listLoaded = true;
    /**
     * Set to the chosen cover after ChoseCoverActivity returns; initHeaderViews loads the trip's
     * cover file when it is non-null.
     */
    private String coverPath;
    /**
     * Read from the launch intent; throughout this class it selects between the edited synced trip
     * (the secondary trip) and the ongoing local trip.
     */
    private boolean isEditTrip;
    /**
     * Number of tracks to upload, taken from the trip center; uploadedCount rises on each
     * successful ACTION_UPLOAD_END, and both return to 0 at sync end once they are equal.
     */
    private int syncCount;
    private int uploadedCount = 0;
    /**
     * Server id of the edited trip from the trip_id extra; compared with the ongoing trip's server
     * id to tell whether both are the same trip.
     */
    private long tripId;
    /**
     * Privacy value from the waypoint reply or the settings result, passed on to the settings and
     * waypoint screens.
     */
    private int tripPrivacy = 0;
    /**
     * Read from the preference named poi_id followed by the trip id in markDayHeaders.
     */
    private long poiId;
    /**
     * Local id of the track the waypoint screen returned; markDayHeaders turns it into
     * selectedPosition and refreshTrackList resets it to -1 afterwards.
     */
    private long trackId;
    private NetUser user;
    private String avatarUrl;
    private String tripCoverUrl;
    private Time now;
    private SharedPreferences prefs;
    /**
     * List position of trackId, counting the header as position 0, or -1 when that track is not in
     * the list.
     */
    private int selectedPosition = -1;
    /**
     * Set by nameWatcher on any text change and cleared by saveTripName; a finger lifted on the
     * list or a map tap saves the name while it is set.
     */
    private boolean nameEdited = false;

    /**
     * Gallery selection from the poi_images extra; importPhotoPois consumes it, and it is cleared
     * after the import or when the trip setup it needs fails or is cancelled.
     */
    private ArrayList<PhotoPoi> photoPois;
    /**
     * From editTrip_form_browse; together with sharedWayPoints it decides whether edit mode builds
     * tracks locally before the list is shown.
     */
    private boolean editFromBrowse;

    private Animation syncAnimation;
    private Animation rotateAnimation;
    private android.app.AlertDialog galleryDialog;
    private TextView galleryCountText;

    /**
     * Media passed in with the image extra; onCreate forwards it straight to the waypoint screen
     * without waiting for a button press.
     */
    private Image incomingImage;
    private LinearInterpolator interpolator;

    /**
     * Target of the camera video capture, kept so the request-300 result can forward the same file
     * and URI.
     */
    private Uri videoUri;
    private String videoFilePath;
    private UploadVideoManger uploadVideoManager;

    /**
     * Photos offered on the cover screen in edit mode, taken from BigDataHolderStrongReference
     * when exchange_data is set and from the data extra otherwise.
     */
    private ArrayList<ChosePhotoActivity.PhotoInfo> chosenPhotos;
    /**
     * Cover path returned by ChoseCoverActivity; onResume shows it in edit mode and
     * finishWithResult returns it to the caller when it differs from the trip's cover.
     */
    private String newCoverPath;
    private String selectedCover;
    /**
     * The single current-position marker; updateLocation removes the old one before adding the
     * next.
     */
    private Marker locationMarker;

    /**
     * Action names shared with the sync service: registerReceivers listens for all of them except
     * ACTION_STOP, which this screen sends to halt a sync, and ACTION_SYNC, which starts one.
     */
    private static final String ACTION_STOP = "action_stop";
    private static final String ACTION_SYNC = "action_sync";
    private static final String ACTION_SYNC_START = "action_sync_start";
    private static final String ACTION_UPLOAD_END = "action_upload_end";
    private static final String ACTION_UPLOAD_START = "action_upload_start";
    private static final String ACTION_SYNC_END = "action_sync_end";
    private static final String ACTION_TRIP_END = "action_trip_end";
    private static final String ACTION_SYNC_CANCEL = "action_sync_cancel";
    private static final String ACTION_UPLOAD_PROGRESS = "action_upload_progress";

    /**
     * Suffix for copied photos and thumbnails, whose file names are a millisecond timestamp
     * followed by this suffix.
     */
    private String imageSuffix = ".jpg";

    /**
     * Main-thread handler used to post list updates from the gallery import outside edit mode.
     */
    Handler handler = new Handler();

    /**
     * True while a gallery import runs; it blocks a second import and the list refresh in
     * onResume.
     */
    private boolean galleryRunning = false;
    /**
     * Total images across all photoPois entries; the gallery dialog shows progress against it, for
     * example 3/5, and the import messages compare their one-based position with it to detect the
     * last item.
     */
    private int photoCount;

    /**
     * Intent for SyncService, rebuilt by refreshTrackList and by the last video of an edit-mode
     * import.
     */
    private Intent syncIntent;


    /**
     * Opens a tapped thumbnail: getView stores either a photo path (String) or a VideoInfo under
     * tagFirstId, and a server-photo flag under tagFourthId.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag(adapter.tagFirstId) != null) {
                Object tagObj = v.getTag(adapter.tagFirstId);
                if( tagObj instanceof String ){
                    String path = (String) v.getTag(adapter.tagFirstId);
                    Boolean isNetPhoto = (Boolean) v.getTag(adapter.tagFourthId);
                    if (!TextUtils.isEmpty(path)) {
                        // Server photos (sourceType 3) are opened by URL, local ones by file path.
                        if (isNetPhoto) {
                            Utility.openPhoto(activity, path);
                        } else {
                            Utility.openPhotoLocal(activity, path, true);
                        }
                    }
                }else{
                    VideoInfo videoInfo = (VideoInfo)tagObj;
                    // loadTracksTask leaves videoId empty when the server reports zero duration,
                    // so an empty url here shows the transcoding notice instead of starting
                    // playback.
                    videoInfo.url = videoInfo.videoId;
                    if(TextUtils.isEmpty(videoInfo.url)){
                        ToastUtils.showToast(getApplicationContext(), R.string.transcoding);
                    }else{
                        VideoActivity.launch(AMapTripEditActivity.this, videoInfo);
                    }
                }

            }
        }
    };

    /**
     * Runs on the main thread; arg1 names the event: -2 and -1 network failures, 20 end trip, 12
     * delete trip, 11 delete of a trip never uploaded, 21 trip update, 41 photo never ready, and
     * 1000 or more a gallery upload where arg1 - 1000 is the zero-based index.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @TargetApi(11)
        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == -2) {
                progressLayout.setVisibility(View.GONE);
                Utility.showToast(activity, R.string.toast_error_network);
                // In edit mode netListener keeps the request code in arg2, so arg2 - 1000 + 1 is
                // the one-based gallery count; for example request 1004 with photoCount 5 gives 5,
                // the last photo, which closes the dialog and refreshes the list.
                if (msg.arg2 - 1000 + 1 == photoCount && galleryDialog != null && galleryDialog.isShowing()) {
                    galleryDialog.dismiss();
                    refreshTrackList();
                }
            } else if (msg.arg1 == -1) {
                // -1 is the network failure outside edit mode, which only closes the progress
                // dialog and shows a toast.
                dismissProgress();
                Utility.showToast(activity, R.string.toast_error_network);
            } else if (msg.arg1 == 20) {
                dismissProgress();
                // arg2 is 1 for a 200 reply, in which case obj is the parsed NetTrip.
                if (msg.arg2 == 1) {
                    Utility.showToast(getApplicationContext(), R.string.toast_endtrip_succeed);
                    Intent intent = new Intent();
                    // Tells other screens that the ongoing trip changed before this one closes.
                    intent.setAction("action_ongoing");
                    sendBroadcast(intent);
                    NetTrip netTrip = (NetTrip) msg.obj;
                    // The share screen opens only when the ended trip has at least one waypoint.
                    if (netTrip.wayPoint > 0) {
                        Intent shareIntent = new Intent();
                        shareIntent.setClass(activity, ShareEndTripActivity.class);
                        shareIntent.putExtra("id", netTrip.id);
                        shareIntent.putExtra("name", netTrip.name);
                        shareIntent.putExtra("citys", Utility.joinWithBullet(netTrip.cities));
                        // The date line is the start date in dot form, a space, the day count and
                        // the day label.
                        shareIntent.putExtra("date", Utility.formatDateDots(netTrip.dateAdded) + " " + netTrip.dayCount + getString(R.string.day));
                        shareIntent.putExtra("cover", netTrip.coverImage);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(shareIntent);
                    }
                    clearTripNamePref();
                    activity.finish();
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    // On success netListener has already stopped the local trip when it was this
                    // trip, so no current trip left means the track files can be deleted.
                    if (tripCenter.getCurrentTrip() == null) {
                        clearCacheAsync();
                    }
                } else {
                    // Failure rolls back the ended flag that showEndTripDialog set and shows the
                    // tab bar and shadow again.
                    currentTrip.ended = false;
                    tripCenter.updateTrip(currentTrip);
                    tabBar.setVisibility(View.VISIBLE);
                    bottomShadow.setVisibility(View.VISIBLE);
                    Utility.showToast(getApplicationContext(), R.string.toast_endtrip_failed);
                }
            } else if (msg.arg1 == 12) {
                dismissProgress();
                if (msg.arg2 == 1) {

                    Utility.showToast(getApplicationContext(), R.string.toast_del_trip_succeed);

                    Intent intent = new Intent();
                    intent.putExtra("finish_flag", true);
                    setResult(RESULT_OK, intent);
                    activity.finish();
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    // In edit mode the local recording is stopped only when the ongoing trip's
                    // server id equals the deleted tripId; outside edit mode the deleted trip is
                    // the ongoing one.
                    if (isEditTrip) {
                        if (tripCenter.getCurrentTrip() != null) {
                            long netId = new NetIdDBManager(getApplicationContext()).getNetId(tripCenter.getCurrentTrip().id, 0);
                            if (tripId == netId) {
                                tripCenter.stopTrip();
                                clearTripNamePref();
                                clearCacheAsync();
                            }
                        }
                    } else {
                        tripCenter.stopTrip();
                        clearTripNamePref();
                        clearCacheAsync();
                    }
                } else {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_failed);
                }
            } else if (msg.arg1 == 11) {
                Utility.showToast(activity, msg.arg2);
                dismissProgress();
                activity.finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                clearTripNamePref();
            } else if (msg.arg1 == 21) {
                dismissProgress();
            } else if (msg.arg1 >= 1000) {
                // One-based count of the gallery item; request 1002 gives 3, shown as
                // 3/photoCount.
                int position = msg.arg1 - 1000 + 1;
                if (msg.arg2 == 1) {
                    galleryCountText.setText(position + "/" + photoCount);
                    // A successful upload appends the returned track to the list and scrolls to
                    // the end.
                    if (msg.obj != null && msg.obj instanceof Track) {
                        Track track = ((Track) msg.obj);
                        adapter.items.add(track);
                        adapter.notifyDataSetChanged();
                        trackList.setSelection(adapter.getCount());
                    }
                } else {
                    // On failure obj holds the server prompt text parsed in netListener.
                    Utility.showToastText(getApplicationContext(), (String) msg.obj);
                }
                // After the last item the dialog closes and the list is reloaded from the trip
                // center.
                if (position == photoCount) {
                    if (galleryDialog != null && galleryDialog.isShowing()) {
                        galleryDialog.dismiss();
                    }
                    refreshTrackList();
                }
            } else if (msg.arg1 == 41) {
                Utility.showToast(activity, R.string.toast_photo_ready_failure);
                // 41 comes from uploadWhenReady with the zero-based position in arg2, hence the +
                // 1 before comparing with photoCount.
                if (msg.arg2 + 1 == photoCount && galleryDialog != null && galleryDialog.isShowing()) {
                    galleryDialog.dismiss();
                    refreshTrackList();
                }
            }
        }

    };

    /**
     * Location changes move the marker; track_updata redraws the polyline and markers, and
     * recentres only while the screen is resumed.
     */
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("action_location_change".equals(action)) {
                    Logger.e("Trip activity refresh location");
                    updateLocation();
                } else if ("track_updata".equals(action)) {
                    reloadMapTracks();
                    if (active){
                        updateLocation();
                    }
                }
            }
        }
    };

    /**
     * Follows the sync service; row views are found with findViewWithTag using the tags getView
     * sets, so a row not on screen is not found and only its model is updated where the code does
     * so.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_SYNC_START.equals(action)) {
                    // Restarts the header progress bar so a new sync begins from a stopped state.
                    syncing = true;
                    syncProgressBar.stopLoading();
                    rotateAnimation = AnimationUtils.loadAnimation(activity,R.anim.rotate);
                    rotateAnimation.setInterpolator(interpolator);
                    syncProgressBar.startLoading();
                }else if ( ACTION_UPLOAD_START.equals(action) &&  syncing) {

                    int type = intent.getIntExtra("type", 1);
                    final int id = intent.getIntExtra("id", -1);
                    final long netId = intent.getLongExtra("net_id", -1);
                    final int editId = intent.getIntExtra("edit_id", -1);
                    syncAnimation = AnimationUtils.loadAnimation(activity,R.anim.rotate);
                    syncAnimation.setInterpolator(interpolator);

                    if (type == 1) {
                        // photo
                        if (syncing){
                            if (isEditTrip) {
                                if(netId > 0){
                                    // Scroll to the row first so its view can exist for
                                    // findViewWithTag; the indexOf results already include the
                                    // header offset.
                                    trackList.setSelection(indexOfNetTrackId(netId));
                                    ImageView syncImage = (ImageView) trackList.findViewWithTag(adapter
                                            .syncTagPrefix + String.valueOf(netId));
                                    if (syncImage != null) {
                                        syncImage.clearAnimation();
                                        syncImage.setVisibility(View.VISIBLE);
                                        syncImage.setImageResource(R.drawable.img_sync_ing);
                                        syncImage.startAnimation(syncAnimation);
                                    }
                                }else{
                                    trackList.setSelection(indexOfEditId(editId));
                                    ImageView syncImage = (ImageView) trackList.findViewWithTag(adapter
                                            .syncTagPrefix + String.valueOf(editId));
                                    if (syncImage != null) {
                                        syncImage.clearAnimation();
                                        syncImage.setVisibility(View.VISIBLE);
                                        syncImage.setImageResource(R.drawable.img_sync_ing);
                                        syncImage.startAnimation(syncAnimation);
                                    }
                                }
                            } else {
                                trackList.setSelection(indexOfTrackId(id));
                                ImageView syncImage = (ImageView) trackList.findViewWithTag(adapter
                                        .syncTagPrefix + id);
                                if (syncImage != null) {
                                    syncImage.clearAnimation();
                                    syncImage.setVisibility(View.VISIBLE);
                                    syncImage.setImageResource(R.drawable.img_sync_ing);
                                    syncImage.startAnimation(syncAnimation);
                                }
                            }
                        }
                    }
                } else if (ACTION_UPLOAD_END.equals(action)) {
                    // type 0 is a trip-level result, type 1 a single track; value may carry a
                    // message for the user.
                    int type = intent.getIntExtra("type", 1);
                    int id = intent.getIntExtra("id", -1);
                    long netId = intent.getLongExtra("net_id", -1);
                    int editId = intent.getIntExtra("edit_id", -1);
                    boolean result = intent.getBooleanExtra("result", false);
                    String value = intent.getStringExtra("value");

                    if (type == 0) {
                        // A failed trip upload with a message stops the sync by broadcasting
                        // ACTION_STOP.
                        if (!TextUtils.isEmpty(value) && !result) {
                            Utility.showToastText(activity, value);
                            syncProgressBar.stopLoading();
                            Intent stopIntent = new Intent();
                            stopIntent.setAction(ACTION_STOP);
                            sendBroadcast(stopIntent);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (type == 1) {
                        // Position is one-based with 0 for not found, so position - 1 indexes
                        // adapter.items and position > 0 guards against a missing track.
                        int position;
                        if (isEditTrip) {
                            if (netId > 0) {
                                position = indexOfNetTrackId(netId);
                            } else {
                                position = indexOfEditId(editId);
                            }
                        } else {
                            position = indexOfTrackId(id);
                        }
                        Logger.e("position_id:" + position);
                        if (result) {
                            trackList.setSelection(position);
                            if (position > 0 && position - 1 < adapter.items.size()) {
                                // Marking the model lets getView draw the finished icon when the
                                // row is bound again; a video also gets status 4 and progress 100.
                                adapter.items.get(position - 1).needUpload = false;
                                Track updateTrack = adapter.items.get(position - 1);
                                if (updateTrack.isVideo) {
                                    updateTrack.mVideoInfo.videoNeedUpload = false;
                                    updateTrack.mVideoInfo.uploadStatus = 4;
                                    updateTrack.mVideoInfo.videoProgress = 100;
                                }

                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (position > 0 && position - 1 < adapter.items.size()) {
                                Track copyTrack = adapter.items.get(position - 1);
                                // A failed video goes back to needing upload with status 3 and
                                // progress 99, which getView draws as the error icon with a
                                // visible bar.
                                if (copyTrack.isVideo) {
                                    copyTrack.needUpload = true;
                                    copyTrack.mVideoInfo.videoNeedUpload = false;
                                    copyTrack.mVideoInfo.uploadStatus = 3;
                                    copyTrack.mVideoInfo.videoProgress = 99;
                                    if (value != null && !value.isEmpty()) {
                                        Utility.showToastText(activity, value);
                                        syncProgressBar.stopLoading();
                                    }
                                } else {
                                    if (value != null && !value.isEmpty()) {
                                        Utility.showToastText(activity, value);
                                        syncProgressBar.stopLoading();
                                    }
                                    trackList.setSelection(position);
                                }

                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Counts successes of either type toward syncCount.
                    if (result) {
                        uploadedCount++;
                    }

                } else if (ACTION_SYNC_END.equals(action)) {
                    syncing = false;
                    syncProgressBar.stopLoading();
                    // The counters reset only when every counted track went up; otherwise they
                    // carry over into the next sync.
                    if (uploadedCount == syncCount) {
                        uploadedCount = 0;
                        syncCount = 0;
                    }
                    // The first sync end seen here takes a fresh snapshot of the remaining track
                    // count.
                    if (firstSync) {
                        firstSync = false;
                        syncCount = tripCenter.getTrackCount();
                    }
                } else if (ACTION_TRIP_END.equals(action)) {
                    NetTrip netTrip = intent.getParcelableExtra("netTrip");
                    boolean result = intent.getBooleanExtra("result", false);
                    // A broadcast trip end is handled exactly like the direct endTrip reply: code
                    // 20 with the NetTrip in obj and arg2 1 on success.
                    Message msg = new Message();
                    msg.arg1 = 20;
                    msg.obj = netTrip;
                    msg.arg2 = result ? 1 : 0;
                    messageHandler.sendMessage(msg);
                } else if (ACTION_SYNC_CANCEL.equals(action)) {
                    // A cancel only redraws rows and stops the indicator; the counters are kept.
                    adapter.notifyDataSetChanged();
                    syncing = false;
                    syncProgressBar.stopLoading();
                } else if (ACTION_UPLOAD_PROGRESS.equals(action)) {
                    int id = intent.getIntExtra("id", -1);
                    long netId = intent.getLongExtra("net_id", -1);
                    int editId = intent.getIntExtra("edit_id", -1);
                    // Progress is written to the model so a later bind keeps it, and to the
                    // visible bar found by the pb tag plus the row key.
                    int progress = intent.getIntExtra("value", 0);
                    Logger.e("onChangeProgress" + progress);
                    if (isEditTrip) {
                        if (netId > 0) {
                            int position = indexOfNetTrackId(netId);
                            if (!adapter.items.isEmpty() && position > 0 && position - 1 < adapter.items.size()) {
                                final Track progressTrack = adapter.items.get(position - 1);
                                if (progressTrack.isVideo) {
                                    progressTrack.mVideoInfo.videoProgress = progress;
                                }
                            }
                            ProgressBar uploadProgress = (ProgressBar) trackList.findViewWithTag("pb"
                                    + netId);
                            if (uploadProgress != null) {
                                uploadProgress.setProgress(progress);
                                uploadProgress.setVisibility(View.VISIBLE);
                            }

                        } else {
                            int position = indexOfEditId(editId);
                            if (!adapter.items.isEmpty() && position > 0 && position - 1 < adapter.items.size()) {
                                final Track progressTrack = adapter.items.get(position - 1);
                                if (progressTrack.isVideo) {
                                    progressTrack.mVideoInfo.videoProgress = progress;
                                }
                            }
                            ProgressBar uploadProgress = (ProgressBar) trackList.findViewWithTag("pb"
                                    + editId);
                            if (uploadProgress != null) {
                                uploadProgress.setProgress(progress);
                                uploadProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        int position = indexOfTrackId(id);
                        if (position > 0 && !adapter.items.isEmpty() && position - 1 < adapter.items.size()) {
                            final Track progressTrack = adapter.items.get(position - 1);
                            if (progressTrack.isVideo) {
                                progressTrack.mVideoInfo.videoProgress = progress;
                            }
                        }
                        ProgressBar uploadProgress = (ProgressBar) trackList.findViewWithTag("pb"
                                + id);
                        if (uploadProgress != null) {
                            uploadProgress.setProgress(progress);
                            uploadProgress.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Registers the video receiver and reads the intent before initCenters, which needs
     * currentTrip from it; the header is inflated before findViews because initHeaderViews and the
     * map both live inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_trip_edit_activity);
        activity = this;
        uploadVideoManager = UploadVideoManger.getInstance(this);
        localBroadcastManager  = LocalBroadcastManager.getInstance(this);
        registerVideoReceiver();
        readIntent();
        initCenters();
        headView = LayoutInflater.from(this).inflate(R.layout.amap_trip_edit_head_listview, null);
        mapView = (MapView) headView.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded; onPause, onResume and onDestroy forward the
        // others.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapClickListener(this);
        MapsInitializer.loadWorldGridMap(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // The header map is a fixed preview with no gestures; taps go to onMapClick, which opens
        // the full map screen.
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.getUiSettings().setScrollGesturesEnabled(false);

        findViews();
        setClickListeners();

    }

    /**
     * The trip from current_trip only supplies tripCoverUrl; findViews then replaces currentTrip
     * with the trip from the trip center.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            isEditTrip = intent.getBooleanExtra("isEditTrip", false);
            photoPois = intent.getParcelableArrayListExtra("poi_images");
            incomingImage = intent.getParcelableExtra("image");
            editFromBrowse = intent.getBooleanExtra("editTrip_form_browse", false);
            currentTrip = intent.getParcelableExtra("current_trip");
            boolean isFromBigData = intent.getBooleanExtra("exchange_data",false);
            // Large photo lists come through BigDataHolderStrongReference under the exchange_data
            // key instead of inside the intent.
            if(isFromBigData){
                chosenPhotos = (ArrayList<ChosePhotoActivity.PhotoInfo>) BigDataHolderStrongReference.getInstance().get("exchange_data");
            }else{
                chosenPhotos = intent.getParcelableArrayListExtra("data");
            }
            tripId = intent.getLongExtra("trip_id", 0);
        }

    }

    /**
     * Captures avatarUrl and tripCoverUrl before initHeaderViews loads them into the header.
     */
    private void initCenters() {
        userCenter = UserCenter.getInstance(this);
        netIdDbManager = new NetIdDBManager(this);
        user = userCenter.getNetUser();
        if (user != null) {
            avatarUrl = user.avatarNorm;
        }
        if (currentTrip != null){
            tripCoverUrl = currentTrip.cover;
        }
        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        locationCenter = LocationCenter.getInstance(getApplicationContext());
    }

    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        trackList = (PinnedSectionListView) findViewById(R.id.lvTracks);
        settingsButton = (ImageButton) findViewById(R.id.btnSettings);
        textButton = (LinearLayout) findViewById(R.id.btn_Text);
        photoButton = (LinearLayout) findViewById(R.id.btn_Photo);
        videoButton = (LinearLayout) findViewById(R.id.btn_video);
        tabBar = (LinearLayout) findViewById(R.id.llTabbar);
        bottomShadow = (ImageView) findViewById(R.id.ivBottomBarShadow);
        photoAlbumButton = (LinearLayout) findViewById(R.id.btn_Photo_Album);
        syncProgressBar = (ControllableProgressBar) findViewById(R.id.cpb_Sync);
        progressLayout = (LinearLayout) findViewById(R.id.llProgressDialog);
        photoAlertLayout = (RelativeLayout) findViewById(R.id.rlPhotoAlert);
        photoAlertImage = (ImageView) findViewById(R.id.ivPhotoAlert);
        backShadeImage = (ImageView) findViewById(R.id.ivBackShade);
        tripEndGuideLayout = (RelativeLayout) findViewById(R.id.rlTripEndGuide);
        tripEndGuideImage = (ImageView) findViewById(R.id.ivTripEndGuide);

        actionBarLayout = (RelativeLayout) findViewById(R.id.rlActionbar);
        // The action bar starts fully transparent over the header; the list view receives it as
        // its title view.
        actionBarLayout.getBackground().setAlpha(0);
        trackList.setTitleView(actionBarLayout);
        progressDialog = new ProgressDialog(this);
        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_blue_cycle);
        prefs = getSharedPreferences("application", Context.MODE_PRIVATE);

        initHeaderViews();
        now = new Time();
        now.setToNow();

        adapter = new TripEditBrowseTripAdpter();
        // The header goes in before any setAdapter call, and because it takes list position 0
        // every track sits one position later; the indexOf lookups add one and the item click
        // subtracts one for it.
        trackList.addHeaderView(headView);

        // The photo alert appears once, outside edit mode, when frist_edit_trip is true, and the
        // flag is cleared at once.
        if (prefs.getBoolean("frist_edit_trip", false) && !isEditTrip) {
            photoAlertLayout.setVisibility(View.VISIBLE);
            prefs.edit().putBoolean("frist_edit_trip", false).commit();
        }

        tripEndGuideShown = prefs.getBoolean("trip_end_guide", true);
        // Edit mode hides the location overlay, shadow and sync bar, and works on the trip
        // center's secondary trip.
        if (isEditTrip) {
            positioningLayout.setVisibility(View.GONE);
            bottomShadow.setVisibility(View.GONE);
            syncProgressBar.setVisibility(View.GONE);
            currentTrip = tripCenter.getSecondaryTrip();
            if (currentTrip != null) {
                // When the browse screen handed over waypoints, loadTracksTask imports them and
                // attaches the adapter itself; otherwise the adapter is attached now and
                // listLoaded is cleared so onResume refreshes.
                if (sharedWayPoints != null && editFromBrowse) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // loadTracksTask is a single AsyncTask instance, and an AsyncTask may execute
                    // once; findViews runs once per activity.
                    loadTracksTask.execute();
                } else {
                    progressLayout.setVisibility(View.GONE);
                    trackList.setAdapter(adapter);
                    listLoaded = false;
                }
                // Request 999 fetches the waypoints so netListener can copy server track ids onto
                // local tracks and read the privacy.
                new NetTripManager(this).getWaypoints(currentTrip.netId, 999, netListener);
            }
        } else {
            currentTrip = tripCenter.getCurrentTrip();
            trackList.setAdapter(adapter);
            progressLayout.setVisibility(View.GONE);

            // loadPrefs just below reads trackMode again from the mode preference.
            trackMode = StrackService.getCurrentMode();
            syncing = SyncService.isSyncing();
            loadPrefs();
            syncAnimation = AnimationUtils.loadAnimation(activity,R.anim.rotate);
            interpolator  = new LinearInterpolator();
            syncAnimation.setInterpolator(interpolator);
            // Resumes the indicator when a sync was already running before this screen opened.
            if (syncing) {
                syncProgressBar.startLoading();
            }

            NetTripManager manager = new NetTripManager(this);
            if (currentTrip != null) {
                // The server id comes from the local-to-server id table, with type 0 for trips.
                manager.getWaypoints(netIdDbManager.getNetId(currentTrip.id, 0), 999, netListener);
            }
        }

        registerReceivers();
        // Shared media skip the buttons: the waypoint screen opens at once with mode 1 and source
        // 1, and its result comes back as request 20 like the other waypoint entries.
        if (incomingImage != null) {
            Intent intent = ILocationCenter.buildLocationIntent(locationCenter.getLocation());
            intent.putExtra("trip_name", VdsAgent.trackEditTextSilent(tripNameEdit).toString());
            intent.setClass(activity, AMapTripAddWayPointActivity.class);
            intent.putExtra("isEditTrip", isEditTrip);
            intent.putExtra("mode", 1);
            intent.putExtra("source", 1);

            // Videos also carry their thumbnail and file path.
            if (!incomingImage.isImage()) {
                intent.putExtra("key_video_thum", incomingImage.getVideoThum());
                intent.putExtra("key_video_path", incomingImage.getVideoPath());
                intent.putExtra("is_video", true);
            }
            intent.putExtra("uri", incomingImage.uri);
            startActivityForResult(intent, 20);
        }
    }

    /**
     * Returns false for an empty path or a file not yet on disk, so callers can wait for the photo
     * service; otherwise the file is decoded at screen size.
     */
    private boolean loadCoverFromFile(String filePath, SimpleDraweeView targetView) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return false;
        }
        FrescoManager.loadFile(filePath).resize(DisplayUtils.getScreenWidth(getApplicationContext()), DisplayUtils.getScreenHeight(getApplicationContext()))
                .into(targetView);

        return true;
    }

    private void loadDefaultCover(SimpleDraweeView targetView) {
        // Draws the bundled default cover into targetView; the null check is on coverView, which
        // every caller passes in as targetView.
        if (coverView != null) {
            FrescoManager.loadResource(R.drawable.tripedit_defalut_cover)
                    .resize(DisplayUtils.getScreenWidth(getApplicationContext()), DisplayUtils.getScreenHeight(getApplicationContext()))
                    .into(targetView);
        }
    }

    /**
     * Loads a remote or newly chosen cover at screen size; onResume also uses it for the edit-mode
     * cover picked on ChoseCoverActivity.
     */
    private void loadCoverFromUrl(String coverUrl, SimpleDraweeView targetView) {
        FrescoManager.loadUrl(coverUrl).resize(DisplayUtils.getScreenWidth(getApplication()), DisplayUtils.getScreenHeight(getApplicationContext()))
                .into(targetView);
    }

    /**
     * Shows the end-of-trip guide once, when the list has tracks.
     */
    private void showTripEndGuide() {
        SharedPreferences prefs = getSharedPreferences("application", Context.MODE_PRIVATE);
        // Reads the preference afresh on each call, so the guide appears at most once across
        // launches as long as the list has rows at that moment.
        if (prefs.getBoolean("trip_end_guide", true) && adapter.getCount() > 0) {
            tripEndGuideLayout.setVisibility(View.VISIBLE);
            // Clearing the field as well keeps refreshTrackList from calling this again during the
            // same screen.
            tripEndGuideShown = false;
            prefs.edit().putBoolean("trip_end_guide", false).commit();
        } else {
            tripEndGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called on every onResume; the galleryRunning check keeps a running import from starting
     * twice.
     */
    public void importPhotoPois() {
        if (photoPois == null || galleryRunning)
            return;
        if (currentTrip != null) {
            galleryRunning = true;
            int size = photoPois.size();
            for (int i = 0; i < size; i++) {
                PhotoPoi photoPoi = photoPois.get(i);
                if (photoPoi.images != null && photoPoi.images.size() > 0) {
                    // photoCount adds up the images of all entries; it is the denominator shown in
                    // the dialog and the count that marks the last item.
                    photoCount += photoPoi.images.size();
                }
            }
            // start import
            new GalleryAsyncTask().execute(photoPois);
        } else {
            // no trip yet: ask for trip settings first
            Intent intent = new Intent(activity, TripSettingDialogActivity.class);
            // Without a trip the settings dialog must create one first; request 4 clears photoPois
            // on failure or cancel, otherwise the next onResume calls this again and the import
            // starts.
            intent.putExtra("current_trip", buildCurrentTrip());
            activity.startActivityForResult(intent, 4);
        }
    }

    /**
     * Binds the header views and picks the first cover: the trip's URL in edit mode, otherwise the
     * default when no trip exists, or the trip's own file.
     */
    private void initHeaderViews() {
        tripNameEditLayout = (RelativeLayout) headView.findViewById(R.id.rlTripNameEdit);
        positioningLayout = (RelativeLayout) headView.findViewById(R.id.rlPositioning);
        positioningLayout.setVisibility(View.VISIBLE);
        tripNameEdit = (EditText) headView.findViewById(R.id.etTripName);
        tripNameText = (TextView) headView.findViewById(R.id.tvTripName);
        avatarView = (SimpleDraweeView) headView.findViewById(R.id.ivAvatar);
        dateText = (TextView) headView.findViewById(R.id.tvDate);
        coverView = (SimpleDraweeView) headView.findViewById(R.id.ivCover);
        replaceCoverButton = (ImageButton) headView.findViewById(R.id.ibReplaceCover);
        trackStateImage = (ImageView) headView.findViewById(R.id.ivTrackState);
        trackList.setHeadView(headView);

        if (avatarUrl != null) {
            FrescoManager.loadUrl(avatarUrl).into(avatarView);
        }

        if (isEditTrip) {
            if (!TextUtils.isEmpty(tripCoverUrl)) {
                loadCoverFromUrl(tripCoverUrl, coverView);
            }

        } else {
            currentTrip = tripCenter.getCurrentTrip();
            if (currentTrip == null) {
                loadDefaultCover(coverView);
            } else {
                // coverPath is only set by a cover chosen on ChoseCoverActivity.
                if (coverPath != null) {
                    loadCoverFromFile(currentTrip.cover, coverView);
                } else {
                    // The view is tagged with the expected path; if the file is not written yet
                    // the default stays until a makePhotoEnd broadcast supplies the photo.
                    if (!"".equals(currentTrip.cover)) {
                        coverView.setTag(currentTrip.cover);
                        boolean hasImage = loadCoverFromFile(currentTrip.cover, coverView);
                        if (!hasImage) {
                            IntentFilter intentFilter = new IntentFilter("makePhotoEnd");
                            photoReadyReceiver = new PhotoReadyReceiver();
                            registerReceiver(photoReadyReceiver, intentFilter);
                            loadDefaultCover(coverView);
                        }
                    }
                }
            }
        }


        // A name typed before any trip exists is kept in the trip_name preference.
        String name = prefs.getString("trip_name", "");
        if (TextUtils.isEmpty(name)) {
            tripNameEdit.setText("");
            tripNameText.setText("");
            tripNameText.setHint(R.string.trip_name);
        } else {
            tripNameEdit.setText(name);
            tripNameText.setText(name);
        }
    }

    /**
     * Location is paused and active cleared so later updates stop moving the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        locationCenter.stopLocating();
        active = false;
        // The photo receiver is dropped here; onResume registers a new one if the cover is still
        // missing.
        if (photoReadyReceiver != null) {
            unregisterReceiver(photoReadyReceiver);
            photoReadyReceiver = null;
        }
        // An empty name clears the preference and trackMode; a typed name is kept in the
        // preference only while no trip exists, since an existing trip stores its own name.
        String name = VdsAgent.trackEditTextSilent(tripNameEdit).toString().trim();
        if( TextUtils.isEmpty(name) ){
            tripNameText.setText("");
            tripNameText.setHint(R.string.trip_name);
            clearTripNamePref();
        }else{
            if(currentTrip == null){
                saveTripNamePref(name);
            }
        }
    }

    /**
     * Refreshes the list outside edit mode, or in edit mode once the adapter is attached, unless a
     * gallery import is running; then shows the guide and starts any pending import.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        locationCenter.startLocating();
        if (!isEditTrip) {
            positioningLayout.setVisibility(View.VISIBLE);
        }
        if ((!isEditTrip || !listLoaded) && !galleryRunning) {
            refreshTrackList();
        }
        showTripEndGuide();
        active = true;
        importPhotoPois();

        if (isEditTrip) {
            // In edit mode a cover just picked wins over the cover stored on the secondary trip.
            if (!TextUtils.isEmpty(newCoverPath)) {
                loadCoverFromUrl(newCoverPath, coverView);
            } else {
                Trip secondaryTrip = tripCenter.getSecondaryTrip();
                if (secondaryTrip != null && !TextUtils.isEmpty(secondaryTrip.cover)) {
                    if (secondaryTrip != null && !TextUtils.isEmpty(secondaryTrip.cover)) {
                        loadCoverFromUrl(secondaryTrip.cover, coverView);
                    }
                }
            }

        } else {
            currentTrip = tripCenter.getCurrentTrip();
            if (currentTrip == null) {
                loadDefaultCover(coverView);
            } else {
                // trip cover may exist or not
                if ("".equals(currentTrip.cover)) {
                    currentTrip.cover = tripCenter.getTripPhoto();
                    tripCenter.updateTrip(currentTrip);
                    coverView.setTag(currentTrip.cover);
                    boolean hasImage = loadCoverFromFile(currentTrip.cover, coverView);
                    if (!hasImage) {
                        IntentFilter intentFilter = new IntentFilter("makePhotoEnd");
                        photoReadyReceiver = new PhotoReadyReceiver();
                        registerReceiver(photoReadyReceiver, intentFilter);
                        loadDefaultCover(coverView);
                    }
                }
            }
        }
        coverView.setVisibility(View.VISIBLE);
        try {
            // Choosing a cover needs a choice, so the button shows only with more than one pending
            // track; an error from the lookup is only logged.
            if (tripCenter.getPendingTracks().size() > 1) {
                replaceCoverButton.setVisibility(View.VISIBLE);
            } else {
                replaceCoverButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Without a location the positioning overlay stays; with one, the GPS position is converted
     * for AMap and the single location marker replaced.
     */
    private void updateLocation() {
        Location location = locationCenter.getLocation();
        if(location!= null){
            Logger.e("mLocation = "+ location);
            positioningLayout.setVisibility(View.GONE);
            CoordinateConverter converter  = new CoordinateConverter();
            earthLatLng = new LatLng(location.getLatitude(),location.getLongitude());
            marsLatLng = converter.coord(new LatLng(location.getLatitude(),location.getLongitude())).from(CoordinateConverter.CoordType.GPS).convert();
            MarkerOptions markerOptions=new MarkerOptions();
            markerOptions.anchor(0.5f, 0.5f).position(marsLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_blue_cycle));
            if(locationMarker!= null){
                locationMarker.remove();
            }
            locationMarker = aMap.addMarker(markerOptions);
            // The camera follows at zoom 16 only while the screen is resumed.
            if (active) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marsLatLng, 16.0f));
            }
        }
    }

    /**
     * Both receivers are registered with the context for global broadcasts and unregistered in
     * onDestroy.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_location_change");
        filter.addAction("track_updata");
        registerReceiver(trackReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(ACTION_SYNC_START);
        filter.addAction(ACTION_UPLOAD_END);
        filter.addAction(ACTION_UPLOAD_START);
        filter.addAction(ACTION_SYNC_END);
        filter.addAction(ACTION_TRIP_END);
        filter.addAction(ACTION_SYNC_CANCEL);
        filter.addAction(ACTION_UPLOAD_PROGRESS);
        registerReceiver(syncReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Preferences are saved only outside edit mode.
        if (!isEditTrip) {
            savePrefs();
        }
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
        if (trackReceiver != null) {
            unregisterReceiver(trackReceiver);

        }
        localBroadcastManager.unregisterReceiver(videoStatusReceiver);
        dismissProgress();
    }

    /**
     * Callers set marsLatLng first; zoom 16 matches updateLocation.
     */
    private void moveCameraToCurrent() {
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(marsLatLng).zoom(16.0f)
                .build()));
    }

    /**
     * Reloads the trip, its tracks, the map and the header, then starts the matching upload
     * service; it returns at once while the activity is finishing or the map is gone.
     */
    private void refreshTrackList() {
        if (isFinishing() || mapView == null) {
            return;
        }

        if (isEditTrip) {
            currentTrip = tripCenter.getSecondaryTrip();
        } else {
            currentTrip = tripCenter.getCurrentTrip();
        }
        Logger.debug("debug", "currentTrip is null  = " + (currentTrip == null));

        syncIntent = new Intent();
        syncIntent.setClass(getApplicationContext(), SyncService.class);
        syncIntent.setAction(ACTION_SYNC);
        Logger.e("response trace10:");
        // syncCount here decides further down whether SyncService is started.
        syncCount = tripCenter.getTrackCount();

        // With no trip the list empties, any sync service stops, and the header falls back to the
        // saved name and today's date.
        if (currentTrip == null) {
            // trip null
            tracks = null;
            stopService(syncIntent);
            String name = prefs.getString("trip_name", "");
            tripNameText.setText(name);
            tripNameEdit.setText(name);
            if (name.isEmpty()) {
                tripNameText.setHint(R.string.trip_name);
            }
            adapter.items = new ArrayList<Track>();
            adapter.notifyDataSetChanged();
            replaceCoverButton.setVisibility(View.GONE);
            dateText.setText(Utility.formatDateDots(System.currentTimeMillis()));
        } else {// have trip
            // The guide is tried only while tripEndGuideShown is true and rows already exist from
            // an earlier refresh.
            if (adapter.getCount() > 0 && tripEndGuideShown) {
                showTripEndGuide();
            }

            if (currentTrip.ended) {
                bottomShadow.setVisibility(View.GONE);
            }
            tripNameText.setText(currentTrip.name);
            tripNameText.setHint("");
            tripNameEdit.setText(currentTrip.name);
            dateText.setText(Utility.formatDateDots(currentTrip.startTime));
            // Editing a synced trip that is not the ongoing one: local tracks plus the tracks with
            // photos stored under the trip's net id as source type, each appended when the list
            // does not already contain it by equals.
            if (isLocalSyncNeeded()) {
                tracks = tripCenter.getTracksByTripId(currentTrip.id);
                List<Track> nexusTracks = tripCenter.getTracksWithPhotoBySourceType(currentTrip.id, (int) currentTrip.netId);
                for (Track track:nexusTracks){
                    if (!tracks.contains(track)){
                        if(track.needUpload){
                            tracks.remove(track);
                        }
                        tracks.add(track);
                    }
                }
            } else {
                if (isEditTrip) {
                    currentTrip = tripCenter.getSecondaryTrip();
                } else {
                    currentTrip = tripCenter.getCurrentTrip();
                }
                // Otherwise the trip center's main tracks are shown.
                tracks = tripCenter.getMainTracks();
            }

            selectedPosition = -1;
            int trackCount = tracks.size();
            // markDayHeaders reads tracks.get(0), so it runs only on a non-empty list.
            if (trackCount > 0) {
                tracks = markDayHeaders(tracks);
            }
            if (isEditTrip) {
                currentTrip = tripCenter.getSecondaryTrip();
            } else {
                currentTrip = tripCenter.getCurrentTrip();
            }
            // The cover button is only turned on here; onResume and the no-trip branch turn it
            // off.
            if (tripCenter.getPendingTracks().size() > 1) {
                replaceCoverButton.setVisibility(View.VISIBLE);
            }

            // The map is redrawn from the trip center's full track list before the rows are bound.
            reloadMapTracks();

            adapter.items = tracks;
            adapter.notifyDataSetChanged();

            // Scrolls to the track the waypoint screen returned, and trackId is reset so the next
            // refresh does not jump there again.
            trackList.setSelection(selectedPosition);
            trackId = -1;
            // Tracks of a trip that is not the ongoing one go through UploadTrackService; the
            // ongoing trip's go through SyncService when any are counted.
            if (isLocalSyncNeeded()) {
                if (tripCenter.countTracksByTrip(currentTrip.id, currentTrip.netId) > 0) {
                    Intent intent = new Intent(this, UploadTrackService.class);
                    startService(intent);
                }
            } else {
                if (syncCount > 0) {
                    startService(syncIntent);
                }
            }
            // In edit mode the map centres on the selected track, or on the trip center's last
            // track when none is selected.
            if (trackCount > 0 && isEditTrip) {

                Track lastTrack;
                if (selectedPosition == -1) {
                    lastTrack = tripCenter.getLastTrack();
                } else {
                    // selectedPosition counts the header, so minus one is the index into tracks.
                    lastTrack = tracks.get(selectedPosition - 1);
                }

                // 2000.0 is the value set on tracks without coordinates, so such tracks leave the
                // camera where it is.
                if (lastTrack != null
                        && (lastTrack.marsLatitude != 2000.0 && lastTrack.marsLongitude != 2000.0)) {
                    marsLatLng = new LatLng(lastTrack.marsLatitude, lastTrack.marsLongitude);
                    earthLatLng = new LatLng(lastTrack.earthLatitude,lastTrack.earthLongitude);
                    moveCameraToCurrent();
                }
            }
        }

        Logger.debug("debug", "currentTrip is null  = " + (currentTrip == null));

        syncIntent = new Intent();
        syncIntent.setClass(getApplicationContext(), SyncService.class);
        syncIntent.setAction(ACTION_SYNC);
        Logger.e("response trace10:");
        // Reloading preferences brings trackMode in line with what savePrefs last stored.
        loadPrefs();
        // The tracking-state icon shows only for the ongoing trip.
        if (!isEditTrip) {
            trackStateImage.setVisibility(View.VISIBLE);
            if (trackMode == 0) {
                trackStateImage.setImageResource(R.drawable.track_open);
            } else if (trackMode == 2) {
                trackStateImage.setImageResource(R.drawable.track_riding);
            } else if (trackMode == 1) {
                trackStateImage.setImageResource(R.drawable.track_walk);
            }
        }
    }

    /**
     * aMap.clear removes every overlay, the location marker included, before the polyline and
     * markers are drawn again.
     */
    public void reloadMapTracks() {
        List<Track> trackList = tripCenter.getTracks();
        aMap.clear();
        AMapActivity.drawTrackPolyline(this,aMap, trackList);
        addTrackMarkers(trackList);
    }

    private void addTrackMarkers(List<Track> trackList) {
        for (int i = 0; i < trackList.size(); i++) {
            Track track = trackList.get(i);
            // The first track always gets the start icon; later tracks need notes or a photo, and
            // also a non-zero icon from AMapActivity.
            if (i == 0 || !TextUtils.isEmpty(track.notes) || !TextUtils.isEmpty(track.photo)) {
                int markerId;
                if (i == 0) {
                    markerId = R.drawable.map_start;
                } else {
                    markerId = AMapActivity.getMarkerIconRes(track);
                }

                if (markerId != 0) {
                    MarkerOptions options = new MarkerOptions();
                    // An anchor of 0.5, 0.95 puts the bottom centre of the icon on the track's
                    // position.
                    options.icon(BitmapDescriptorFactory.fromResource(markerId))
                            .position(AMapActivity.toLatLng(track)).anchor(0.5f, 0.95f);
                    Marker marker = aMap.addMarker(options);
                    marker.setObject(track);
                    markers.add(marker);
                }
            }
        }
    }

    /**
     * Flags the first track of each calendar day as a header with a one-based day number counted
     * from the first track's time, and finds selectedPosition for trackId; tracks are changed in
     * place and returned in a new list. For three tracks on two days, indices 0 and 2 become
     * headers, the second with daysBetween + 1 as its day.
     */
    private List<Track> markDayHeaders(List<Track> tracks) {
        List<Track> tracksWithDayHeaders = new ArrayList<Track>();
        long dawnTime = tracks.get(0).time;
        int trackCount = tracks.size();
        // Needs currentTrip non-null; the value is stored in poiId.
        this.poiId = prefs.getLong("poi_id" + currentTrip.id, -1);
        for (int i = 0; i < trackCount; i++) {
            Track track = tracks.get(i);
            if (i == 0) {
                track.isHeader = true;
                track.day = Utility.daysBetween(track.time, dawnTime) + 1;
            } else {
                track.isHeader = false;
                if (!Utility.isSameDay(tracks.get(i - 1).time, track.time)) {
                    track.isHeader = true;
                    track.day = Utility.daysBetween(track.time, dawnTime) + 1;
                }
            }
            if (track.id == trackId) {
                // Plus one for the list header.
                selectedPosition = i + 1;
            }
            // tag records the index in the list.
            track.tag = i;
            tracksWithDayHeaders.add(track);
        }
        return tracksWithDayHeaders;
    }


    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-empty name is validated and saved before leaving.
                if (!TextUtils.isEmpty(VdsAgent.trackEditTextSilent(tripNameEdit).toString())) {
                    saveTripName();
                }
                finishWithResult();
            }
        });

        syncProgressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no trip the button only logs an analytics event.
                if (currentTrip == null) {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create_null_trip),
                            getString(R.string.talking_data_trip_create_null_trip_sync));
                } else {
                    if (!Utility.isNetworkConnected(getApplicationContext())) {
                        Utility.showToast(getApplicationContext(), R.string.toast_no_network);
                    } else {
                        // A tap while syncing stops it through ACTION_STOP and redraws the rows.
                        if (syncing) {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_STOP);
                            sendBroadcast(intent);
                            syncing = false;
                            syncProgressBar.stopLoading();
                            Utility.showToast(getApplicationContext(), R.string.toast_syncing_canel);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Queued video uploads are dropped before a forced full sync starts;
                            // with nothing to upload only a notice is shown.
                            uploadVideoManager.clearAllQueues();
                            syncCount = tripCenter.getTrackCount();

                            if (syncCount > 0) {
                                syncing = true;
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), SyncService.class);
                                intent.setAction(ACTION_SYNC);
                                intent.putExtra("forcedPush", true);
                                startService(intent);
                            } else {
                                Utility.showToast(getApplicationContext(), R.string.toast_syncing_end);
                            }
                        }
                    }
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(VdsAgent.trackEditTextSilent(tripNameEdit).toString())) {
                    String name = VdsAgent.trackEditTextSilent(tripNameEdit).toString();
                    // Names must be 2 to 50 characters long; a one-letter name shows the warning
                    // and the menu does not open.
                    if (name.length() < 2 || name.length() > 50) {
                        Utility.showToast(getApplicationContext(), R.string.toast_trip_name_illegality);
                        return;
                    }
                    // Only the in-memory trip changes here; saveTripName is the path that stores
                    // and uploads a rename.
                    if (currentTrip != null && !currentTrip.name.equals(name)) {
                        currentTrip.name = name;
                        currentTrip.needUpload = true;
                    }

                    Utility.hideInput(activity);
                    tripNameText.setVisibility(View.VISIBLE);
                    tripNameEditLayout.setVisibility(View.GONE);
                    if (!name.isEmpty()) {
                        tripNameText.setText(name);
                        tripNameText.setHint("");
                        // Before a trip exists the name waits in the trip_name preference.
                        if (currentTrip == null) {
                            SharedPreferences prefs = getSharedPreferences("application",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("trip_name", name);
                            editor.commit();
                        }
                    } else {
                        tripNameText.setText("");
                        tripNameText.setHint(R.string.trip_name);
                        clearTripNamePref();
                    }
                    nameEdited = false;
                }

                // The menu opens also when the field was empty.
                showTripMenu();

                if (currentTrip != null) {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create),
                            getString(R.string.talking_data_trip_create_setting));
                } else {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create_null_trip),
                            getString(R.string.talking_data_trip_create_null_trip_setting));
                }
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, AMapTripAddWayPointActivity.class);
                intent.putExtra("trip_name", VdsAgent.trackEditTextSilent(tripNameEdit).toString());
                // The waypoint screen gets mode 0 from the text button, mode 1 from camera and
                // shared media, mode 2 for an existing track; every waypoint result returns as
                // request 20.
                intent.putExtra("mode", 0);
                intent.putExtra("isEditTrip", isEditTrip);
                AMapTripEditActivity.this.startActivityForResult(intent, 20);
                if (currentTrip != null) {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create),
                            getString(R.string.talking_data_text));
                } else {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create_null_trip),
                            getString(R.string.talking_data_trip_create_null_trip_text));
                }
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current position travels in the intent, with mode 1 and source 0 for the
                // camera.
                Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
                intent.putExtra("trip_name", VdsAgent.trackEditTextSilent(tripNameEdit).toString());
                intent.setClass(activity, AMapTripAddWayPointActivity.class);
                intent.putExtra("isEditTrip", isEditTrip);
                intent.putExtra("mode", 1);
                intent.putExtra("source", 0);
                AMapTripEditActivity.this.startActivityForResult(intent, 20);
                if (currentTrip != null) {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create),
                            getString(R.string.talking_data_carema));
                } else {
                    TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create_null_trip),
                            getString(R.string.talking_data_trip_create_null_trip_carema));
                }
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    videoFilePath = PathUtility.getVideoDirPath() + System.currentTimeMillis() + ".mp4";
                    File file = new File(videoFilePath);
                    videoUri = FileProvider.getUriForFile(getApplicationContext(),"com.oblarel.fileprovider",file);
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Capture is capped at 30 seconds; quality 1 asks the camera for high quality.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,30);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    // Request 300 forwards the recorded file to the waypoint screen.
                    startActivityForResult(intent, 300);
                }else{
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,30);
                    videoFilePath = PathUtility.getVideoDirPath() + System.currentTimeMillis() + ".mp4";
                    videoUri = Uri.fromFile(new File(videoFilePath));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, 300);
                }

            }
        });

        photoAlbumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
                intent.setClass(activity, ChooseAlbumActivity.class);
                intent.putExtra("isEditTrip", isEditTrip);
                // The album screen is started without a result.
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.down_in, R.anim.holder);
                TCAgent.onEvent(AMapTripEditActivity.this, getString(R.string.talking_data_trip_create),
                        getString(R.string.talking_data_photo));
            }
        });

        tripNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The name cannot be edited while a sync runs.
                if (!SyncService.isSyncing()) {
                    tripNameText.setVisibility(View.GONE);
                    tripNameEditLayout.setVisibility(View.VISIBLE);
                    tripNameEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tripNameEdit, 0);
                    tripNameEdit.setText(tripNameText.getText());
                    // The edit field takes the shown name with the cursor at its end, and the hint
                    // is cleared.
                    tripNameEdit.setSelection(tripNameText.length());
                    tripNameText.setHint("");
                }
            }
        });

        tripNameEdit.addTextChangedListener(nameWatcher);

        tripNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor action carry on after the save.
                saveTripName();
                return false;
            }
        });

        tripNameEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key saves too, without consuming the event.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    saveTripName();
                }
                return false;
            }
        });

        tripNameEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tripNameEdit.requestFocus();
                // Touching the field forces focus and the keyboard; false lets the edit text
                // handle the touch as well.
                tripNameEdit.setFocusable(true);
                InputMethodManager imm = (InputMethodManager) tripNameEdit.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tripNameEdit, InputMethodManager.SHOW_FORCED);
                return false;
            }
        });

        trackList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger on the list commits a pending name edit.
                if (event.getAction() == MotionEvent.ACTION_UP && nameEdited) {
                    saveTripName();
                }
                return false;
            }
        });

        photoButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press opens the full map at the last position, or at 0,0 when none is
                // known yet.
                if (marsLatLng != null) {
                    AMapTripEditMapActivity.start(AMapTripEditActivity.this, false, marsLatLng.latitude,
                            marsLatLng.longitude);
                } else {
                    AMapTripEditMapActivity.start(AMapTripEditActivity.this, false, 0.0, 0.0);
                }
                return true;
            }
        });

        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 skips the header; taps on the header or out of range do nothing.
                if (tracks != null && position - 1 >= 0 && position - 1 < tracks.size()) {
                    Track track = tracks.get(position - 1);
                    Intent intent = new Intent();
                    intent.setClass(activity, AMapTripAddWayPointActivity.class);
                    intent.putExtra("mode", 2);
                    intent.putExtra("isEditTrip", isEditTrip);
                    intent.putExtra("trip_privacy", tripPrivacy);
                    intent.putExtra("id", track.id);
                    Logger.debug("debug","track.bigPhoto = "+track.bigPhoto);
                    intent.putExtra("bigPhotoUri",track.bigPhoto);
                    intent.putExtra("is_video",track.isVideo);
                    // Videos also pass their file path for editing.
                    if(track.isVideo){
                        intent.putExtra("edit_path",track.mVideoInfo.videoPath);
                    }
                    AMapTripEditActivity.this.startActivityForResult(intent, 20);
                }

            }
        });

        photoAlertImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The alert's image starts a video capture and hides the alert.
                videoButton.performClick();
                photoAlertLayout.setVisibility(View.GONE);
            }
        });

        photoAlertLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoAlertLayout.setVisibility(View.GONE);
            }
        });

        backShadeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shade leaves without saving the name or setting a result.
                activity.finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });

        tripEndGuideLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tripEndGuideLayout.setVisibility(View.GONE);
            }
        });

        tripEndGuideImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tripEndGuideLayout.setVisibility(View.GONE);
                showTripMenu();
            }
        });

        replaceCoverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blocked while syncing, like the name edit.
                if (!SyncService.isSyncing()) {
                    Intent intent = new Intent();
                    if (isEditTrip) {
                        currentTrip = tripCenter.getSecondaryTrip();
                    } else {
                        currentTrip = tripCenter.getCurrentTrip();
                    }
                    // Pending tracks get day headers like the list, then become cover choices
                    // using the large photo or, when that is empty, the thumbnail.
                    tracks = tripCenter.getPendingTracks();
                    if(tracks.size() > 0){
                        tracks = markDayHeaders(tracks);
                    }
                    ArrayList<ChosePhotoActivity.PhotoInfo> dataList = new ArrayList<ChosePhotoActivity.PhotoInfo>();
                    for (Track track : tracks) {
                        ChosePhotoActivity.PhotoInfo photoInfo = new ChosePhotoActivity.PhotoInfo();
                        photoInfo.photoPath = track.bigPhoto;
                        if(TextUtils.isEmpty(photoInfo.photoPath)){
                            photoInfo.photoPath = track.photo;
                        }
                        photoInfo.thumbPath = track.photo;
                        photoInfo.netTrackId = track.netTrackId;
                        dataList.add(photoInfo);
                    }
                    if (isEditTrip) {
                        // In edit mode photos passed in at launch take priority over the pending
                        // tracks.
                        if(chosenPhotos == null){
                            intent.putParcelableArrayListExtra("data", dataList);
                        }else{
                            intent.putParcelableArrayListExtra("data", chosenPhotos);
                        }
                        intent.putExtra("mode", 2);
                        intent.putExtra("trip_id", currentTrip.netId);

                        // The last picked cover is preselected, else the trip's stored cover.
                        if(selectedCover!= null){
                            intent.putExtra("cover", selectedCover);
                        }else{
                            intent.putExtra("cover", currentTrip.cover);
                        }
                    } else {
                        // Outside edit mode the choices use each pending track's photo path, and
                        // the trip's server id comes from the id table.
                        List<Track> pendingTracks = tripCenter.getPendingTracks();
                        ArrayList<ChosePhotoActivity.PhotoInfo> list = new ArrayList<ChosePhotoActivity.PhotoInfo>();
                        for (Track track : pendingTracks) {
                            ChosePhotoActivity.PhotoInfo photoInfo = new ChosePhotoActivity.PhotoInfo();
                            photoInfo.photoPath = track.photo;
                            photoInfo.netTrackId = track.netTrackId;
                            list.add(photoInfo);
                        }
                        intent.putParcelableArrayListExtra("data", list);
                        intent.putExtra("trip_id", netIdDbManager.getNetId(currentTrip.id, 0));
                        if(selectedCover!= null){
                            intent.putExtra("cover", selectedCover);
                        }else{
                            intent.putExtra("cover", currentTrip.cover);
                        }

                    }

                    intent.setClass(activity, ChoseCoverActivity.class);
                    // The choice returns as request 45.
                    AMapTripEditActivity.this.startActivityForResult(intent, 45);
                }
            }
        });
    }

    /**
     * Shows the trip action menu.
     */
    public void showTripMenu() {
        // Reloads the trip first; a running trip gets four actions, an ended or absent one gets
        // preview and settings, plus delete when a named trip exists.
        if (isEditTrip) {
            currentTrip = tripCenter.getSecondaryTrip();
        } else {
            currentTrip = tripCenter.getCurrentTrip();
        }
        if (currentTrip != null && !currentTrip.ended) {
            if (popDialog == null) {
                String[] dialogItem = new String[] { getString(R.string.trip_preview),
                        getString(R.string.trip_dialog_setting), getString(R.string.trip_dialog_end),
                        getString(R.string.btn_delete_trip) };
                popDialog = new PopDialog(activity, dialogItem);
                popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions follow the order of the item array.
                        switch (position) {
                        // preview
                            case 0:
                                popDialog.dismiss();
                                previewTrip();
                                break;
                            // setting
                            case 1:
                                popDialog.dismiss();
                                openTripSetting();
                                break;
                            // end trip
                            case 2:
                                showEndTripDialog();
                                popDialog.dismiss();
                                break;
                            // delete trip
                            case 3:
                                showDeleteTripDialog();
                                popDialog.dismiss();
                                break;
                            default:
                                popDialog.dismiss();
                                break;
                        }
                    }
                });
            }
            popDialog.show();
        } else {
            if (tripNullPopDialog == null) {
                String[] dialogItem = new String[] { getString(R.string.trip_preview),
                        getString(R.string.trip_dialog_setting) };
                tripNullPopDialog = new PopDialog(activity, dialogItem);

                tripNullPopDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                        // preview
                            case 0:
                                tripNullPopDialog.dismiss();
                                previewTrip();
                                break;
                            // setting
                            case 1:
                                tripNullPopDialog.dismiss();
                                openTripSetting();
                                break;
                            // delete trip
                            case 2:
                                showDeleteTripDialog();
                                tripNullPopDialog.dismiss();
                                break;
                            default:
                                tripNullPopDialog.dismiss();
                                break;
                        }
                    }
                });
            }
            String name = tripNameText.getText().toString();

            // Delete is appended only while the dialog has its two base items, because the same
            // dialog is reused.
            if (!name.isEmpty() && tripNullPopDialog.getItemCount() == 2 && currentTrip != null) {
                tripNullPopDialog.addItem(getString(R.string.btn_delete_trip));
            }
            // With an empty name the third item, delete, is removed.
            if (name.isEmpty()) {
                // remove delete trip
                tripNullPopDialog.removeItem(2);
            }
            tripNullPopDialog.show();
        }

    }


    public void previewTrip() {
        // Sends the trip's server id to the preview, -1 when there is no trip; edit mode reads the
        // secondary trip, which must exist.
        long tripId = -1;
        if (isEditTrip) {
            tripId = tripCenter.getSecondaryTrip().netId;
        } else if (currentTrip != null) {
            tripId = netIdDbManager.getNetId(currentTrip.id, 0);
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BrowseTripActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("isFromeTripEdit", isEditTrip);
        intent.putExtra("isPreview", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
    }

    /**
     * Edit mode passes a snapshot trip with mode 2 and the privacy; an existing ongoing trip uses
     * mode 1; no trip passes no mode. Request 111 brings back the privacy.
     */
    public void openTripSetting() {
        Intent intent = ILocationCenter.buildLocationIntent(locationCenter.getLocation());
        intent.setClass(activity, TripSettingActivity.class);

        if (isEditTrip) {
            intent.putExtra("current_trip", buildCurrentTrip());
            intent.putExtra("mode", 2);
            intent.putExtra("trip_privacy", tripPrivacy);
        } else if (currentTrip != null) {
            intent.putExtra("mode", 1);
        }
        startActivityForResult(intent, 111);
    }

    /**
     * Trims, checks the 2 to 50 character rule, stores a changed name and pushes it to the server,
     * then returns the header to text mode.
     */
    public void saveTripName() {
        String name = VdsAgent.trackEditTextSilent(tripNameEdit).toString().trim();
        // An input of two spaces and ab trims to ab and passes; an invalid name leaves the field
        // open and nameEdited set.
        if (name.length() < 2 || name.length() > 50) {
            Utility.showToast(getApplicationContext(), R.string.toast_trip_name_illegality);
            return;
        }
        if (currentTrip != null && !currentTrip.name.equals(name)) {
            currentTrip.name = name;
            currentTrip.needUpload = true;
            // The server is contacted only after the local update succeeds: edit mode updates the
            // trip directly as request 21, the ongoing trip goes through SyncService.
            if (tripCenter.updateTrip(currentTrip)) {
                // try to update netTrip in server
                if (isEditTrip) {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    new NetTripManager(activity).updateTrip(currentTrip, 21, netListener);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), SyncService.class);
                    intent.setAction(ACTION_SYNC);
                    startService(intent);
                }
            }
        }

        tripNameText.setVisibility(View.VISIBLE);
        tripNameEditLayout.setVisibility(View.GONE);

        Utility.closeKeyBordForce(tripNameEdit);

        if (!name.isEmpty()) {
            tripNameText.setText(name);
            tripNameText.setHint("");

            // Only a trip that does not exist yet keeps its name in preferences.
            if (currentTrip == null) {
                saveTripNamePref(name);
            }
        } else {
            tripNameText.setText("");
            tripNameText.setHint(R.string.trip_name);
            clearTripNamePref();
        }
        nameEdited = false;
    }

    /**
     * Builds the confirm dialog once; confirming marks the trip ended, then either offers to sync
     * the remaining tracks or ends it on the server at once.
     */
    private void showEndTripDialog() {
        if (endTripDialog == null) {
            endTripDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            endTripDialog.setTitle(R.string.trip_dialog_end);
            endTripDialog.setIcon(0);
            endTripDialog.setMessage(getString(R.string.tv_confirm_end_trip));
            endTripDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (endTripDialog.isShowing()) {
                                endTripDialog.dismiss();
                            }
                        }
                    });
            endTripDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With tracks still counted by the trip center, this branch makes no
                            // endTrip call: it marks the trip ended and offers a sync, or shows
                            // the notice for a Wi-Fi-only trip off Wi-Fi.
                            if (tripCenter.getTrackCount() > 0) {
                                currentTrip.ended = true;
                                tripCenter.updateTrip(currentTrip);
                                bottomShadow.setVisibility(View.GONE);
                                // Trip cannot upload currently
                                if (currentTrip.wifiSync && !Utility.isWifiConnected(activity)) {
                                    showWifiSyncDialog();
                                } else {
                                    showSyncDialog();
                                }
                            } else if (!Utility.isNetworkConnected(getApplicationContext())) {
                                Utility.showToast(getApplicationContext(), R.string.toast_endtrip_failed_no_network);
                            } else {
                                // The progress dialog being shown blocks a second confirm from
                                // sending another end request.
                                if (!progressDialog.isShowing()) {
                                    currentTrip.ended = true;
                                    tripCenter.updateTrip(currentTrip);
                                    bottomShadow.setVisibility(View.GONE);

                                    progressDialog.show();
                                    NetTripManager manager = new NetTripManager(getApplicationContext());
                                    NetIdDBManager netIdDbManager = new NetIdDBManager(getApplicationContext());

                                    if (isEditTrip) {
                                        Trip secondaryTrip = tripCenter.getSecondaryTrip();
                                        secondaryTrip.endTime = System.currentTimeMillis();
                                        // The edited trip is ended under its server tripId as
                                        // request 20.
                                        secondaryTrip.netId = tripId;
                                        manager.endTrip(secondaryTrip, 20, netListener);
                                    } else {
                                        Trip currentTrip = tripCenter.getCurrentTrip();
                                        if (currentTrip != null && !isEditTrip) {
                                            currentTrip.endTime = System.currentTimeMillis();
                                            // The ongoing trip's server id comes from the id table
                                            // with type 0.
                                            currentTrip.netId = netIdDbManager.getNetId(currentTrip.id, 0);
                                            manager.endTrip(currentTrip, 20, netListener);
                                        }
                                    }
                                }
                            }
                            endTripDialog.dismiss();
                        }
                    });
        }
        if (!endTripDialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(endTripDialog);
        }
    }

    /**
     * Builds the confirm dialog once; edit mode deletes tripId on the server, otherwise the lookup
     * and delete run on a worker thread.
     */
    private void showDeleteTripDialog() {
        if (deleteTripDialog == null) {
            deleteTripDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            deleteTripDialog.setMessage(getString(R.string.tv_confirm_del_trip));
            deleteTripDialog.setTitle(R.string.tv_del_trip);
            deleteTripDialog.setIcon(0);
            deleteTripDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (deleteTripDialog.isShowing()) {
                                deleteTripDialog.dismiss();
                            }
                        }
                    });
            deleteTripDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isEditTrip) {
                                progressDialog.show();
                                new NetTripManager(getApplicationContext()).deleteTrip(tripId, 12,
                                        netListener);
                            } else {
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                    // The id-table lookup and stopTrip run off the main thread;
                                    // the result returns through messageHandler or netListener.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A running sync is stopped first.
                                            if (syncing) {
                                                Intent intent = new Intent();
                                                intent.setAction(ACTION_STOP);
                                                sendBroadcast(intent);
                                            }
                                            NetTripManager manager = new NetTripManager(getApplicationContext());

                                            NetIdDBManager netIdDbManager = new NetIdDBManager(getApplicationContext());
                                            long netId = netIdDbManager.getNetId(tripCenter.getCurrentTrip().id, 0);

                                            // -1 means the trip has no server id, so it is only
                                            // stopped locally and reported as code 11 with a
                                            // message resource in arg2.
                                            if (netId == -1) {
                                                Message message = new Message();
                                                message.arg1 = 11;
                                                if (tripCenter.stopTrip()) {
                                                    message.arg2 = R.string.toast_del_trip_succeed;
                                                } else {
                                                    message.arg2 = R.string.toast_del_failed;
                                                }
                                                messageHandler.sendMessage(message);
                                            } else {
                                                // Otherwise the server delete answers as request 12.
                                                manager.deleteTrip(netId, 12, netListener);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    });
        }
        if (!deleteTripDialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(deleteTripDialog);
        }
    }

    /**
     * Confirming starts a forced SyncService run and marks the screen as syncing before the start
     * broadcast arrives.
     */
    private void showSyncDialog() {
        if (syncConfirmDialog == null) {
            syncConfirmDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            syncConfirmDialog.setTitle(R.string.tv_prompt);
            syncConfirmDialog.setIcon(0);
            syncConfirmDialog.setMessage(getString(R.string.dialog_confirm_trip_sync));
            syncConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (syncConfirmDialog.isShowing()) {
                                syncConfirmDialog.dismiss();
                            }
                        }
                    });
            syncConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            syncCount = tripCenter.getTrackCount();
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), SyncService.class);
                            intent.setAction(ACTION_SYNC);
                            intent.putExtra("forcedPush", true);
                            startService(intent);
                            syncing = true;
                            syncConfirmDialog.dismiss();
                        }
                    });
        }
        if (!syncConfirmDialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(syncConfirmDialog);
        }
    }

    /**
     * Only informs the user; it has one dismiss button and starts nothing.
     */
    private void showWifiSyncDialog() {
        if (wifiSyncDialog == null) {
            wifiSyncDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            wifiSyncDialog.setTitle(R.string.tv_prompt);
            wifiSyncDialog.setIcon(0);
            wifiSyncDialog.setMessage(getString(R.string.dialog_confirm_trip_wifi_sync));
            wifiSyncDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_me_got_it),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (wifiSyncDialog.isShowing()) {
                                wifiSyncDialog.dismiss();
                            }
                        }
                    });
        }
        if (!wifiSyncDialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(wifiSyncDialog);
        }
    }

    /**
     * Snapshot for the settings screens: the typed name and the raw GPS position, or 2000.0 for
     * both when no position is known.
     */
    public Trip buildCurrentTrip() {
        Trip trip = new Trip();
        trip.name = VdsAgent.trackEditTextSilent(tripNameEdit).toString();
        if (earthLatLng != null) {
            trip.latitude = earthLatLng.latitude;
            trip.longitude = earthLatLng.longitude;
        } else {
            trip.latitude = 2000.0;
            trip.longitude = 2000.0;
        }
        return trip;
    }

    private void dismissProgress() {
        // Does nothing when the dialog is absent or hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles results by request code: 45 cover, 111 settings, 2 tracking, 4 trip setup, 20
     * waypoint and 300 video capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 45 && resultCode == RESULT_OK) {
            newCoverPath = data.getStringExtra("cover");
            // The chosen cover replaces the in-memory one and shows at once; in edit mode a
            // changed cover is pushed to the server as request 21.
            String oldCover = currentTrip.cover;
            currentTrip.cover = newCoverPath;
            selectedCover = newCoverPath;
            loadCoverFromFile(currentTrip.cover, coverView);
            coverPath = currentTrip.cover;
            if (isEditTrip && !TextUtils.isEmpty(newCoverPath) && !newCoverPath.equals(oldCover)) {
                NetTripManager manager = new NetTripManager(activity);
                currentTrip.cover = newCoverPath;
                manager.updateTrip(currentTrip, 21, netListener);
            }
        }
        if (requestCode == 111 && resultCode == RESULT_OK) {
            Trip trip = (Trip) data.getParcelableExtra("current_trip");
            // Only the privacy is kept from the settings result.
            tripPrivacy = trip.privacy;
        }

        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 2:
                    // trip_state true starts tracking in the current mode; false resets the mode
                    // to 0.
                    boolean result = data.getBooleanExtra("trip_state", false);
                    if (result) {
                        Intent intent = new Intent();
                        intent.setClass(activity, StrackService.class);
                        intent.putExtra("mode", trackMode);
                        startService(intent);
                    } else {
                        trackMode = 0;
                    }
                    break;
                case 4:
                    boolean isSuccess = data.getBooleanExtra("trip_state", false);
                    // A failed trip setup drops the pending gallery import.
                    if (!isSuccess) {
                        photoPois = null;
                    }
                    break;
                case 20:
                    trackId = data.getLongExtra("track_id", -1);
                    // A returned id of 9527 only redraws the rows; any other id is looked up to
                    // decide on a share tip.
                    if(trackId == 9527){
                        adapter.notifyDataSetChanged();
                    }else{
                        Track track = tripCenter.getTrackById((int) trackId);

                        // Tips apply to a shared track still waiting for upload: on a network
                        // without Wi-Fi for a Wi-Fi-only trip it is tip 32, with no network tip
                        // 31, each only while its prompt flag is on.
                        if (track != null && track.isShare && track.needUpload) {
                            if (Utility.isNetworkConnected(activity)) {
                                boolean isWifi = Utility.isWifiConnected(activity);
                                if (currentTrip == null) {
                                    currentTrip = tripCenter.getCurrentTrip();
                                }
                                if (!isWifi && currentTrip.wifiSync && shareNoWifiPrompt) {
                                    showShareTipDialog(32);
                                }
                            } else if (shareNoNetworkPrompt) {
                                showShareTipDialog(31);
                            }
                        }
                    }

            }
        } else {
            // cancel
            switch (requestCode) {
                // A cancelled tracking request resets the mode; a cancelled trip setup drops the
                // gallery import.
                case 2:
                    trackMode = 0;
                    break;
                case 4:
                    photoPois = null;
                    break;
            }
        }

        // A recorded video opens the waypoint screen with the capture file and URI as a video from
        // source 1.
        if(requestCode == 300 && resultCode == RESULT_OK){
            Intent intent = ILocationCenter.buildLocationIntent(locationCenter.getLocation());
            intent.putExtra("trip_name", VdsAgent.trackEditTextSilent(tripNameEdit).toString());
            intent.setClass(activity, AMapTripAddWayPointActivity.class);
            intent.putExtra("isEditTrip", isEditTrip);
            intent.putExtra("mode", 1);
            intent.putExtra("source", 1);

            intent.putExtra("key_video_path", videoFilePath);
            intent.putExtra("is_video", true);

            intent.putExtra("uri", videoUri);
            startActivityForResult(intent, 20);
        }
    }

    @SuppressWarnings("deprecation")
    private void showShareTipDialog(final int type) {
        // Built fresh on each call; type 32 is the no-Wi-Fi tip, any other type the no-network
        // tip.
        promptDialog = new android.app.AlertDialog.Builder(activity).create();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.track_open_prompt_dialog, null);
        TextView confirmText = (TextView) dialogView.findViewById(R.id.tvNotes);
        Button confirmButton = (Button) dialogView.findViewById(R.id.btnOK);
        confirmButton.setText(R.string.btn_me_got_it);
        if (type == 32) {
            confirmText.setText(R.string.tv_no_wifi_share);
        } else {
            confirmText.setText(R.string.tv_no_network_share);
        }

        final CheckBox removeTipBox = (CheckBox) dialogView.findViewById(R.id.cbRemoveTip);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A checked box turns off further tips of that type.
                if (removeTipBox.isChecked()) {
                    if (type == 32) {
                        shareNoWifiPrompt = false;
                    } else {
                        shareNoNetworkPrompt = false;
                    }
                }
                promptDialog.cancel();
            }
        });
        if (!(promptDialog instanceof android.app.AlertDialog)) {
            promptDialog.show();
        } else {
            VdsAgent.showDialog(promptDialog);
        }
        // The custom layout is set after the dialog is shown, replacing the default alert content.
        promptDialog.setContentView(dialogView);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithResult so edit mode can report changes to the caller.
        finishWithResult();
    }

    private void loadPrefs() {
        SharedPreferences prefs = getSharedPreferences("application", Context.MODE_PRIVATE);
        // Every prompt flag defaults to true and trackMode to 0.
        strackPrompt = prefs.getBoolean("strack_prompt", true);
        trackMode = prefs.getInt("mode", 0);
        shareNoNetworkPrompt = prefs.getBoolean("share_no_network", true);
        shareNoWifiPrompt = prefs.getBoolean("share_no_wifi_network", true);
    }

    private void savePrefs() {
        SharedPreferences prefs = getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("strack_prompt", strackPrompt);
        editor.putInt("mode", trackMode);
        editor.putBoolean("share_no_network", shareNoNetworkPrompt);
        editor.putBoolean("share_no_wifi_network", shareNoWifiPrompt);
        editor.commit();
    }

    public void clearTripNamePref() {
        SharedPreferences inPref = getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor inPrefEd = inPref.edit();
        inPrefEd.remove("trip_name");
        inPrefEd.commit();

        // Clearing the name also resets trackMode in memory; savePrefs stores it later.
        trackMode = 0;
    }

    private void saveTripNamePref(String name) {
        SharedPreferences prefs = getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("trip_name", name);
        editor.commit();
    }

    /**
     * Copies an uploaded track into the ongoing local trip when it is the edited trip.
     *
     * @param netTrack
     */
    private void saveSyncedTrack(Track netTrack) {
        // The local currentTrip shadows the field: a copy is made only when the ongoing trip's
        // server id from the id table equals the edited trip's netId.
        Trip currentTrip = tripCenter.getCurrentTrip();
        if (currentTrip == null || netIdDbManager.getNetId(currentTrip.id, 0) != this.currentTrip.netId) {
            return;
        }
        Track track = new Track();
        track.tripId = currentTrip.id;

        if (netTrack.netPoi != null && netTrack.poi_id > 0) {
            attachPoi(track, netTrack.netPoi);
        }
        copyTrackPhotos(track, netTrack);
        netTrack.applyTo(track);

        // The new local id is paired with the server track id under type 1, while trips use type 0
        // in this class.
        long id = tripCenter.addTrack(track);

        // update id list
        netIdDbManager.insertIdPair(id, netTrack.netTrackId, 1);
    }

    /**
     * Copies a video track into the ongoing local trip when it is the edited trip.
     *
     * @param netTrack
     */
    private void saveVideoTrack(Track netTrack) {
        Trip currentTrip = tripCenter.getCurrentTrip();
        // Same guard as saveSyncedTrack; the video copy is stored still needing upload, and no id
        // pair is recorded for it.
        if (currentTrip == null || netIdDbManager.getNetId(currentTrip.id, 0) != this.currentTrip.netId) {
            return;
        }
        Track track = new Track();
        track.tripId = currentTrip.id;

        if (netTrack.netPoi != null && netTrack.poi_id > 0) {
            attachPoi(track, netTrack.netPoi);
        }
        copyTrackPhotos(track, netTrack);
        netTrack.applyTo(track);

        track.mVideoInfo = netTrack.mVideoInfo;
        // The video's local cover frame stands in as the photo.
        track.photo = netTrack.mVideoInfo.localCover;
        track.mVideoInfo.videoNeedUpload = true;
        track.isVideo = true;
        track.editId = netTrack.editId;
        track.cosName = netTrack.cosName;
        tripCenter.addTrack(track);
    }

    private void copyTrackPhotos(Track dest, Track source) {
        if (!TextUtils.isEmpty(source.photo)) {
            // Both copies share one timestamp name so the photo and its thumbnail match; a missing
            // source leaves dest.photo unchanged.
            File srcPhoto = new File(source.photo), srcThumb;

            long timestamp = System.currentTimeMillis();
            if (srcPhoto.exists()) {
                File destPhoto = new File(PathUtility.getTrackPhotoDir(dest.tripId), timestamp + imageSuffix);
                dest.photo = destPhoto.getPath();
                ImageUtility.copyFile(srcPhoto, destPhoto);
            }

            // The thumbnail is found by rebasing the photo path onto the edited trip's id.
            srcThumb = new File(ImageUtility.rebasePath(source.photo, currentTrip.id));
            if (srcThumb.exists()) {
                File destThumb = new File(PathUtility.getTrackPhotoThumbnailDir(dest.tripId),
                        timestamp + imageSuffix);
                ImageUtility.copyFile(srcThumb, destThumb);
            }
        }
    }

    private void attachPoi(Track track, NetPoi netPoi) {
        // The poi is stored under the track's trip, and its id is linked only when the insert
        // returns a positive id.
        netPoi.tripId = track.tripId;
        long poiId = tripCenter.insertPoi(netPoi);
        if (poiId > 0) {
            track.poi_id = poiId;
        }
    }

    // List positions are offset by one for the header view; 0 means not found.
    public int indexOfTrackId(int id) {
        if (tracks != null) {
            for (int i = 0, len = tracks.size(); i < len; i++) {
                if (tracks.get(i).id == id) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Like indexOfTrackId, but by server track id; the first match wins.
     */
    public int indexOfNetTrackId(long id) {
        if (tracks != null) {
            for (int i = 0, len = tracks.size(); i < len; i++) {
                if (tracks.get(i).netTrackId == id) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * By editId, the local id given to tracks imported in edit mode before they have a server id.
     */
    public int indexOfEditId(int id) {
        if (tracks != null) {
            for (int i = 0, len = tracks.size(); i < len; i++) {
                if (tracks.get(i).editId == id) {
                    return i + 1;
                }
            }
        }
        return 0;
    }



    /**
     * Adapter
     *
     */
    private class TripEditBrowseTripAdpter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        /**
         * Binds tracks to timeline rows; items is the same list as tracks after refreshTrackList,
         * and thumbnailSize is the edge in pixels for every row image.
         */
        private int thumbnailSize;

        /**
         * The sync icon is tagged with this prefix plus the row key and the progress bar with pb
         * plus the key, so broadcasts can find them.
         */
        public final String syncTagPrefix = "img_sync";
        /**
         * tagFirstId holds the photo path or VideoInfo, tagSecondId the position, tagFourthId
         * whether the photo comes from the server.
         */
        public final int tagFirstId = R.id.tag_first;
        public final int tagSecondId = R.id.tag_second;
        public final int tagThirdId = R.id.tag_third;
        public final int tagFourthId = R.id.tag_fourth;
        private Bitmap placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.photo_placeholder);
        private List<Track> items;

        public TripEditBrowseTripAdpter() {
            thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            items = new ArrayList<Track>();
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint({ "NewApi" })
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled through ViewHolder, so each bind sets visibility, icons and tags
            // again for the current track.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.browse_tripedit_track_item_listview, null);
                viewHolder = new ViewHolder();
                viewHolder.headImage = (ImageView) convertView.findViewById(R.id.ivHead);
                viewHolder.footerImage = (ImageView) convertView.findViewById(R.id.ivfooter);
                viewHolder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.ivPhoto);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
                viewHolder.notesText = (EllipsizingTextView) convertView.findViewById(R.id.tvText);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                viewHolder.locationText = (TextView) convertView.findViewById(R.id.tvLocation);
                viewHolder.poiCategoryImage = (ImageView) convertView.findViewById(R.id.ivPoiCategory);
                viewHolder.poiNameText = (TextView) convertView.findViewById(R.id.tvPoiName);
                viewHolder.commentText = (TextView) convertView.findViewById(R.id.tvComment);
                viewHolder.poiLayout = (RelativeLayout) convertView.findViewById(R.id.rlTrackPoi);
                viewHolder.syncImage = (ImageView) convertView.findViewById(R.id.ivSync);
                viewHolder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.pbUploadImg);

                viewHolder.videoFlagImage = (ImageView)convertView.findViewById(R.id.iv_video_flag);
                viewHolder.videoActionImage = (ImageView)convertView.findViewById(R.id.iv_video_action);
                viewHolder.videoStatusText = (TextView)convertView.findViewById(R.id.tv_video_status);
                viewHolder.photoView.setOnClickListener(photoClickListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Track track = items.get(position);
            // The tag key must match what the receivers search for: server id or editId in edit
            // mode, local id otherwise.
            if (isEditTrip) {
                if (track.netTrackId > 0) {
                    viewHolder.syncImage.setTag(syncTagPrefix + String.valueOf(track.netTrackId));
                    viewHolder.uploadProgress.setTag("pb" + String.valueOf(track.netTrackId));
                } else {
                    viewHolder.syncImage.setTag(syncTagPrefix + String.valueOf(track.editId));
                    viewHolder.uploadProgress.setTag("pb" + String.valueOf(track.editId));
                }
            } else {
                viewHolder.syncImage.setTag(syncTagPrefix + String.valueOf(track.id));
                viewHolder.uploadProgress.setTag("pb" + String.valueOf(track.id));
            }

            setPositionTag(viewHolder.syncImage, position);

            String date = Utility.formatDateTimeInZone(track.time, track.timeZone);
            if (track.isHeader) {
                viewHolder.headImage.setVisibility(View.VISIBLE);
                viewHolder.dateText.setVisibility(View.VISIBLE);
                // The header date takes the first space-separated part of the formatted time,
                // split by dashes into year, month and day; the year is left out when it equals
                // the current year.
                String[] dateSegs = date.split(" ")[0].split("-");
                int year = now.year;
                String headerDate;
                if (Integer.parseInt(dateSegs[0]) == year) {
                    headerDate = getString(R.string.browse_date_begin, track.day, dateSegs[1], dateSegs[2]);
                } else {
                    headerDate = getString(R.string.browse_date_begin_by_year, track.day, dateSegs[0],
                            dateSegs[1], dateSegs[2]);
                }
                viewHolder.dateText.setText(headerDate);
            } else {
                viewHolder.headImage.setVisibility(View.GONE);
                viewHolder.dateText.setVisibility(View.GONE);
            }

            // First pass for videos sets icons and text by uploadStatus 0 to 4; the needUpload
            // block below can still change the sync icon.
            if(track.isVideo){
                viewHolder.videoActionImage.setVisibility(View.GONE);
                viewHolder.videoStatusText.setVisibility(View.GONE);
                if(track.mVideoInfo.uploadStatus == 0){
                    // waiting
                    viewHolder.videoActionImage.setImageResource(R.drawable.video_pause);
                    viewHolder.syncImage.setImageResource(R.drawable.video_status_pause);
                    viewHolder.videoStatusText.setText("等待上传");
                }else if(track.mVideoInfo.uploadStatus == 1){
                    // paused
                    viewHolder.videoActionImage.setImageResource(R.drawable.video_upload);
                    viewHolder.syncImage.setImageResource(R.drawable.video_status_pause);
                    viewHolder.videoStatusText.setText("暂停中");
                }else if(track.mVideoInfo.uploadStatus == 2){
                    // uploading
                    viewHolder.videoActionImage.setImageResource(R.drawable.video_pause);
                    viewHolder.syncImage.setImageResource(R.drawable.img_sync_ing);
                    viewHolder.videoStatusText.setText("正在上传");
                }else if(track.mVideoInfo.uploadStatus == 3){
                    // failed
                    viewHolder.videoActionImage.setImageResource(R.drawable.video_restart);
                    viewHolder.syncImage.setImageResource(R.drawable.video_status_error);
                    viewHolder.videoStatusText.setText("上传失败");
                }else if(track.mVideoInfo.uploadStatus == 4 ){
                    // complete
                    viewHolder.videoActionImage.setImageResource(R.drawable.video_complete);
                    // Status 4 below progress 100 is the completion broadcast's 99, drawn as still
                    // syncing until the upload end sets 100.
                    if(track.mVideoInfo.videoProgress < 100){
                        viewHolder.syncImage.setImageResource(R.drawable.img_sync_ing);
                    }else{
                        viewHolder.syncImage.setImageResource(R.drawable.img_sync_finish);
                    }
                    viewHolder.videoStatusText.setText("上传完成");
                }
            }else{
                viewHolder.videoActionImage.setVisibility(View.GONE);
                viewHolder.videoStatusText.setVisibility(View.GONE);
                // For photos the sync icon is hidden while waiting and shows finished once
                // uploaded.
                if(track.needUpload){
                    viewHolder.syncImage.setVisibility(View.GONE);
                }else{
                    viewHolder.syncImage.setVisibility(View.VISIBLE);
                    viewHolder.syncImage.setImageResource(R.drawable.img_sync_finish);
                }
            }

            // Set again on every bind so the captured track belongs to this row; paused or failed
            // videos restart, the uploading one is cancelled, other states ignore the tap.
            viewHolder.videoActionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(track.mVideoInfo.uploadStatus == 1){
                        uploadVideoManager.reStartUpload(items.get(position));
                    }else if(track.mVideoInfo.uploadStatus == 2){
                        uploadVideoManager.cancelCurrentUpload();
                    }else if(track.mVideoInfo.uploadStatus == 3){
                        uploadVideoManager.reStartUpload(items.get(position));
                    }
                }
            });

            if (track.poi_id > 0) {
                // A poi line takes room, so notes shrink to one line; otherwise they get three.
                viewHolder.notesText.setMaxLines(1);
                viewHolder.poiLayout.setVisibility(View.VISIBLE);
                viewHolder.poiNameText.setText(track.netPoi.name);
                if (Category.getBrowseCategoryIcons().containsKey(track.netPoi.category)) {
                    viewHolder.poiCategoryImage.setBackgroundResource(Category.getBrowseCategoryIcons().get(
                            track.netPoi.category));
                }
            } else {
                viewHolder.notesText.setMaxLines(3);
                viewHolder.poiLayout.setVisibility(View.GONE);
            }

            // Pending videos spin while uploading or finishing, show the error icon when failed,
            // the pause icon when waiting or paused.
            if (track.needUpload) {
                if(track.isVideo){
                    if(track.mVideoInfo.uploadStatus == 2 || (track.mVideoInfo.uploadStatus == 4 && track.mVideoInfo.videoProgress < 100 ) ){
                        syncAnimation = AnimationUtils.loadAnimation(activity,R.anim.rotate);
                        syncAnimation.setInterpolator(interpolator);
                        viewHolder.syncImage.setImageResource(R.drawable.img_sync_ing);
                        viewHolder.syncImage.setVisibility(View.VISIBLE);
                        viewHolder.syncImage.clearAnimation();
                        viewHolder.syncImage.startAnimation(syncAnimation);
                    }else if(track.mVideoInfo.uploadStatus == 3){
                        viewHolder.syncImage.setImageResource(R.drawable.video_status_error);
                        viewHolder.syncImage.setVisibility(View.VISIBLE);
                        viewHolder.syncImage.clearAnimation();
                    }else if(track.mVideoInfo.uploadStatus == 1 || track.mVideoInfo.uploadStatus == 0){
                        viewHolder.syncImage.setImageResource(R.drawable.video_status_pause);
                        viewHolder.syncImage.setVisibility(View.VISIBLE);
                        viewHolder.syncImage.clearAnimation();
                    }else{
                        viewHolder.syncImage.setVisibility(View.GONE);
                        viewHolder.syncImage.clearAnimation();
                    }
                }else{
                    viewHolder.syncImage.setImageResource(R.drawable.img_sync_ing);
                    viewHolder.syncImage.setVisibility(View.GONE);
                    viewHolder.syncImage.clearAnimation();
                }
                // A track in the video manager's current queue spins, whatever its status above.
                boolean isInQueue = UploadVideoManger.getInstance(AMapTripEditActivity.this).getCurrentTracks().contains(track);
                if(isInQueue){
                    syncAnimation = AnimationUtils.loadAnimation(activity,R.anim.rotate);
                    syncAnimation.setInterpolator(interpolator);
                    viewHolder.syncImage.setImageResource(R.drawable.img_sync_ing);
                    viewHolder.syncImage.setVisibility(View.VISIBLE);
                    viewHolder.syncImage.clearAnimation();
                    viewHolder.syncImage.startAnimation(syncAnimation);
                }
                viewHolder.uploadProgress.setVisibility(View.INVISIBLE);

            } else {
                // Uploaded tracks show the finished icon with no animation.
                viewHolder.syncImage.setVisibility(View.VISIBLE);
                viewHolder.syncImage.clearAnimation();
                viewHolder.syncImage.setImageResource(R.drawable.img_sync_finish);
                viewHolder.uploadProgress.setVisibility(View.INVISIBLE);
            }
            if (track.isVideo){
                viewHolder.videoFlagImage.setVisibility(View.VISIBLE);
                // Video rows keep the bar visible until progress reaches 100.
                if(track.mVideoInfo.videoProgress< 100){
                    viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.uploadProgress.setVisibility(View.INVISIBLE);
                }
                viewHolder.uploadProgress.setProgress(track.mVideoInfo.videoProgress);
                // The click listener reads this tag: VideoInfo for videos, the source path for
                // photos.
                viewHolder.photoView.setTag(tagFirstId, track.mVideoInfo);
            } else {
                viewHolder.videoFlagImage.setVisibility(View.GONE);
                viewHolder.uploadProgress.setVisibility(View.INVISIBLE);
                viewHolder.photoView.setTag(tagFirstId, track.photoSource);
            }

            // The literal text null counts as no photo.
            if (track.photo != null && !track.photo.isEmpty() && !track.photo.equals("null")) {
                viewHolder.photoView.setVisibility(View.VISIBLE);

                // sourceType 3 marks tracks from the server, whose photo is a URL; a video's local
                // cover frame is preferred when present.
                if (track.sourceType == 3) {
                    viewHolder.photoView.setTag(tagFourthId, true);
                    if(!track.isVideo){
                        viewHolder.photoView.setTag(tagFirstId, track.photo);
                    }
                    if(track.isVideo){
                        if(!TextUtils.isEmpty(track.mVideoInfo.localCover)){
                            FrescoManager.loadFile(track.mVideoInfo.localCover).resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }else if (!TextUtils.isEmpty(track.photo)){
                            FrescoManager.loadUrl(track.photo).resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }else{
                            FrescoManager.loadFile("").resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }
                    }else{
                        if (!TextUtils.isEmpty(track.photo)) {
                            FrescoManager.loadUrl(track.photo).resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }else{
                            FrescoManager.loadFile("").resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }
                    }

                } else {
                    viewHolder.photoView.setTag(tagFourthId, false);
                    File photoFile;
                    if(track.isVideo){
                        if (!TextUtils.isEmpty(track.photo)) {
                            FrescoManager.loadFile(track.photo).resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }else if(!TextUtils.isEmpty(track.mVideoInfo.localCover)){
                            FrescoManager.loadFile(track.mVideoInfo.localCover).resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }else{
                            FrescoManager.loadFile("").resize(thumbnailSize, thumbnailSize).into(viewHolder.photoView);
                        }
                    }else{
                        // Local photos: edit mode uses the stored path; the ongoing trip rebases
                        // it onto the current trip's folder, and only an existing file is loaded.
                        if (isEditTrip) {
                            photoFile = new File(track.photo);
                        } else {
                            photoFile = new File(ImageUtility.rebasePath(track.photo,
                                    currentTrip.id));
                        }
                        if (photoFile.exists()) {
                            FrescoManager.loadFile(photoFile.getAbsolutePath()).resize(thumbnailSize, thumbnailSize)
                                    .into(viewHolder.photoView);
                        }
                    }

                }
            } else {
                viewHolder.photoView.setVisibility(View.GONE);
            }

            if (!track.notes.isEmpty()) {
                viewHolder.notesText.setText(track.notes);
            } else {
                viewHolder.notesText.setText("");
            }

            viewHolder.timeText.setText(date);

            // The last row hides its footer so the timeline ends there.
            if (position + 1 == getCount()) {
                viewHolder.footerImage.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.footerImage.setVisibility(View.VISIBLE);
            }


            return convertView;
        }

        private void setPositionTag(View view, int position) {
            view.setTag(tagSecondId, position);
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // No row type pins, so all rows scroll like a plain list.
            return false;
        }
    }

    /**
     * Holds one row's views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView headImage;
        ImageView footerImage;
        SimpleDraweeView photoView;
        TextView dateText;
        EllipsizingTextView notesText;
        TextView timeText;
        TextView locationText;
        TextView poiNameText;
        ImageView poiCategoryImage;
        TextView commentText;
        RelativeLayout poiLayout;
        ImageView syncImage;
        ProgressBar uploadProgress;
        ImageView videoFlagImage;
        ImageView videoActionImage;
        TextView videoStatusText;

    }

    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Fires for setText calls too, so name updates made by refreshTrackList or
            // initHeaderViews also mark the name as edited.
            nameEdited = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Turns each HTTP reply into a Message for messageHandler, updating the trip center first
     * where the reply carries data.
     */
    private HttpTask.EventListener netListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int arg) {
        }

        @Override
        public void onReturnValues(String response, int requestCode, int statusCode) {
            Message msg = new Message();
            msg.arg1 = requestCode;
            // Status 0 is treated as no network; edit mode sends -2 with the request code in arg2
            // so a gallery import can still count the item.
            if (statusCode == 0) {
                if (isEditTrip) {
                    msg.arg1 = -2;
                    msg.arg2 = requestCode;
                } else {
                    msg.arg1 = -1;
                }
            } else if (requestCode == 20) {

                if (statusCode == 200) {
                    // A 200 ends the local recording outside edit mode, or in edit mode when the
                    // ongoing trip's server id is the edited tripId.
                    if (!isEditTrip || (tripCenter.getCurrentTrip() != null
                            && netIdDbManager.getNetId(tripCenter.getCurrentTrip().id, 0) == tripId)) {
                        tripCenter.stopTrip();
                    }
                    NetTrip netTrip = BeanFactory.parseTripDetail(response);
                    msg.obj = netTrip;
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = 0;
                }

            } else if (requestCode == 12) {
                if (statusCode == 200) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = 0;
                }
            } else if (requestCode == 21) {
                // A saved rename or cover clears the secondary trip's upload flag and sets the
                // need-sync flag that finishWithResult reads.
                Trip trip = tripCenter.getSecondaryTrip();
                if (statusCode == 200 && trip != null) {
                    trip.needUpload = false;
                    tripCenter.updateTrip(trip);
                    Utility.setNeedSync(activity, true);
                }
            } else if (requestCode >= 1000) {
                // requestCode - 1000 is the index into pendingTracks given by uploadWhenReady.
                int position = requestCode - 1000;
                msg.arg1 = requestCode;
                Track track = pendingTracks.get(position);

                if (statusCode == 200) {
                    msg.arg2 = 1;
                    try {
                        JSONObject photoJSON = new JSONObject(response);
                        // A 200 body carries the new waypoint id and mileage; the track is marked
                        // uploaded, the trip start time updated, and a local copy made when the
                        // ongoing trip is the edited one.
                        long wayId = photoJSON.getLong("id");
                        track.needUpload = false;
                        track.netTrackId = wayId;
                        track.mileage_added = photoJSON.optDouble("mileage_added");
                        tripCenter.updateTripStartTime(track);
                        Utility.setNeedSync(activity, true);
                        msg.obj = track;

                        saveSyncedTrack(track);
                    } catch (JSONException e) {
                        // A body without an id, or a failed status, removes the local track; on
                        // failure the parsed prompt text goes to the handler.
                        tripCenter.removeTrack(track);
                    }
                } else {
                    tripCenter.removeTrack(track);
                    msg.arg2 = 0;
                    msg.obj = Utility.parsePrompt(response);

                }
            } else if (requestCode == 999) {
                if (statusCode == 200) {
                    // Waypoint reply for request 999: privacy first, then server ids copied onto
                    // the local tracks.
                    NetWayPoints netWayPoints = BeanFactory.parseWayPoints(response);
                    tripPrivacy = netWayPoints.privacy;

                    // copy the server track ids onto the local tracks
                    if (isLocalSyncNeeded()) {
                        tracks = tripCenter.getTracksByTripId(currentTrip.id);
                        tracks.addAll(tripCenter.getTracksWithPhotoBySourceType(currentTrip.id, (int) currentTrip.netId));
                    } else {
                        if (isEditTrip) {
                            currentTrip = tripCenter.getSecondaryTrip();
                        } else {
                            currentTrip = tripCenter.getCurrentTrip();
                        }
                        tracks = tripCenter.getMainTracks();
                    }
                    List<Long> trackNetIds = new ArrayList<Long>();

                    // Server track ids are flattened in day order.
                    ArrayList<NetDay> days = netWayPoints.days;
                    if (days != null && days.size() > 0) {
                        for (int i = 0; i < days.size(); i++) {
                            NetDay netDay = days.get(i);
                            for (int j = 0; j < netDay.tracks.size(); j++) {
                                trackNetIds.add(netDay.tracks.get(j).id);
                            }
                        }
                    }
                    // Ids are paired by index only when both lists have the same size; otherwise
                    // no id is copied.
                    if (tracks.size() == trackNetIds.size()) {
                        for (int i = 0; i < tracks.size(); i++) {
                            Track netTrack = tracks.get(i);
                            netTrack.netTrackId = trackNetIds.get(i);
                        }
                    }
                    if (isEditTrip) {
                        currentTrip = tripCenter.getSecondaryTrip();
                    } else {
                        currentTrip = tripCenter.getCurrentTrip();
                    }
                    // The stored ids let later uploads and broadcasts match rows by server id.
                    tripCenter.updateTracks(tracks);
                }
            }
            // Code 999 matches no handler branch; 21 only closes the progress dialog.
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onReturnBytes(byte[] response, int requestCode, int statusCode) {

        }

    };

    /**
     * Runs in edit mode when the browse screen handed over waypoints: each server track becomes a
     * local Track of the secondary trip, all are inserted in one batch, and the list is attached
     * afterwards.
     */
    AsyncTask<Void, Void, Void> loadTracksTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            int tracksCount = sharedWayPoints.trackCount;

            List<Track> tracks = new ArrayList<Track>();

            for (int i = 0; i < tracksCount; i++) {
                // getNetTrack maps the flat index onto a day and a track within it.
                NetTrack netTrack = getNetTrack(i);
                Track track = new Track();
                track.tripId = currentTrip.id;
                track.type = 1;
                track.time = netTrack.dateAdded;
                track.notes = netTrack.text;
                // loading thumbnail first
                track.photo = netTrack.photoSmall;
                // A waypoint with no small photo falls back to its video cover.
                if (TextUtils.isEmpty(track.photo) && netTrack.videoInfo != null && ! TextUtils.isEmpty(netTrack.videoInfo.cover)) {
                    track.photo = netTrack.videoInfo.cover;
                }
                track.bigPhoto = netTrack.photo;
                // sourceType 3 marks server tracks, which getView loads by URL and the click opens
                // as net photos.
                track.sourceType = 3;
                track.isShare = false;
                track.needUpload = false;
                track.netTrackId = netTrack.id;
                track.timeZone = netTrack.timeZone;

                // A server position of 0,0 counts as no position and becomes 2000.0, the value the
                // map code skips.
                if (netTrack.latitude == 0.0 && netTrack.longitude == 0.0) {
                    track.earthLatitude = 2000.0;
                    track.earthLongitude = 2000.0;
                    track.marsLatitude = 2000.0;
                    track.marsLongitude = 2000.0;
                } else {
                    track.earthLatitude = netTrack.latitude;
                    track.earthLongitude = netTrack.longitude;
                    track.marsLatitude = netTrack.marsLatitude;
                    track.marsLongitude = netTrack.marsLongitude;
                }

                // Missing zones, including the text null, fall back to the device zone.
                if (track.timeZone == null || track.timeZone.isEmpty() || track.timeZone.equals("null")) {
                    track.timeZone = TimeZone.getDefault().getID();
                }
                track.privacySettings = netTrack.privacy;
                track.dataReady = true;

                NetPoi netPoi = netTrack.netpoi;
                if (netPoi != null) {
                    netPoi.tripId = currentTrip.id;
                    long poiId = tripCenter.insertPoi(netPoi);
                    if (poiId > 0) {
                        track.poi_id = poiId;
                    }
                }

                if (netTrack.videoInfo != null && !TextUtils.isEmpty(netTrack.videoInfo.url)) {
                    track.mVideoInfo = netTrack.videoInfo;
                    track.mVideoInfo.isVideo = true;
                    track.mVideoInfo.duration = netTrack.videoInfo.duration;
                    // Zero duration leaves videoId empty, which the photo click treats as still
                    // transcoding.
                    if (track.mVideoInfo.duration == 0) {
                        track.mVideoInfo.videoId = "";
                    } else {
                        track.mVideoInfo.videoId = netTrack.videoInfo.url;
                    }
                    track.mVideoInfo.videoNeedUpload = false;
                    // Server videos are complete: status 4, progress 100, no upload needed.
                    track.mVideoInfo.uploadStatus = 4;
                    track.mVideoInfo.videoProgress = 100;
                    track.isVideo = true;
                }
                track.netTripId = netTrack.tripId;

                tracks.add(track);
                Logger.debug("debug","for track.bigPhtot = "+track.bigPhoto);

            }
            tripCenter.insertTracks(tracks);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void v) {
            // Back on the main thread the adapter is attached, listLoaded cleared so onResume
            // refreshes, and the list filled.
            progressLayout.setVisibility(View.GONE);
            trackList.setAdapter(adapter);
            listLoaded = false;
            refreshTrackList();
            super.onPostExecute(v);
        }
    };

    /**
     * Walks the days adding their sizes until the running total passes the index. With days of 3
     * and 2 tracks, index 4 skips day 0 (total 3) and returns track 1 of day 1; an index past the
     * end returns null.
     */
    public NetTrack getNetTrack(int netTrackNum) {
        int daysCount = sharedWayPoints.days.size();
        int tracks = 0;
        for (int i = 0; i < daysCount; i++) {
            NetDay netDay = sharedWayPoints.days.get(i);
            int tracksInDays = netDay.tracks.size();
            if (tracks + tracksInDays > netTrackNum) {
                return netDay.tracks.get(netTrackNum - tracks);
            } else {
                tracks += tracksInDays;
            }
        }
        return null;
    }

    /**
     * Deletes the whole track folder on a worker thread to keep file work off the main thread.
     */
    public void clearCacheAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PathUtility.deleteRecursive(PathUtility.getTrackDir());
            }
        }).start();
    }

    /**
     * Blocks while the photo is prepared, so it is called from the gallery task's background
     * thread; it then geocodes and uploads as request 1000 + position.
     */
    public void uploadWhenReady(Track track, int position) {
        boolean dataReady = track.dataReady;

        boolean fetchSuccess = true;
        int count = 0;
        // Polls every 2 seconds; the fifth wait, about 10 seconds in, asks MakePhotoService again,
        // and after 16 waits, about 32 seconds, it gives up.
        while (true) {
            if (dataReady) {
                break;
            } else {
                try {
                    // wait for the photo to be prepared
                    Thread.sleep(2000);
                    count++;
                    Logger.e("read_time:" + count);
                    if (count == 5) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), MakePhotoService.class);
                        intent.setAction("task");
                        intent.putExtra("sourcePath", track.photoSource);
                        intent.putExtra("sourceType", track.sourceType);
                        intent.putExtra("targetPath", track.photo);
                        startService(intent);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // dataReady is read again from the stored track on each pass.
                Track newTrack = tripCenter.getTrackById(track.id);
                if (newTrack != null) {
                    dataReady = newTrack.dataReady;
                    Logger.e("sync track  = " + track.toString());
                }
                if (count > 15) {
                    fetchSuccess = false;
                    break;
                }
            }
        }
        // Tracks with a position get city, country code and province from reverse geocoding of the
        // converted coordinates.
        if (track.earthLatitude != 2000.0 && track.earthLongitude != 2000.0) {
            com.oblarel.bean.Location location = AMapLocationUtility.reverseGeocode(track.marsLongitude, track.marsLatitude,activity);
            track.city = location.region;
            track.countryCode = location.countryCode;
            track.province = location.province;
        }
        // The waypoint is attached to the edited trip's server id.
        track.netTripId = currentTrip.netId;
        if (fetchSuccess) {
            new NetTrackManager(getApplicationContext()).addWaypoint(track, 1000
                    + position, netListener, "sync_service");
        } else {
            // A photo that never became ready is reported as code 41 with its zero-based position.
            Message msg = new Message();
            msg.arg1 = 41;
            msg.arg2 = position;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Required by View.OnClickListener; each view has its own listener instead.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Edit mode finishes the trip in the trip center and returns OK when the need-sync flag is
     * set, or OK with the new cover when only the cover changed; other exits set no result.
     */
    private void finishWithResult() {
        if (isEditTrip) {
            tripCenter.finishTrip();
            if (Utility.isNeedSync(activity)) {
                setResult(RESULT_OK, new Intent());
            } else {
                if (!TextUtils.isEmpty(newCoverPath) && !newCoverPath.equals(currentTrip.cover)) {
                     Intent intent = new Intent();
                     intent.putExtra("cover", newCoverPath);
                     setResult(RESULT_OK, intent);
                }
            }
        }
        Utility.closeKeyBordForce(tripNameEdit);
        activity.finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Imports the chosen gallery photos and videos as tracks.
     */
    private class GalleryAsyncTask extends AsyncTask<ArrayList<PhotoPoi>, String, Void> {

        /**
         * The progress dialog is built once, cannot be cancelled, and its counter starts at 0 of
         * photoCount on each import.
         */
        @Override
        protected void onPreExecute() {
            if (galleryDialog == null) {
                galleryDialog = new android.app.AlertDialog.Builder(activity).setCancelable(false).create();
                View galleryView = LayoutInflater.from(activity).inflate(R.layout.gallery_photo_dialog, null);
                galleryCountText = (TextView) galleryView.findViewById(R.id.tvGalleryPhotoCount);
                galleryCountText.setText(" 0/" + photoCount);
                // Builder.create returns an android.app.AlertDialog, so the dialog is shown
                // through the analytics helper.
                if (!(galleryDialog instanceof android.app.AlertDialog)) {
                    galleryDialog.show();
                } else {
                    VdsAgent.showDialog(galleryDialog);
                }
                // The layout goes in after showing, replacing the default alert content.
                galleryDialog.setContentView(galleryView);
            } else {
                galleryCountText.setText(" 0/" + photoCount);
                if (!(galleryDialog instanceof android.app.AlertDialog)) {
                    galleryDialog.show();
                } else {
                    VdsAgent.showDialog(galleryDialog);
                }
            }
        }

        @Override
        protected Void doInBackground(ArrayList<PhotoPoi>... photoPois) {
            // index runs across all pois so each image's position matches the photoCount
            // numbering.
            int index = 0;
            ArrayList<PhotoPoi> photoPoiList = photoPois[0];
            int sublistSize = photoPoiList.size();
            for (int i = 0; i < sublistSize; i++) {
                PhotoPoi poi = photoPoiList.get(i);
                if (poi.images != null && poi.images.size() > 0) {
                    // Each poi's images are reversed in place before import.
                    Collections.reverse(poi.images);
                    for (Image image : poi.images) {
                        importOnePhoto(image, poi.poi, index);
                        index++;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... value) {
            galleryCountText.setText(value[0]);
        }

        @Override
        protected void onPostExecute(Void v) {
            // Outside edit mode the dialog closes and the list reloads here; in edit mode the
            // upload messages close it, and galleryRunning is cleared in both cases.
            photoPois = null;
            if (!isEditTrip) {
                if (galleryDialog != null && galleryDialog.isShowing()) {
                    galleryDialog.dismiss();
                }
                refreshTrackList();
            }
            galleryRunning = false;
            super.onPostExecute(v);
        }

        private Bitmap createVideoThumb(String videoPath,int width,int height,int kind){
            Bitmap bitmap = null;
            // The frame is cut to the requested size; OPTIONS_RECYCLE_INPUT frees the full frame.
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            return bitmap;
        }

        /**
         * Creates one track from a gallery photo or video: thumbnail, position, zone, time from
         * EXIF and poi, then stores it and starts photo generation or upload.
         */
        public void importOnePhoto(Image image, NetPoi netPoi, int position) {
            Bitmap originalThumb = null;
            // RGB_565 uses two bytes per pixel for the thumbnail decode.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inJustDecodeBounds = false;

            String videoFrame = "";
            // Images use the system MINI_KIND thumbnail; videos without a given thumbnail get an
            // 80 dp one, and every video saves a frame as its local cover.
            if(image.isImage()){
                originalThumb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), image.imageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, opts);
            }else{
                if(TextUtils.isEmpty(image.getVideoThum())){
                    originalThumb = createVideoThumb(image.mediaPath, Utility.dipToPx(activity,80.0f), Utility.dipToPx(activity,80.0f), MediaStore.Video.Thumbnails.MINI_KIND);
                }
                videoFrame = ImageUtility.saveVideoFrame(image.mediaPath);
            }


            Matrix matrix = new Matrix();
            long timestamp = System.currentTimeMillis();

            File thumbFile = null;
            if (originalThumb != null) {
                // The thumbnail is rotated by the image orientation and written as JPEG at quality
                // 100; an existing file of that name is left alone.
                matrix.postRotate(image.orientation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(originalThumb, 0, 0, originalThumb.getWidth(), originalThumb.getHeight(),
                        matrix, true);
                thumbFile = new File(PathUtility.getTrackPhotoThumbnailDir(currentTrip.id), timestamp + imageSuffix);
                FileOutputStream fos;
                try {
                    if (thumbFile.createNewFile()) {
                        fos = new FileOutputStream(thumbFile);
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Full-size photo path with the same timestamp; MakePhotoService is asked further down
            // to write it.
            File photoFile = new File(PathUtility.getTrackPhotoDir(currentTrip.id), timestamp + imageSuffix);


            final Track track = new Track();

            track.mVideoInfo = new VideoInfo();
            track.mVideoInfo.localCover = videoFrame;
            track.mVideoInfo.videoPath =image.mediaPath;
            track.isVideo = !image.isImage();
            if(track.isVideo){
                BitmapFactory.Options videoOp = new BitmapFactory.Options();
                videoOp.inJustDecodeBounds = true;
                // A bounds-only decode reads the cover's size without loading pixels.
                BitmapFactory.decodeFile(track.mVideoInfo.localCover,videoOp);
                track.mVideoInfo.width = videoOp.outWidth;
                track.mVideoInfo.height = videoOp.outHeight;
                track.mVideoInfo.duration = ImageUtility.getVideoDurationSeconds(track.mVideoInfo.videoPath);
                // cosName is a formatted timestamp followed by the video's file suffix.
                track.cosName = Utility.formatFileTimestamp(System.currentTimeMillis()) + FileUtil.getFileSuffix(track.mVideoInfo.videoPath);
            }
            track.tripId = currentTrip.id;
            track.type = 1;
            track.needUpload = true;
            track.shown = 1;
            if(!image.isImage()){
                if(!TextUtils.isEmpty(image.getVideoThum())){
                    track.photo = image.getVideoThum();
                }else{
                    // Without a given thumbnail the saved one is used, or else the frame.
                    track.photo = thumbFile != null ? thumbFile.getPath() : videoFrame;
                }
            }else{
                track.photo = photoFile.getPath();
            }
            // Sharing follows the trip's share setting.
            track.isShare = currentTrip.isSinaShare;
            track.photoSource = image.uri.toString();
            track.sourceType = 1;
            track.dataReady = false;

            // Image coordinates count only when both are non-zero; correctCoordinate returns
            // longitude at index 0 and latitude at index 1.
            if (image.latitude != 0 && image.longitude != 0) {
                track.earthLatitude = image.latitude;
                track.earthLongitude = image.longitude;
                double[] correctedCoordinates = AMapLocationUtility.correctCoordinate(image.longitude, image.latitude,
                        getApplicationContext());
                track.marsLatitude = correctedCoordinates[1];
                track.marsLongitude = correctedCoordinates[0];

                track.timeZone = AMapLocationUtility.getTimeZoneId(track.earthLongitude, track.earthLatitude,
                        getApplicationContext());
            } else {
                // Otherwise the nearest track by time within the trip center's limit lends its
                // position, or the track gets 2000.0 for no position.
                Track nearestTrack = tripCenter.getNearestTrackWithinLimit(image.dateTaken);
                if (nearestTrack != null) {
                    track.earthLatitude = nearestTrack.earthLatitude;
                    track.earthLongitude = nearestTrack.earthLongitude;
                    track.marsLatitude = nearestTrack.marsLatitude;
                    track.marsLongitude = nearestTrack.marsLongitude;

                    track.timeZone = AMapLocationUtility.getTimeZoneId(track.earthLongitude, track.earthLatitude,
                            getApplicationContext());
                } else {
                    track.earthLatitude = 2000.0;
                    track.earthLongitude = 2000.0;
                    track.marsLatitude = 2000.0;
                    track.marsLongitude = 2000.0;
                }
            }

            if (track.timeZone == null || track.timeZone.isEmpty() ) {
                track.timeZone = TimeZone.getDefault().getID();
            }

            ExifInterfaceImpl exifParser = null;
            String dateTime = null;
            try {
                // All EXIF tags go into a JSON object under {TIFF} beside VERSION ANDROID; a read
                // error leaves exif and dateTime unset.
                exifParser = new ExifInterfaceImpl(image.path);
                Iterator<String> iter = exifParser.getTagNames().iterator();
                JSONObject tiffData = new JSONObject();
                while (iter.hasNext()) {
                    String tagName = iter.next();
                    Object tagValue = exifParser
                            .getAttribute(tagName);
                    tiffData.put(tagName, tagValue);
                }
                JSONObject root = new JSONObject();
                root.put("VERSION", "ANDROID");
                root.put("{TIFF}", tiffData);
                track.exif = root.toString();

                dateTime = exifParser.getAttribute("DateTime");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The EXIF DateTime is parsed in the track's zone with the pattern yyyy:MM:dd
            // HH:mm:ss; without it the gallery's date taken is used.
            if (dateTime != null && !dateTime.isEmpty()) {
                track.time = Utility.parseDateInZone(dateTime, track.timeZone,
                        "yyyy:MM:dd HH:mm:ss");
            } else {
                track.time = image.dateTaken;
            }

            // A time of -1 falls back to now.
            if (track.time == -1) {
                track.time = System.currentTimeMillis();
            }


            // The poi is stored under this trip and linked when the insert returns a positive id.
            if (netPoi != null) {
                netPoi.tripId = currentTrip.id;
                long netPoiId = tripCenter.insertPoi(netPoi);
                if (netPoiId > 0) {
                    track.netPoi = netPoi;
                    track.poi_id = netPoiId;
                }
            }

            if (isEditTrip) {
                // The database id doubles as editId, the row key until a server id exists.
                long id = tripCenter.insertTrack(track);
                track.id = (int) id;
                track.editId = (int) id;
                track.netTripId = currentTrip.netId;
                track.mVideoInfo.videoNeedUpload = true;
                tripCenter.updateTripStartTime(track);

                // update local photo list and database
                pendingTracks.add(track);
                // Videos are copied into the ongoing trip when it is the edited one, then added to
                // the list on the UI thread through trackList.post.
                if(track.isVideo){
                    if(!isLocalSyncNeeded()){
                        saveVideoTrack(track);
                    }
                    trackList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!tracks.contains(track)) {
                                tracks.add(track);
                            }
                            if (!adapter.items.contains(track)) {
                                adapter.items.add(track);
                            }
                            adapter.notifyDataSetChanged();
                            trackList.setSelection(adapter.getCount());
                        }
                    });
                    publishProgress((position + 1) + "/" + photoCount);
                    // After the last item the dialog closes and the matching upload service
                    // starts.
                    if((position + 1) == photoCount) {

                        trackList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (galleryDialog != null && galleryDialog.isShowing()) {
                                    galleryDialog.dismiss();
                                }
                            }
                        });
                        if(!isLocalSyncNeeded()){
                            syncIntent = new Intent();
                            syncIntent.setClass(getApplicationContext(), SyncService.class);
                            syncIntent.setAction(ACTION_SYNC);
                            startService(syncIntent);
                        }else{
                            Intent intent = new Intent(AMapTripEditActivity.this, UploadTrackService.class);
                            startService(intent);
                        }

                    }
                }
            } else {
                publishProgress((position + 1) + "/" + photoCount);

                // Outside edit mode the track waits for upload with status 0 and is added to the
                // list through the main-thread handler.
                track.mVideoInfo.videoNeedUpload = true;
                track.mVideoInfo.uploadStatus = 0;
                tripCenter.addTrack(track);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.items.add(track);
                        adapter.notifyDataSetChanged();
                        trackList.setSelection(adapter.getCount());
                    }
                });
            }

            // Photos are written by MakePhotoService from the source URI to track.photo; in edit
            // mode each is then uploaded in turn, blocking this background thread.
            if(!track.isVideo){
                Intent intent = new Intent();
                intent.setClass(activity, MakePhotoService.class);
                intent.setAction("task");
                intent.putExtra("sourcePath", track.photoSource);
                intent.putExtra("sourceType", track.sourceType);
                intent.putExtra("targetPath", track.photo);
                startService(intent);

                if (isEditTrip) {
                    uploadWhenReady(track, position);
                }
            }

        }
    }

    /**
     * Shows the cover once the photo service reports a written file, then unregisters itself.
     */
    private class PhotoReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !"makePhotoEnd".equals(action)) {
                return;
            }
            String path = intent.getStringExtra("targetPath");
            if (path != null) {
                loadCoverFromFile(path, coverView);
                unregisterReceiver(photoReadyReceiver);
                photoReadyReceiver = null;
            }
        }

    }

    /**
     * True when editing a synced trip that is not the ongoing local trip.
     */
    private boolean isLocalSyncNeeded() {
        // Only an edited trip with a server id can need it, and a current trip with the same name
        // counts as the same trip: editing X while the ongoing trip is also named X returns false.
        if(isEditTrip && currentTrip != null && currentTrip.netId > 0){
            Trip netCurrentTrip = tripCenter.getCurrentTrip();
            if(netCurrentTrip!= null && netCurrentTrip.name.equals(currentTrip.name)){
                return false;
            }else{
                return true;
            }
        }else{
            return false;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A pending name edit is saved first and the tap goes no further.
        if (nameEdited) {
            saveTripName();
        } else {
            // Taps that Utility.isIntervalElapsed(200) rejects, or made before any position is
            // known, are ignored.
            if(!Utility.isIntervalElapsed(200) || marsLatLng == null){
                return;
            }
            AMapTripEditMapActivity.start(this, isEditTrip, marsLatLng.latitude, marsLatLng.longitude);
            if (currentTrip == null) {
                TCAgent.onEvent(activity, getString(R.string.talking_data_trip_create_null_trip),
                        getString(R.string.talking_data_trip_create_null_trip_track));
            }
        }
    }


    /**
     * Receives video upload states from the local broadcast manager and writes them into both
     * tracks and adapter.items at the matching index.
     */
    private void registerVideoReceiver(){
        videoStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                final int id = intent.getIntExtra("id",-1);
                final int progress = intent.getIntExtra("key_progress",0);
                long netId = intent.getLongExtra("net_id", -1);
                final int editId = intent.getIntExtra("edit_id", -1);
                // A probe Track for indexOf, keyed like the rows: server id or editId in edit
                // mode; the match is then checked again by id, positive server id or editId.
                final Track compareTrack = new Track();
                compareTrack.id = id;
                if(isEditTrip){
                    if(netId>0){
                        compareTrack.netTrackId = netId;
                    }else{
                        compareTrack.editId = editId;
                    }
                }

                if (tracks != null && !tracks.isEmpty()) {
                    int updatePosition = tracks.indexOf(compareTrack);
                    if (updatePosition >= 0 && updatePosition < tracks.size()) {
                        final Track updateTrack = tracks.get(updatePosition);
                        if (updateTrack != null && updateTrack.mVideoInfo != null) {
                            if (updateTrack.id == id
                                    || (updateTrack.netTrackId == netId && updateTrack.netTrackId > 0)
                                    || (updateTrack.editId == editId)) {
                                if (updatePosition < adapter.items.size()) {
                                    // Actions map to uploadStatus: wait 0, pause 1, upload 2, fail
                                    // 3, complete 4; pause and fail also store the progress.
                                    if ("com.oblarel.trip.videowait".equals(action)) {
                                        updateTrack.mVideoInfo.uploadStatus = 0;
                                        adapter.items.get(updatePosition).mVideoInfo.uploadStatus = 0;
                                    } else if ("com.oblarel.trip.videopause"
                                            .equals(action)) {
                                        updateTrack.mVideoInfo.uploadStatus = 1;
                                        adapter.items.get(updatePosition).mVideoInfo.uploadStatus = 1;
                                        updateTrack.mVideoInfo.videoProgress = progress;
                                        adapter.items.get(updatePosition).mVideoInfo.videoProgress = progress;
                                    } else if ("com.oblarel.trip.videoupload"
                                            .equals(action)) {
                                        updateTrack.mVideoInfo.uploadStatus = 2;
                                        adapter.items.get(updatePosition).mVideoInfo.uploadStatus = 2;
                                    } else if ("com.oblarel.trip.videofail"
                                            .equals(action)) {
                                        updateTrack.mVideoInfo.uploadStatus = 3;
                                        adapter.items.get(updatePosition).mVideoInfo.uploadStatus = 3;
                                        updateTrack.mVideoInfo.videoProgress = progress;
                                        adapter.items.get(updatePosition).mVideoInfo.videoProgress = progress;
                                        // A failed upload whose file is gone gets an extra toast.
                                        File videoFile = new File(updateTrack.mVideoInfo.videoPath);
                                        if(!videoFile.exists()){
                                            ToastUtils.showToast(getApplicationContext(),"上传失败文件不存在");
                                        }
                                    } else if ("com.oblarel.trip.videocomplete"
                                            .equals(action)) {
                                        updateTrack.mVideoInfo.uploadStatus = 4;
                                        adapter.items.get(updatePosition).mVideoInfo.uploadStatus = 4;
                                        // Completion sets 99, not 100, so the row keeps spinning
                                        // until the upload end broadcast marks it done.
                                        updateTrack.mVideoInfo.videoProgress = 99;
                                        adapter.items.get(updatePosition).mVideoInfo.videoProgress = 99;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oblarel.trip.videoupload");
        filter.addAction("com.oblarel.trip.videopause");
        filter.addAction("com.oblarel.trip.videofail");
        filter.addAction("com.oblarel.trip.videocomplete");
        filter.addAction("com.oblarel.trip.videowait");

        localBroadcastManager.registerReceiver(videoStatusReceiver,filter);
    }
}
