/*
 * Shows one trip as a map header plus a scrolling list of its tracks (waypoints), and lets the
 * user add, edit, sync, end or delete it. It works in two modes: the ongoing trip kept on the
 * device, or, when started with isEditTrip, an existing server trip copied into CurrentTripCenter
 * as the edit trip. onCreate reads extras, gets the data centers, builds views and listeners, and
 * refreshTrips later reloads currentTrip, tracks and the adapter from tripCenter. Network replies
 * come into httpListener, which turns them into Messages keyed by event code for messageHandler on
 * the main thread. Sync-service broadcasts reach syncReceiver and trackReceiver, and these two are
 * registered only for the ongoing trip. Gallery imports run in GalleryAsyncTask; in edit mode each
 * photo is uploaded with event index+1000, which lines up with its slot in pendingTracks.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.oblarel.map.OverlayMarkLocation;
import com.oblarel.map.OverlayTrack;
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
import com.oblarel.service.MakePhotoService;
import com.oblarel.service.StrackService;
import com.oblarel.service.SyncService;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.BigDataHolderStrongReference;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.LocationUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.GoogleMapBaseActivity;
import com.oblarel.view.customview.ControllableProgressBar;
import com.oblarel.view.customview.EllipsizingTextView;
import com.oblarel.view.customview.PinnedSectionListView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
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
 * Most behaviour branches on editTrip: true means the screen edits a server trip
 * (tripCenter.getEditTrip, direct NetTripManager calls), false means the ongoing local trip
 * (tripCenter.getCurrentTrip, SyncService and broadcasts). The flag is read from the intent and
 * never changes afterwards.
 */
public class TripEditActivity extends GoogleMapBaseActivity {

    AlertDialog alertDialog;

    private Activity activity;
    private ImageButton backButton;
    private ControllableProgressBar syncProgress;
    private ImageButton settingsButton;
    private ImageView textButton;
    private ImageView photoButton;
    private ImageView photoAlbumButton;

    private MapView mapView;
    private MapController mapController;
    private RelativeLayout positioningLayout;

    /**
     * Live overlay list of mapView, so adding or removing items here changes what the map draws
     * once it is invalidated.
     */
    private List<Overlay> overlays;
    /**
     * Tracks currently listed, in list order; list position p maps to tracks.get(p - 1) because
     * the header view takes position 0.
     */
    private List<Track> tracks;
    private ArrayList<OverlayMarkLocation> locationMarkers;
    /**
     * Applied by both refreshTrips and updateLocation whenever the map is re-centred.
     */
    private int zoomLevel = 16;
    private TripEditBrowseTripAdpter adapter;
    private PinnedSectionListView tracksList;
    private TextView dateText;
    private SimpleDraweeView coverView;
    private ImageButton replaceCoverButton;
    private RelativeLayout tripNameEditLayout;
    private EditText tripNameEdit;
    private TextView tripNameText;

    private RelativeLayout actionBarLayout;
    private View headView;
    /**
     * Incremented for each successful action_upload_end, and reset together with unsyncedCount
     * once the two match at action_sync_end.
     */
    private int syncedCount = 0;
    private int unsyncedCount;

    private ImageView trackStateIcon;

    /**
     * Id returned by the waypoint editor (request 20); buildTrackList turns it into selectedIndex,
     * and refreshTrips sets it back to -1 afterwards.
     */
    private long selectedTrackId;
    /**
     * List position of the selected track, header included (track index + 1), or -1 when no track
     * matched.
     */
    private int selectedIndex = -1;

    private Animation syncRotateAnim;
    private Animation rotateAnim;

    private UserCenter userCenter;
    private CurrentTripCenter tripCenter;
    private LocationCenter locationCenter;
    private NetIdDBManager netIdDb;

    private NetUser user;
    private boolean nameEdited = false;

    /**
     * Mirrors SyncService state: set from SyncService.isSyncing at start, then updated by
     * syncReceiver and by the sync button.
     */
    private boolean syncing;
    private OverlayMarkLocation locationMarker;
    private OverlayTrack trackOverlay;
    private GeoPoint locationPoint;
    private GeoPoint endPoint;
    /**
     * False while paused. It stops updateLocation from re-centring the map and trackReceiver from
     * redrawing the track line.
     */
    private boolean followLocation = true;
    private ImageView bottomShadow;
    private AlertDialog endTripDialog;
    private AlertDialog syncConfirmDialog;
    private AlertDialog deleteTripDialog;
    private AlertDialog wifiSyncDialog;
    private android.app.AlertDialog promptDialog;
    private LinearLayout tabBar;

    private SimpleDraweeView avatarView;

    private String avatarUrl;
    private String tripCoverUrl;
    /**
     * Cover picked in ChoseCoverActivity during this session; when set it is passed back to that
     * activity instead of currentTrip.cover.
     */
    private String coverOverride;

    private Intent syncIntent;
    private RelativeLayout tripEndGuideLayout;
    private ImageView tripEndGuideImage;
    /**
     * Starts from the trip_end_guide preference and becomes false once showTripEndGuide has shown
     * the guide, so refreshTrips stops calling it.
     */
    private boolean tripEndGuideShown;
    private boolean editTrip;

    private Time nowTime;
    private ArrayList<PhotoPoi> photoPois;
    private ProgressDialog progressDialog;

    private Bitmap markerBitmap;
    private ImageView backShadeImage;
    private ArrayList<ChosePhotoActivity.PhotoInfo> photoInfos;

    private android.app.AlertDialog galleryDialog;
    private TextView galleryCountText;
    /**
     * Total number of images to import, summed over every PhotoPoi in startGalleryImport; used as
     * the denominator of the "done/total" progress text and as the end test in messageHandler.
     */
    private int photoCount;
    private Handler mainHandler = new Handler();
    /**
     * True from the start of startGalleryImport until GalleryAsyncTask.onPostExecute, so a second
     * import can't start and onResume skips its refresh meanwhile.
     */
    private boolean galleryRunning = false;
    private LinearLayout progressLayout;
    /**
     * Edit-mode imports only: holds the track at the same index as the import counter c, so the
     * upload reply for event 1000 + c can find its track with pendingTracks.get(event - 1000).
     */
    private List<Track> pendingTracks = new ArrayList<Track>();
    private RelativeLayout photoAlertLayout;
    private ImageView photoAlertImage;
    private Track selectedTrack; // 记录正在编辑的track
    private PopDialog tripPopDialog;
    /**
     * Trip privacy, filled from the waypoints reply (event 999) or from the settings result
     * (request 111), and forwarded to the waypoint editor and settings screen.
     */
    private int privacy = 0;
    private long poiId;
    /**
     * Recording mode, which picks the header icon in refreshTrips: 0 open, 1 walk, 2 riding. It is
     * persisted through loadPrefs/savePrefs under "mode".
     */
    private int trackMode;

    private String photoSuffix=".jpg";

    private String coverPath;
    private String newCoverPath;

    private boolean shareNoNetworkPrompt;
    private boolean shareNoWifiPrompt;
    /**
     * True until the first action_sync_end, when unsyncedCount is re-read from tripCenter once.
     */
    private boolean firstSyncPending = true;
    private Image intentImage;
    private boolean strackPrompt;
    SharedPreferences prefs;

    private boolean editFromBrowse;
    private PopDialog draftPopDialog;
    /**
     * In edit mode it stays true while loadTracksTask is filling the database, so onResume doesn't
     * refresh an empty list; it is set false once the list is ready, which lets later resumes
     * refresh.
     */
    private boolean tracksLoaded = true;

    /**
     * Static, so it is read across instances; loadTracksTask and getNetTrack read it, and onCreate
     * starts that task only when it is non-null.
     */
    public static NetWayPoints wayPoints;
    /**
     * Server id of the trip from the trip_id extra (0 when absent); used to end or delete the
     * edited trip and to tell whether it is the same trip as the device's ongoing one.
     */
    private long tripId;
    Trip currentTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in order: readIntent fills editTrip and currentTrip, initServices
        // then needs currentTrip for the cover URL, bindViews needs avatarUrl and the centers, and
        // bindListeners needs every view that bindViews looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_trip_edit_activity);

        activity = this;
        readIntent();
        initServices();
        bindViews();
        bindListeners();
    }

    /**
     * Copies launch extras into fields; with no intent, all of them keep their defaults (editTrip
     * false, tripId 0).
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            editTrip = intent.getBooleanExtra("isEditTrip",false);
            photoPois = intent.getParcelableArrayListExtra("poi_images");
            intentImage = intent.getParcelableExtra("image");
            editFromBrowse=intent.getBooleanExtra("editTrip_form_browse",false);
            currentTrip=intent.getParcelableExtra("current_trip");

            // With exchange_data the photo list is taken from BigDataHolderStrongReference rather
            // than from extras, and the entry is cleared straight away so the holder stops keeping
            // that list.
            boolean isExchange=intent.getBooleanExtra("exchange_data",false);
            if (isExchange){
                photoInfos= (ArrayList<ChosePhotoActivity.PhotoInfo>)BigDataHolderStrongReference.getInstance().get("exchange_data");
                BigDataHolderStrongReference.getInstance().clear("exchange_data");
            }else {
                photoInfos=intent.getParcelableArrayListExtra("data");
            }

            tripId=intent.getLongExtra("trip_id",0);
        }
    }

    /**
     * user may be null (no signed-in user), and then avatarUrl stays null and no avatar is loaded.
     * currentTrip here is the intent's trip; bindViews replaces it with the trip from tripCenter.
     */
    private void initServices() {
        userCenter = UserCenter.getInstance(this);
        netIdDb = new NetIdDBManager(this);
        user = userCenter.loadCurrentUser();
        if (user != null) {
            avatarUrl = user.avatarNorm;
        }
        if (currentTrip!=null) {
            tripCoverUrl=currentTrip.cover;
        }
        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        locationCenter = LocationCenter.getInstance(getApplicationContext());

    }

    /**
     * Looks up every view, builds the list header, then chooses between edit mode and ongoing mode
     * to decide how tracks reach the adapter.
     */
    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);

        tracksList = (PinnedSectionListView) findViewById(R.id.lvTracks);

        settingsButton = (ImageButton) findViewById(R.id.btnSettings);
        textButton = (ImageView) findViewById(R.id.btn_Text);
        photoButton = (ImageView) findViewById(R.id.btn_Photo);
        tabBar = ((LinearLayout) findViewById(R.id.llTabbar));
        bottomShadow = (ImageView) findViewById(R.id.ivBottomBarShadow);
        photoAlbumButton = (ImageView) findViewById(R.id.btn_Photo_Album);

        syncProgress = (ControllableProgressBar) findViewById(R.id.cpb_Sync);

        progressLayout = (LinearLayout)findViewById(R.id.llProgressDialog);

        photoAlertLayout = (RelativeLayout)findViewById(R.id.rlPhotoAlert);
        photoAlertImage = (ImageView)findViewById(R.id.ivPhotoAlert);
        backShadeImage = (ImageView)findViewById(R.id.ivBackShade);

        tripEndGuideLayout = (RelativeLayout)findViewById(R.id.rlTripEndGuide);
        tripEndGuideImage = (ImageView)findViewById(R.id.ivTripEndGuide);

        actionBarLayout = (RelativeLayout) findViewById(R.id.rlActionbar);
        // The action bar background starts fully transparent; the list gets it as its title view.
        actionBarLayout.getBackground().setAlpha(0);
        tracksList.setTitleView(actionBarLayout);

        progressDialog = new ProgressDialog(this);

        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_blue_cycle);

        // Must run before positioningLayout is used below and before headView is added to the
        // list.
        initHeadView();

        nowTime = new Time();
        nowTime.setToNow();
        adapter = new TripEditBrowseTripAdpter();
        // The header is added before any setAdapter call further down, which older ListView
        // versions require.
        tracksList.addHeaderView(headView);

        prefs = getSharedPreferences("application", Context.MODE_PRIVATE);
        // A one-time photo hint appears two seconds after opening, only when the frist_edit_trip
        // flag is true and this is not an edit; the runnable clears the flag so it does not show
        // again.
        if (prefs.getBoolean("frist_edit_trip", false) && !editTrip) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    photoAlertLayout.setVisibility(View.VISIBLE);
                    prefs.edit().putBoolean("frist_edit_trip", false).commit();
                }
            }, 2000);
        }

        tripEndGuideShown = prefs.getBoolean("trip_end_guide", true);

        // Edit mode hides the positioning, shadow and sync widgets. If server waypoints are
        // already held and we came from browsing, they are written into the database in the
        // background and the progress overlay stays up until loadTracksTask.onPostExecute attaches
        // the adapter. Otherwise the adapter is attached at once and tracksLoaded is cleared so
        // onResume refreshes.
        if (editTrip) {
            positioningLayout.setVisibility(View.GONE);
            bottomShadow.setVisibility(View.GONE);
            syncProgress.setVisibility(View.GONE);
            currentTrip = tripCenter.getEditTrip();

            if (wayPoints != null && editFromBrowse) {
                progressLayout.setVisibility(View.VISIBLE);
                loadTracksTask.execute();
            } else {
                progressLayout.setVisibility(View.GONE);
                tracksList.setAdapter(adapter);
                tracksLoaded = false;
            }

            NetTripManager netTripManager = new NetTripManager(this);
            // Request 999 fetches the trip's waypoints so httpListener can copy their server ids
            // onto the local tracks by position.
            netTripManager.getWaypoints(currentTrip.netId, 999, httpListener);
        } else {
            // Ongoing mode reads the recording mode and sync state from the services, then starts
            // listening for location, track and sync broadcasts, which onDestroy unregisters
            // again.
            currentTrip = tripCenter.getCurrentTrip();
            tracksList.setAdapter(adapter);
            progressLayout.setVisibility(View.GONE);
            trackMode = StrackService.getMode();
            syncing = SyncService.isSyncing();
            loadPrefs();
            registerReceivers();
            rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
            rotateAnim.setInterpolator(new LinearInterpolator());
            if (syncing) {
                syncProgress.startLoading();
            }
            NetTripManager netTripManager = new NetTripManager(this);
            if (currentTrip!=null){
                // Looks up the server id stored for this local trip; 0 is the kind used for trips,
                // while syncTrackToDb saves track ids with 1.
                long tripNetId= netIdDb.getNetId(currentTrip.id, 0);
                netTripManager.getWaypoints(tripNetId, 999, httpListener);
            }
        }
        // When launched with an image, goes straight to the waypoint editor in photo mode with
        // source 1 and the image URI, using request 20 like the other add actions.
        if (intentImage!=null){
            Intent intent = ILocationCenter.buildLocationIntent(locationCenter.getLocation());
            intent.putExtra("trip_name", tripNameEdit.getText().toString());
            intent.setClass(activity, TripAddWayPointActivity.class);
            intent.putExtra("isEditTrip", editTrip);
            intent.putExtra("mode", 1);
            intent.putExtra("source", 1);
            intent.putExtra("uri", intentImage.uri);
            startActivityForResult(intent, 20);
        }
    }

    /**
     * Returns true only if a local file exists at path; the image is then requested at screen
     * size. A URL or a missing file returns false and leaves targetView as it was.
     */
    private boolean loadCoverFile(String path,SimpleDraweeView targetView){
        boolean result=false;
        File f=new File(path);
        if (f.exists()){
            FrescoManager.loadFile(path)
                    .resize(DisplayUtils.getScreenWidth(getApplicationContext()), DisplayUtils.getScreenHeight(getApplicationContext())).into(targetView);
            result=true;
        }
        return result;
    }

    /**
     * Shows the bundled default cover at screen size.
     */
    private void loadDefaultCover(SimpleDraweeView targetView) {
        if (coverView != null) {
            FrescoManager.loadResource(R.drawable.tripedit_defalut_cover)
            .resize(DisplayUtils.getScreenWidth(getApplicationContext()),DisplayUtils.getScreenHeight(getApplicationContext())).into(targetView);
        }
    }

    /**
     * Loads a remote cover at screen size; nothing here checks whether url is empty, so callers
     * test it first.
     */
    private void loadCoverUrl(String url, SimpleDraweeView targetView) {
        FrescoManager.loadUrl(url).resize(DisplayUtils.getScreenWidth(getApplicationContext()), DisplayUtils.getScreenHeight(getApplicationContext())).into(targetView);
    }

    /**
     * Inflates the list header (name, avatar, date, map, cover) and chooses the first cover to
     * show.
     */
    private void initHeadView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        headView = inflater.inflate(R.layout.trip_edit_head_listview, null);
        positioningLayout = (RelativeLayout) headView.findViewById(R.id.rlPositioning);
        positioningLayout.setVisibility(View.VISIBLE);
        tripNameEditLayout = (RelativeLayout) headView.findViewById(R.id.rlTripNameEdit);
        tripNameEdit = (EditText) headView.findViewById(R.id.etTripName);
        tripNameText = (TextView) headView.findViewById(R.id.tvTripName);
        avatarView = (SimpleDraweeView) headView.findViewById(R.id.ivAvatar);
        dateText = (TextView) headView.findViewById(R.id.tvDate);
        mapView = (MapView) headView.findViewById(R.id.mapView);
        mapController = mapView.getController();
        mapView.setBuiltInZoomControls(false);
        // Kept as a field because later overlay changes go through this list.
        overlays = mapView.getOverlays();
        coverView = (SimpleDraweeView) headView.findViewById(R.id.ivCover);
        replaceCoverButton = (ImageButton) headView.findViewById(R.id.ibReplaceCover);
        trackStateIcon = (ImageView) headView.findViewById(R.id.ivTrackState);
        tracksList.setHeadView(headView);

        if (!TextUtils.isEmpty(avatarUrl)) {
            FrescoManager.loadUrl(avatarUrl).into(avatarView);
        }

        // Cover choice: edit mode uses the server URL. Ongoing mode uses the default when there is
        // no trip, and otherwise tries the trip's cover as a local file; if that file is not there
        // yet, it shows the default and waits for MakePhotoService's makePhotoEnd broadcast to
        // swap in the real image.
        if (editTrip) {
            if (!TextUtils.isEmpty(tripCoverUrl)) {
                loadCoverUrl(tripCoverUrl, coverView);
            }
        } else {
            currentTrip = tripCenter.getCurrentTrip();
            if (currentTrip == null) {
                loadDefaultCover(coverView);
            } else if (coverPath != null) {
                loadCoverFile(currentTrip.cover, coverView);
            } else if (!"".equals(currentTrip.cover)) {
                coverView.setTag(currentTrip.cover);
                boolean fileExist=loadCoverFile(currentTrip.cover, coverView);
                if (!fileExist){
                    //文件不存在
                    IntentFilter filter = new IntentFilter("makePhotoEnd");
                    photoReadyReceiver = new PhotoReadyReceiver();
                    registerReceiver(photoReadyReceiver, filter);
                    loadDefaultCover(coverView);
                }
            }
        }
    }

    /**
     * The photo receiver is unregistered here and nulled, so neither PhotoReadyReceiver nor a
     * later pause tries to unregister it a second time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        locationCenter.stopLocating();
        followLocation = false;
        if (photoReadyReceiver != null) {
            unregisterReceiver(photoReadyReceiver);
            photoReadyReceiver = null;
        }
    }

    /**
     * Runs on every return to the screen: restarts location updates, adds a fresh location marker,
     * starts any pending gallery import, refreshes the list when allowed, and reloads the cover.
     */
    @Override
    protected void onResume() {
        super.onResume();
        locationCenter.startLocating();
        if (!editTrip) {
            positioningLayout.setVisibility(View.VISIBLE);

            // The old marker is removed first so only one location marker is ever left in the
            // overlays.
            if (locationMarker != null) {
                overlays.remove(locationMarker);
            }
            locationMarker = new OverlayMarkLocation(markerBitmap);
            locationMarker.setAnchor(0.5F, -0.5F);
            overlays.add(locationMarker);
        }
        // Runs before the refresh check: if an import starts, galleryRunning becomes true and the
        // refresh is left to the import's own completion.
        startGalleryImport();
        // Ongoing mode always refreshes. Edit mode refreshes only after its tracks are loaded
        // (tracksLoaded false), and neither mode refreshes while an import is running.
        if ((!editTrip || !tracksLoaded) && !galleryRunning) {
            refreshTrips();
        }
        followLocation = true;
        showTripEndGuide();
        // In edit mode a cover chosen in this session wins over the stored cover of the edit trip.
        if (editTrip) {
            if (!TextUtils.isEmpty(newCoverPath)) {
                loadCoverUrl(newCoverPath, coverView);
            } else {
                Trip currentTrip = tripCenter.getEditTrip();
                if (currentTrip != null && !TextUtils.isEmpty(currentTrip.cover)) {
                    loadCoverUrl(currentTrip.cover, coverView);
                }
            }

        } else {
            currentTrip = tripCenter.getCurrentTrip();
            if (currentTrip == null) {
                loadDefaultCover(coverView);
            } else if ("".equals(currentTrip.cover)) {
                currentTrip.cover = tripCenter.getDefaultCover();
                coverView.setTag(currentTrip.cover);
                boolean fileExist=loadCoverFile(currentTrip.cover, coverView);
                if (!fileExist){
                    //文件不存在
                    IntentFilter filter = new IntentFilter("makePhotoEnd");
                    photoReadyReceiver = new PhotoReadyReceiver();
                    registerReceiver(photoReadyReceiver, filter);
                    loadDefaultCover(coverView);
                }
            }
        }
        coverView.setVisibility(View.VISIBLE);
        // The replace-cover button is only offered when the trip has more than one photo track;
        // any exception from tripCenter is printed and the button keeps its current visibility.
        try {
            int t = tripCenter.getPhotoTracks().size();
            if (t > 1) {
                replaceCoverButton.setVisibility(View.VISIBLE);
            } else {
                replaceCoverButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the end-trip guide once: only while the trip_end_guide preference is still true and
     * the list has at least one row. It then writes false and clears tripEndGuideShown so
     * refreshTrips stops asking.
     */
    private void showTripEndGuide() {
        SharedPreferences sp = getSharedPreferences("application", Context.MODE_PRIVATE);
        boolean first = sp.getBoolean("trip_end_guide", true);
        if (first && adapter.getCount() > 0) {
            tripEndGuideLayout.setVisibility(View.VISIBLE);
            tripEndGuideShown = false;
            sp.edit().putBoolean("trip_end_guide", false).commit();
        } else {
            tripEndGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Imports gallery photos as tracks off the main thread, shows a "done/total" dialog, and, in
     * edit mode, uploads each track from the same background thread.
     */
    private class GalleryAsyncTask extends AsyncTask<ArrayList<PhotoPoi>, String, Void> {
        @Override
        protected void onPreExecute() {
            // The dialog is built once and reused; the counter is reset to " 0/photoCount" on
            // every run. setContentView comes after showing because an AlertDialog installs its
            // own content when first shown, which would replace a view set earlier.
            if (galleryDialog == null) {
                galleryDialog = new android.app.AlertDialog.Builder(activity).create();
                final View view = LayoutInflater.from(activity).inflate(
                        R.layout.gallery_photo_dialog, null);
                galleryCountText = (TextView)view.findViewById(R.id.tvGalleryPhotoCount);
                galleryCountText.setText(" 0/" + photoCount);
                final android.app.AlertDialog dialog = galleryDialog;
                if (!(dialog instanceof android.app.AlertDialog)) {
                    dialog.show();
                } else {
                    VdsAgent.showDialog((android.app.AlertDialog) dialog);
                }
                galleryDialog.setContentView(view);
            } else {
                galleryCountText.setText(" 0/" + photoCount);
                final android.app.AlertDialog dialog = galleryDialog;
                if (!(dialog instanceof android.app.AlertDialog)) {
                    dialog.show();
                } else {
                    VdsAgent.showDialog((android.app.AlertDialog) dialog);
                }
            }
        }

        @Override
        protected Void doInBackground(ArrayList<PhotoPoi>... params) {
            int count = 0;
            ArrayList<PhotoPoi> poiPhotos = params[0];
            for (int i = 0, size = poiPhotos.size(); i < size; ++i) {
                PhotoPoi photoPoi = poiPhotos.get(i);
                if (photoPoi.images != null && photoPoi.images.size() > 0) {
                    // Reverses the caller's image list in place, which sets the order in which
                    // tracks are saved.
                    Collections.reverse(photoPoi.images);
                    for (Image image : photoPoi.images) {
                        savePhotoTrack(image, photoPoi.poi, count++);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            galleryCountText.setText(values[0]);
        }

        /**
         * Clears photoPois so onResume does not import the same photos again. In ongoing mode the
         * dialog closes and the list refreshes here; in edit mode messageHandler closes it when
         * the last upload reply arrives.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            photoPois = null;
            if (!editTrip) {
                if (galleryDialog != null && galleryDialog.isShowing()) {
                    galleryDialog.dismiss();
                }
                refreshTrips();
            }
            galleryRunning = false;
            super.onPostExecute(aVoid);
        }

        /**
         * Builds one track from a gallery image. It writes a rotated MINI_KIND thumbnail named by
         * the current millisecond into the trip's thumbnail folder, and reserves the same name in
         * the photo folder for MakePhotoService to fill. If no thumbnail can be read, nothing is
         * saved, and in edit mode a null slot is added instead.
         */
        public void savePhotoTrack(Image image, NetPoi poi, int c) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;

            // RGB_565 decoding uses two bytes per pixel, half of the default ARGB_8888, which
            // keeps memory low for large imports.
            Bitmap bmp = MediaStore.Images.Thumbnails
                    .getThumbnail(getContentResolver(), image.id,
                            MediaStore.Images.Thumbnails.MINI_KIND, options);
            Matrix matrix = new Matrix();
            // The same millisecond timestamp names both files; if a file with that name already
            // exists, createNewFile returns false and the thumbnail is not written.
            long time = System.currentTimeMillis();
            if (bmp != null) {
                final Track track = new Track();
                // Rotates by the gallery orientation so the saved thumbnail is upright; for
                // orientation 0 the matrix is the identity.
                matrix.postRotate(image.orientation);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                        matrix, true);
                File file = new File(PathUtility.getThumbnailDir(currentTrip.id), time + photoSuffix);
                try {
                    if (file.createNewFile()) {
                        FileOutputStream fos = new FileOutputStream(file);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This full-size file is not written here; MakePhotoService writes it to
                // targetPath, and photoReady stays false until then.
                File f = new File(PathUtility.getPhotoDir(currentTrip.id), time + photoSuffix);
                track.tripId = currentTrip.id;
                track.type = 1;
                track.needSync = true;
                track.fromGallery = 1;
                track.photo = f.getPath();
                track.isShare = currentTrip.isShare;
                track.sourcePath = image.uri.toString();
                track.sourceType = 1;
                track.photoReady = false;
                // Coordinates are used only when both are non-zero. toMarsCoordinates returns
                // longitude at index 0 and latitude at index 1, which is why the indexes look
                // swapped.
                if (image.latitude != 0 && image.longitude != 0) {
                    track.latitude = image.latitude;
                    track.longitude = image.longitude;
                    double[] latLngData = LocationUtility.toMarsCoordinates(image.longitude, image.latitude,
                            getApplicationContext());
                    track.marsLatitude = latLngData[1];
                    track.marsLongitude = latLngData[0];
                    track.timeZone = LocationUtility.getTimeZone(track.longitude, track.latitude, getApplicationContext());

                } else {
                    // With no GPS data, the position is borrowed from a track that tripCenter
                    // finds for the photo's dateTaken.
                    Track oTrack = tripCenter.getTrackByTime(image.dateTaken);
                    if (oTrack != null) {
                        track.latitude = oTrack.latitude;
                        track.longitude = oTrack.longitude;
                        track.marsLatitude = oTrack.marsLatitude;
                        track.marsLongitude = oTrack.marsLongitude;
                        track.timeZone = LocationUtility.getTimeZone(track.longitude, track.latitude, getApplicationContext());
                    } else {
                        // 2000.0 in every coordinate marks a track with no position; refreshTrips
                        // and waitAndUpload skip tracks carrying it.
                        track.latitude = 2000.0;
                        track.longitude = 2000.0;
                        track.marsLatitude = 2000.0;
                        track.marsLongitude = 2000.0;
                        track.timeZone = TimeZone.getDefault().getID();
                    }
                }
                if (track.timeZone == null || track.timeZone.isEmpty()) {
                    track.timeZone = TimeZone.getDefault().getID();
                }
                ExifInterfaceImpl exifInterface;
                String time_str = null;
                // Every EXIF tag is saved as JSON shaped
                // {"VERSION":"ANDROID","{TIFF}":{tag:value}}. Any failure leaves exif unset and
                // time_str null, so the time falls back to dateTaken.
                try {
                    exifInterface = new ExifInterfaceImpl(image.path);
                    Iterator<String> iterator = exifInterface.getTagNames().iterator();
                    JSONObject jsonObject1 = new JSONObject();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        jsonObject1.put(key, exifInterface.getAttribute(key));
                    }
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("VERSION", "ANDROID");
                    jsonObject2.put("{TIFF}", jsonObject1);
                    track.exif = jsonObject2.toString();
                    time_str = exifInterface.getAttribute("DateTime");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The EXIF DateTime is read in the track's own time zone with the pattern
                // yyyy:MM:dd HH:mm:ss; a -1 result from parseTime is treated as unparseable and
                // replaced by the current time.
                if (time_str == null || time_str.isEmpty()) {
                    track.dateAdded = image.dateTaken;
                } else {
                    track.dateAdded = Utility.parseTime(time_str, track.timeZone, "yyyy:MM:dd HH:mm:ss");
                }

                if (track.dateAdded == -1) {
                    track.dateAdded = System.currentTimeMillis();
                }

                // The POI is tied to the current trip and linked to the track only when savePoi
                // returns a positive id.
                if (poi != null) {
                    poi.tripId = currentTrip.id;
                    long pid = tripCenter.savePoi(poi);
                    if (pid > 0) {
                        track.poi = poi;
                        track.poiId = pid;
                    }
                }

                // Edit mode saves through addEditTrack and records the track at slot c. Ongoing
                // mode publishes progress first, then hands the adapter change to mainHandler,
                // because this runs on a background thread and views may only be touched on the
                // main thread.
                if (editTrip) {
                    track.id = (int) tripCenter.addEditTrack(track);
                    pendingTracks.add(track);
                } else {
                    publishProgress((c + 1) + "/" + photoCount);
                    tripCenter.addTrack(track);
                    mainHandler.post(new Runnable() {
                        public void run() {
                            adapter.tracks.add(track);
                            adapter.notifyDataSetChanged();
                            tracksList.setSelection(adapter.getCount());
                        }
                    });
                }
                // Asks MakePhotoService (action "task") to produce the full photo at track.photo
                // from the gallery source.
                Intent intent = new Intent();
                intent.setClass(activity, MakePhotoService.class);
                intent.setAction("task");
                intent.putExtra("sourcePath", track.sourcePath);
                intent.putExtra("sourceType", track.sourceType);
                intent.putExtra("targetPath", track.photo);
                startService(intent);

                // Blocks this background thread until the photo is ready or waitAndUpload gives
                // up, so edit-mode imports upload one photo at a time.
                if (editTrip) {
                    waitAndUpload(track, c);
                }
            } else if (editTrip) {
                // keep list positions aligned with the import counter
                pendingTracks.add(null);
            }
        }
    }

    /**
     * Starts an import only when photos are pending and no import is running. Without an ongoing
     * trip it opens the trip setup dialog (request 4) instead; photoPois is kept unless that
     * screen is cancelled or reports trip_state false, so the next onResume can retry.
     */
    public void startGalleryImport() {
        if (photoPois != null && !galleryRunning) {
            currentTrip = tripCenter.getCurrentTrip();
            if (currentTrip != null) {
                galleryRunning = true;
                for (PhotoPoi poiPhoto : photoPois) {
                    if (poiPhoto.images != null && poiPhoto.images.size() > 0) {
                        // Sums the images of every group so the total is known before the first
                        // progress update.
                        photoCount += poiPhoto.images.size();
                    }
                }
                new GalleryAsyncTask().execute(photoPois);
            } else {
                Intent intent = new Intent(activity,
                        TripSettingDialogActivity.class);
                intent.putExtra("current_trip", buildTripFromView());
                activity.startActivityForResult(intent, 4);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Moves the location marker and, while following, the map centre to the latest fix. Satellite
     * view uses the raw coordinates; other views use the converted ones. GeoPoint takes
     * microdegrees, so a latitude of 31.2304 becomes 31230400.
     */
    private void updateLocation() {
        Location location = locationCenter.getLocation();
        if (location != null) {
            Logger.e("mLocation = " + location);

            // The converted pair is [longitude, latitude], so index 1 is passed as latitude below.
            double[] latLngData = LocationUtility.toMarsLocation(location, getApplicationContext());

            // The "positioning" hint goes away as soon as a fix is known.
            positioningLayout.setVisibility(View.GONE);

            if (locationMarker != null) {
                locationMarker.setLocation(location.getLatitude(), location.getLongitude(),
                        latLngData[1], latLngData[0]);
                locationMarker.setAccuracy(location.getAccuracy());
            }
            if (mapView.isSatellite()) {
                locationPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
                        (int) (location.getLongitude() * 1E6));
            } else {
                locationPoint = new GeoPoint((int) (latLngData[1] * 1E6),
                        (int) (latLngData[0] * 1E6));
            }

            if (followLocation) {
                mapController.setCenter(locationPoint);
                mapController.setZoom(zoomLevel);
            }

            mapView.invalidate();
        }
    }

    /**
     * Registered only in ongoing mode; onDestroy unregisters both under the same editTrip test.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_location_change");
        filter.addAction("track_updata");
        registerReceiver(trackReceiver, filter);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("action_sync_start");
        filter2.addAction("action_upload_end");
        filter2.addAction("action_upload_start");
        filter2.addAction("action_sync_end");
        filter2.addAction("action_trip_end");
        filter2.addAction("action_sync_cancel");
        filter2.addAction("action_upload_progress");
        registerReceiver(syncReceiver, filter2);
    }

    /**
     * In ongoing mode, saves the prompt flags and recording mode, then drops the receivers
     * registered in bindViews.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!editTrip) {
            savePrefs();
            unregisterReceiver(syncReceiver);
            unregisterReceiver(trackReceiver);
        }
    }

    /**
     * Reloads the trip and its tracks from tripCenter and redraws header, overlays and list. It
     * also starts SyncService when tracks are unsynced, stops it when there is no trip, and in
     * edit mode re-centres the map on a track.
     */
    private void refreshTrips() {
        mapController.setZoom(zoomLevel);
        if (editTrip) {
            currentTrip = tripCenter.getEditTrip();
        } else {
            currentTrip = tripCenter.getCurrentTrip();
        }
        Logger.e("currentTrip is null  = " + (currentTrip == null));
        // The sync intent is rebuilt every time so the stop and start calls below always target
        // SyncService with action_sync.
        syncIntent = new Intent();
        syncIntent.setClass(getApplicationContext(), SyncService.class);
        syncIntent.setAction("action_sync");

        unsyncedCount = tripCenter.getUnsyncedCount();
        // With no trip there is nothing to list: the header shows the draft name saved in
        // preferences (or the hint) and today's date, and the sync service is stopped.
        if (currentTrip == null) {
            trackOverlay = null;
            tracks = null;
            stopService(syncIntent);
            String tripName = prefs.getString("trip_name", "");
            tripNameText.setText(tripName);
            if (tripName.isEmpty()) {
                tripNameText.setHint(R.string.trip_name);
            }
            adapter.tracks = new ArrayList<Track>();
            adapter.notifyDataSetChanged();
            replaceCoverButton.setVisibility(View.GONE);
            dateText.setText(Utility.formatDateDots(System.currentTimeMillis()));
            mapView.invalidate();
        } else {
            if (adapter.getCount() > 0 && tripEndGuideShown) {
                showTripEndGuide();
            }
            if (currentTrip.isEnded) {
                bottomShadow.setVisibility(View.GONE);
            }
            tripNameText.setText(currentTrip.name);
            tripNameText.setHint("");
            dateText.setText(Utility.formatDateDots(currentTrip.startTime));
            // selectedIndex is reset before buildTrackList, which sets it again if a track matches
            // selectedTrackId.
            tracks = tripCenter.getTracks();
            selectedIndex = -1;
            int trackSize = tracks.size();
            if (trackSize > 0) {
                tracks = buildTrackList(tracks);
            }
            if (tripCenter.getPhotoTracks().size() > 1) {
                replaceCoverButton.setVisibility(View.VISIBLE);
            }

            refreshOverlays();

            adapter.tracks = tracks;
            adapter.notifyDataSetChanged();
            tracksList.setSelection(selectedIndex);
            // Cleared so a later refresh does not select the same track again.
            selectedTrackId = -1;

            if (unsyncedCount > 0) {
                startService(syncIntent);
            }

            // Edit mode centres on the last track, or on the selected one (selectedIndex - 1 turns
            // a list position back into a track index), unless that track has no position.
            Track track = null;
            if (trackSize > 0 && editTrip) {
                if (selectedIndex == -1){
                    track = tripCenter.getLastTrack();
                } else {
                    track = tracks.get(selectedIndex - 1);
                }
                if (track != null && track.latitude != 2000.0 && track.longitude != 2000.0) {
                    locationPoint = LocationUtility.toGeoPoint(track, 1);
                    mapController.setCenter(locationPoint);
                }
            }
        }

        // Reloads trackMode from preferences, so the stored mode wins over the value read from
        // StrackService in bindViews.
        loadPrefs();

        if (!editTrip) {
            trackStateIcon.setVisibility(View.VISIBLE);
            if (trackMode == 0) {
                trackStateIcon.setImageResource(R.drawable.track_open);
            } else if (trackMode == 2) {
                trackStateIcon.setImageResource(R.drawable.track_riding);
            } else if (trackMode == 1) {
                trackStateIcon.setImageResource(R.drawable.track_walk);
            }
        }
    }

    /**
     * Replaces the track line and its markers: the old ones are removed first so repeated
     * refreshes do not stack overlays. If tripCenter has no locations, the map ends up with
     * neither. postInvalidate also works when called off the main thread.
     */
    public void refreshOverlays() {
        if (trackOverlay != null) {
            overlays.remove(trackOverlay);
        }
        if (locationMarkers != null) {
            overlays.removeAll(locationMarkers);
        }
        List<Track> locations = tripCenter.getTrackLocations();
        if (locations.size() > 0) {
            trackOverlay = new OverlayTrack();
            locationMarkers = LocationUtility.createTrackMarkers(locations, currentTrip.isEnded, getResources(), null);
            trackOverlay.updataLocations(locations);
            overlays.add(trackOverlay);
            overlays.addAll(locationMarkers);
        }
        mapView.postInvalidate();
    }

    /**
     * Marks day boundaries and list indexes in place on the given tracks; list must be non-empty
     * because the first element gives the trip start. dayIndex is daysBetween(track, start) + 1,
     * so a track two days after the first gets day 3. A track starts a new day when its date
     * differs from the previous one.
     */
    private List<Track> buildTrackList(List<Track> list) {
        List<Track> result = new ArrayList<Track>();
        long tripStartTime = list.get(0).dateAdded;
        int l = list.size();
        poiId = prefs.getLong("poi_id" + currentTrip.id, -1);
        for (int i = 0; i < l; ++i) {
            Track track = list.get(i);
            if (i == 0) {
                track.isFirstOfDay = true;
                track.dayIndex = Utility.daysBetween(track.dateAdded, tripStartTime) + 1;
            } else {
                track.isFirstOfDay = false;
                Track last = list.get(i - 1);
                if (!Utility.isSameDay(last.dateAdded, track.dateAdded)) {
                    track.isFirstOfDay = true;
                    track.dayIndex = Utility.daysBetween(track.dateAdded, tripStartTime) + 1;
                }
            }
            // Stores the list position (index + 1 for the header) of the track the editor just
            // returned.
            if (track.id == selectedTrackId) {
                selectedIndex = i + 1;
            }
            if (poiId != -1 && prefs.getInt("tip_close_count" + currentTrip.id, 1) < 4) {

            }
            track.index = i;
            result.add(track);

        }
        return result;
    }

    private void bindListeners() {
        // Saves a non-empty edited name before leaving; finishActivity then sets the result for
        // edit mode.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(tripNameEdit.getText().toString())) {
                    saveTripName();
                }
                finishActivity();
            }
        });

        // Sync button: with no trip it only logs an analytics event; offline it warns. While
        // syncing, a tap broadcasts action_stop and resets the spinner. Otherwise a forced push
        // starts, but only when there is something unsynced.
        syncProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentTrip == null) {
                    TCAgent.onEvent(TripEditActivity.this,getString(R.string.talking_data_trip_create_null_trip)
                            ,getString(R.string.talking_data_trip_create_null_trip_sync));
                } else if (!Utility.isNetworkConnected(getApplicationContext())) {
                    Utility.showToast(getApplicationContext(), R.string.toast_no_network);
                } else if (syncing) {
                    Intent intent = new Intent();
                    intent.setAction("action_stop");
                    sendBroadcast(intent);
                    syncing = false;
                    syncProgress.stopLoading();
                    Utility.showToast(getApplicationContext(), R.string.toast_syncing_canel);
                    adapter.notifyDataSetChanged();
                } else {
                    //判断是否有未同步的Track，没有则提示
                    unsyncedCount = tripCenter.getUnsyncedCount();
                    if (unsyncedCount > 0) {
                        syncing = true;
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), SyncService.class);
                        intent.setAction("action_sync");
                        intent.putExtra("forcedPush", true);
                        startService(intent);
                    } else Utility.showToast(getApplicationContext(), R.string.toast_syncing_end);
                }
            }
        });

        // Accepts the typed name only when it is 2 to 50 characters (untrimmed here). It changes
        // currentTrip in memory and marks it modified, saves a draft name to preferences when no
        // trip exists, then opens the menu.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(tripNameEdit.getText().toString())) {
                    String newName = tripNameEdit.getText().toString();
                    if (newName.length() < 2 || newName.length() > 50) {
                        Utility.showToast(getApplicationContext(), R.string.toast_trip_name_illegality);
                        return;
                    }
                    if (currentTrip != null) {
                        if (!currentTrip.name.equals(newName)) {
                            currentTrip.name = newName;
                            currentTrip.isModified = true;
                        }
                    }
                    Utility.hideInput(activity);
                    tripNameText.setVisibility(View.VISIBLE);
                    tripNameEditLayout.setVisibility(View.GONE);
                    if (!newName.isEmpty()) {
                        tripNameText.setText(newName);
                        tripNameText.setHint("");
                        if (currentTrip == null) {
                            SharedPreferences settings =
                                    getSharedPreferences("application", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("trip_name", newName);
                            editor.commit();
                        }
                    } else {
                        tripNameText.setText("");
                        tripNameText.setHint(R.string.trip_name);
                        clearTripNamePref();
                    }
                    nameEdited = false;
                }

                if (currentTrip != null)
                    TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create),getString(R.string.talking_data_trip_create_setting));
                else
                    TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create_null_trip)
                            ,
                            getString(R.string.talking_data_trip_create_null_trip_setting));
                showPopMenu();
            }
        });

        // Text waypoint: editor mode 0; the result comes back as request 20.
        textButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
                intent.setClass(activity, TripAddWayPointActivity.class);
                intent.putExtra("trip_name", tripNameEdit.getText().toString());
                intent.putExtra("isEditTrip", editTrip);
                intent.putExtra("mode", 0);
                startActivityForResult(intent, 20);

                if (currentTrip != null)
                    TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create),getString(R.string.talking_data_text));
                else
                    TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create_null_trip),
                            getString(R.string.talking_data_trip_create_null_trip_text));
            }
        });

        // Camera waypoint: editor mode 1 with source 0, where source 1 is the launch-image path in
        // bindViews.
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
                intent.putExtra("trip_name", tripNameEdit.getText().toString());
                intent.setClass(activity, TripAddWayPointActivity.class);
                intent.putExtra("isEditTrip", editTrip);
                intent.putExtra("mode", 1);
                intent.putExtra("source", 0);
                startActivityForResult(intent, 20);

                if (currentTrip != null)
                    TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create),
                            getString(R.string.talking_data_carema));
                else
                    TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create_null_trip),
                            getString(R.string.talking_data_trip_create_null_trip_carema));
            }
        });

        // The photo manager is started without a result; any photos it hands over come back
        // through a later launch of this screen.
        photoAlbumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
                intent.setClass(activity, PhotoManagerActivity.class);
                intent.putExtra("isEditTrip", editTrip);
                startActivity(intent);
                overridePendingTransition(R.anim.down_in, R.anim.holder);

                TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create),
                        getString(R.string.talking_data_photo));
            }
        });

        // Renaming is blocked while SyncService is syncing; otherwise the label is swapped for the
        // edit box, pre-filled with the cursor at the end.
        tripNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!SyncService.isSyncing()) {
                    tripNameText.setVisibility(View.GONE);
                    tripNameEditLayout.setVisibility(View.VISIBLE);
                    tripNameEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tripNameEdit, 0);
                    tripNameEdit.setText(tripNameText.getText());
                    tripNameEdit.setSelection(tripNameText.length());
                    tripNameText.setHint("");
                }
            }
        });

        tripNameEdit.addTextChangedListener(nameWatcher);
        // Any editor action saves the name; returning false lets the default action handling run
        // as well.
        tripNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveTripName();

                return false;
            }
        });
        // Back inside the edit box saves the name and still lets the key go on to the activity.
        tripNameEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    saveTripName();
                }
                return false;
            }
        });
        // Forces focus and the keyboard on touch; returning false keeps normal cursor handling.
        tripNameEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tripNameEdit.requestFocus();
                tripNameEdit.setFocusable(true);
                InputMethodManager imm = (InputMethodManager) tripNameEdit.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tripNameEdit, InputMethodManager.SHOW_FORCED);
                return false;
            }
        });

        // Lifting a finger on the list saves a pending name edit; returning false keeps scrolling
        // working.
        tracksList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (nameEdited) {
                        saveTripName();
                    }
                }
                return false;
            }
        });

        // Returns true for every event, so the header map never pans or zooms itself. A pending
        // name edit is saved first; otherwise a press shorter than 200 ms opens the full-screen
        // map at the last known point in microdegrees.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                Logger.e("action is " + action);
                if (action == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    Logger.e("action_down");
                }
                if (action == MotionEvent.ACTION_UP) {
                    Logger.e("action_up " + (System.currentTimeMillis() - downTime));
                    if (nameEdited) {
                        saveTripName();
                    } else if (System.currentTimeMillis() - downTime < 200) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), TripEditMapActivity.class);
                        intent.putExtra("isEditTrip", editTrip);
                        if (locationPoint != null) {
                            intent.putExtra("Latitude", locationPoint.getLatitudeE6());
                            intent.putExtra("Longitude", locationPoint.getLongitudeE6());
                        }

                        startActivity(intent);

                        if (currentTrip == null) {
                            TCAgent.onEvent(TripEditActivity.this,
                                    getString(R.string.talking_data_trip_create_null_trip),
                                    getString(R.string.talking_data_trip_create_null_trip_track));
                        }
                    }
                }
                return true;
            }
        });

        // Position 0 is the header, so i - 1 is the track index. The chosen track is kept in
        // selectedTrack so onActivityResult can compare it with the edited version.
        tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (tracks != null && (i - 1) >= 0
                        && (i - 1) < tracks.size()) {
                    Intent intent = new Intent();
                    Track track = tracks.get(i - 1);
                    selectedTrack = track;
                    intent.setClass(activity, TripAddWayPointActivity.class);
                    intent.putExtra("isEditTrip", editTrip);
                    intent.putExtra("mode", 2);
                    intent.putExtra("trip_privacy", privacy);
                    intent.putExtra("id", track.id);
                    intent.putExtra("bigPhotoUri", track.bigPhoto);

                    startActivityForResult(intent, 20);
                }
            }
        });

        // Same camera action as the photo button, sent from the first-use hint, which is then
        // hidden.
        photoAlertImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
                intent.putExtra("trip_name", tripNameEdit.getText().toString());
                intent.setClass(activity, TripAddWayPointActivity.class);
                intent.putExtra("mode", 1);
                intent.putExtra("source", 0);
                startActivityForResult(intent, 20);
                TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create),
                        getString(R.string.talking_data_carema));
                photoAlertLayout.setVisibility(View.GONE);
            }
        });

        photoAlertLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                photoAlertLayout.setVisibility(View.GONE);
            }
        });

        // Closes without going through finishActivity, so no result or edit-trip cleanup happens
        // on this path.
        backShadeImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });

        tripEndGuideLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tripEndGuideLayout.setVisibility(View.GONE);
            }
        });

        tripEndGuideImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tripEndGuideLayout.setVisibility(View.GONE);
                showPopMenu();
            }
        });

        // Cover picker (request 45), blocked while syncing. Edit mode sends the intent's
        // photoInfos when given, otherwise one entry per photo track with the large photo
        // preferred, plus the server trip id. Ongoing mode sends plain photo paths with the trip's
        // mapped server id. Both pass the session cover when one was picked.
        replaceCoverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SyncService.isSyncing()) {
                    Intent intent = new Intent();
                    tracks = tripCenter.getPhotoTracks();

                    if (tracks.size()>0) {
                        tracks = buildTrackList(tracks);
                    }
                    ArrayList<ChosePhotoActivity.PhotoInfo> photoInfoList = new ArrayList<ChosePhotoActivity.PhotoInfo>();
                    for (Track track:tracks) {
                        ChosePhotoActivity.PhotoInfo photoInfo = new ChosePhotoActivity.PhotoInfo();
                        photoInfo.photo = track.bigPhoto;
                        if (TextUtils.isEmpty(photoInfo.photo)) {
                            photoInfo.photo = track.photo;
                        }
                        photoInfo.thumbnail = track.photo;
                        photoInfo.trackId = track.netId;
                        photoInfoList.add(photoInfo);
                    }
                    if (editTrip) {
                        if (photoInfos==null){
                            intent.putParcelableArrayListExtra("data", photoInfoList);
                        }else{
                            intent.putParcelableArrayListExtra("data", photoInfos);
                        }
                        intent.putExtra("mode", 2);
                        intent.putExtra("trip_id", currentTrip.netId);
                        if (coverOverride != null) {
                            intent.putExtra("cover", coverOverride);
                        } else {
                            intent.putExtra("cover", currentTrip.cover);
                        }
                    } else {
                        List<Track> trackList = tripCenter.getPhotoTracks();

                        ArrayList<ChosePhotoActivity.PhotoInfo> photoInfoList2 = new ArrayList<ChosePhotoActivity.PhotoInfo>();
                        for (Track track : trackList) {
                            ChosePhotoActivity.PhotoInfo photoInfo = new ChosePhotoActivity.PhotoInfo();
                            photoInfo.photo = track.photo;
                            photoInfo.trackId = track.netId;
                            photoInfoList2.add(photoInfo);
                        }

                        intent.putParcelableArrayListExtra("data", photoInfoList2);
                        intent.putExtra("trip_id", netIdDb.getNetId(currentTrip.id, 0));
                        if (coverOverride != null) {
                            intent.putExtra("cover", coverOverride);
                        } else {
                            intent.putExtra("cover", currentTrip.cover);
                        }
                    }
                    intent.setClass(activity, ChoseCoverActivity.class);
                    startActivityForResult(intent, 45);
                }
            }
        });
    }

    /**
     * Any text change marks the name as edited; saveTripName and the settings button clear the
     * mark again.
     */
    private TextWatcher nameWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

        public void afterTextChanged(Editable s) {
            nameEdited = true;
        }
    };

    /**
     * Two cached menus. For a missing or ended trip: preview and settings, plus delete when a trip
     * exists and its name is shown. For an active trip: preview, settings, end and delete. Click
     * positions follow that item order.
     */
    public void showPopMenu() {
        if (editTrip) {
            currentTrip = tripCenter.getEditTrip();
        } else {
            currentTrip = tripCenter.getCurrentTrip();
        }
        if (currentTrip == null || currentTrip.isEnded) {
            if (draftPopDialog == null) {
                String[] items = new String[] {getString(R.string.trip_preview), getString(R.string.trip_dialog_setting)};
                draftPopDialog = new PopDialog(activity, items);
                draftPopDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                draftPopDialog.dismiss();
                                previewTrip();
                                break;
                            case 1:
                                draftPopDialog.dismiss();
                                openSettings();
                                break;
                            case 2:
                                showDeleteTripDialog();
                                draftPopDialog.dismiss();
                                break;
                            default:
                                draftPopDialog.dismiss();
                                break;
                        }
                    }
                });
            }
            String name = tripNameText.getText().toString();
            if (!name.isEmpty()) {
                // The delete item is added only while the menu still has its two base items, so it
                // is never added twice, and it is removed again when the name is empty.
                if (draftPopDialog.getItemCount() == 2) {
                    if (currentTrip != null) {
                        draftPopDialog.addItem(getString(R.string.btn_delete_trip));
                    }
                }
            }
            if (name.isEmpty()) {
                draftPopDialog.removeItem(2);
            }
            draftPopDialog.show();
        } else {
            if (tripPopDialog == null) {
                String[] items = new String[]{getString(R.string.trip_preview), getString(R.string.trip_dialog_setting),
                        getString(R.string.trip_dialog_end), getString(R.string.btn_delete_trip)};
                tripPopDialog = new PopDialog(activity, items);
                tripPopDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                tripPopDialog.dismiss();
                                previewTrip();
                                break;
                            case 1:
                                tripPopDialog.dismiss();
                                openSettings();
                                break;
                            case 2:
                                showEndTripDialog();
                                tripPopDialog.dismiss();
                                break;
                            case 3:
                                showDeleteTripDialog();
                                tripPopDialog.dismiss();
                                break;
                            default:
                                tripPopDialog.dismiss();
                                break;
                        }
                    }
                });
            }
            tripPopDialog.show();
        }
    }

    /**
     * Edit mode browses the server trip by its netId; ongoing mode previews by the mapped server
     * id, or -1 when there is no trip.
     */
    public void previewTrip() {
        Intent intent = new Intent();
        if (editTrip) {
            intent.setClass(getApplicationContext(), BrowseTripActivity.class);
            intent.putExtra("tripId", tripCenter.getEditTrip().netId);
            intent.putExtra("isFromeTripEdit", true);
        } else {
            intent.setClass(getApplicationContext(), PreviewTripActivity.class);
            intent.putExtra("tripId", currentTrip != null ? netIdDb.getNetId(currentTrip.id, 0) : -1L);
            intent.putExtra("isEditTrip", editTrip);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
    }

    /**
     * Settings use mode 2 for editing, with a trip built from the header and the current privacy,
     * and mode 1 for the ongoing trip; request 111 returns the new privacy.
     */
    public void openSettings() {
        Intent intent = LocationCenter.buildLocationIntent(locationCenter.getLocation());
        intent.setClass(activity, TripSettingActivity.class);
        if (editTrip) {
            intent.putExtra("mode", 2);
            intent.putExtra("current_trip", buildTripFromView());
            intent.putExtra("trip_privacy", privacy);
        } else {
            intent.putExtra("mode", 1);
        }
        startActivityForResult(intent, 111);
    }

    /**
     * Trims and checks the name: anything under 2 or over 50 characters only shows a toast and
     * leaves the edit box open (" a " trims to "a", length 1, and is rejected). A changed name is
     * saved through tripCenter, and only if that works is it sent on: edit mode calls the server
     * (event 21), ongoing mode starts SyncService.
     */
    public void saveTripName() {
        String newName = tripNameEdit.getText().toString().trim();
        if (newName.length() < 2 || newName.length() > 50) {
            Utility.showToast(getApplicationContext(), R.string.toast_trip_name_illegality);
            return;
        }
        if (currentTrip != null) {
            if (!currentTrip.name.equals(newName)) {
                currentTrip.name = newName;
                currentTrip.isModified = true;
                boolean result = tripCenter.updateTrip(currentTrip);
                if (result) {
                    if (editTrip) {
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        NetTripManager netTripManager = new NetTripManager(activity);
                        netTripManager.updateTrip(currentTrip, 21, httpListener);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), SyncService.class);
                        intent.setAction("action_sync");
                        startService(intent);
                    }
                }
            }
        }
        Utility.closeKeyBordForce(tripNameEdit);
        tripNameText.setVisibility(View.VISIBLE);
        tripNameEditLayout.setVisibility(View.GONE);
        if (!newName.isEmpty()) {
            tripNameText.setText(newName);
            tripNameText.setHint("");
            // Without a trip the name is kept as a draft in preferences; refreshTrips shows it
            // again.
            if (currentTrip == null) {
                SharedPreferences settings =
                        getSharedPreferences("application", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("trip_name", newName);
                editor.commit();
            }
        } else {
            tripNameText.setText("");
            tripNameText.setHint(R.string.trip_name);
            clearTripNamePref();
        }
        nameEdited = false;
    }

    /**
     * Confirming ends the trip. If tracks are still unsynced, it only marks the trip ended locally
     * and asks to sync, or warns when the trip is Wi-Fi only and Wi-Fi is off. Otherwise it needs
     * a network and calls the server end request (event 22), whose reply is handled in
     * messageHandler.
     */
    private void showEndTripDialog() {
        if (endTripDialog == null) {
            endTripDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            endTripDialog.setTitle(R.string.trip_dialog_end);
            endTripDialog.setIcon(0);
            endTripDialog.setMessage(getString(R.string.tv_confirm_end_trip));
            endTripDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (endTripDialog.isShowing()) {
                        endTripDialog.dismiss();
                    }
                }
            });
            endTripDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    if (tripCenter.getUnsyncedCount() > 0) {
                        currentTrip.isEnded = true;
                        tripCenter.updateTrip(currentTrip);
                        bottomShadow.setVisibility(View.GONE);
                        if (currentTrip.wifiOnly && !Utility.isWifi(activity)) {
                            showWifiSyncPrompt();
                        } else {
                            showSyncConfirm();
                        }
                    } else if (!Utility.isNetworkConnected(getApplicationContext())) {
                        Utility.showToast(getApplicationContext(), R.string.toast_endtrip_failed_no_network);
                    } else {
                        // The check on the progress dialog stops a second end request while one is
                        // in flight.
                        if (!progressDialog.isShowing()) {
                            currentTrip.isEnded = true;
                            tripCenter.updateTrip(currentTrip);
                            bottomShadow.setVisibility(View.GONE);
                            progressDialog.show();
                            NetTripManager netTripManager = new NetTripManager(getApplicationContext());
                            NetIdDBManager netIdDBManager = new NetIdDBManager(getApplicationContext());
                            // Edit mode sends the intent's server id; ongoing mode looks the id up
                            // from the local trip.
                            if (editTrip) {
                                Trip trip = tripCenter.getEditTrip();
                                trip.endTime = System.currentTimeMillis();
                                trip.netId = tripId;
                                netTripManager.endTrip(trip, 22, httpListener);
                            } else {
                                Trip trip =tripCenter.getCurrentTrip();

                                if (trip!=null&&!editTrip){
                                    trip.endTime = System.currentTimeMillis();
                                    long tripNetId= netIdDBManager.getNetId(trip.id, 0);
                                    trip.netId = tripNetId;
                                    netTripManager.endTrip(trip, 22, httpListener);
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
     * Confirming deletes the trip. Edit mode asks the server to delete tripId (event 12). Ongoing
     * mode looks up the server id on a worker thread: -1 means the trip was never uploaded, so it
     * is deleted locally and reported as message 11; otherwise the server is asked and local
     * deletion waits for the event 12 reply.
     */
    private void showDeleteTripDialog() {
        if (deleteTripDialog == null) {
            deleteTripDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            deleteTripDialog.setMessage(getString(R.string.tv_confirm_del_trip));
            deleteTripDialog.setTitle(R.string.tv_del_trip);
            deleteTripDialog.setIcon(0);
            deleteTripDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteTripDialog.isShowing()) {
                        deleteTripDialog.dismiss();
                    }
                }
            });
            deleteTripDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    if (editTrip) {
                        progressDialog.show();
                        NetTripManager netTripManager = new NetTripManager(getApplicationContext());
                        netTripManager.deleteTrip(tripId, 12, httpListener);
                    } else {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                            new Thread(new Runnable() {
                                public void run() {
                                    NetTripManager netTripManager = new NetTripManager(getApplicationContext());
                                    long tripNetId= new NetIdDBManager(getApplicationContext()).getNetId(tripCenter.getCurrentTrip().id, 0);
                                    if (tripNetId == -1) {
                                        Message message = new Message();
                                        message.arg1 = 11;
                                        boolean result = tripCenter.deleteCurrentTrip();
                                        if (result) {
                                            message.arg2 = R.string.toast_del_trip_succeed;
                                        } else {
                                            message.arg2 = R.string.toast_del_failed;
                                        }
                                        messageHandler.sendMessage(message);
                                    } else {
                                        netTripManager.deleteTrip(tripNetId, 12, httpListener);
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
     * Confirming starts a forced push sync and marks syncing before any broadcast arrives.
     */
    private void showSyncConfirm() {
        if (syncConfirmDialog == null) {
            syncConfirmDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            syncConfirmDialog.setTitle(R.string.tv_prompt);
            syncConfirmDialog.setIcon(0);
            syncConfirmDialog.setMessage(getString(R.string.dialog_confirm_trip_sync));
            syncConfirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (syncConfirmDialog.isShowing()) {
                        syncConfirmDialog.dismiss();
                    }
                }
            });
            syncConfirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    unsyncedCount = tripCenter.getUnsyncedCount();
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), SyncService.class);
                    intent.setAction("action_sync");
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
     * Information only: explains that a Wi-Fi-only trip waits for Wi-Fi; its single button just
     * closes it.
     */
    private void showWifiSyncPrompt() {
        if (wifiSyncDialog == null) {
            wifiSyncDialog = new AlertDialog.Builder(this,R.style.OblaRelAlerDialogStyle).create();
            wifiSyncDialog.setTitle(R.string.tv_prompt);
            wifiSyncDialog.setIcon(0);
            wifiSyncDialog.setMessage(getString(R.string.dialog_confirm_trip_wifi_sync));
            wifiSyncDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.btn_me_got_it), new DialogInterface.OnClickListener() {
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
     * Builds a trip carrying only the header name and coordinates. Start comes from locationPoint
     * in microdegrees (31230400 becomes 31.2304), end from endPoint or else equals start, and all
     * four are 2000 when no point is known.
     */
    public Trip buildTripFromView() {
        Trip trip = new Trip();
        trip.name = tripNameText.getText().toString();
        if (locationPoint != null) {
            double lat = locationPoint.getLatitudeE6() / 1E6;
            double lon = locationPoint.getLongitudeE6() / 1E6;
            trip.startLatitude = lat;
            trip.startLongitude = lon;
            if (endPoint != null) {
                trip.endLatitude = endPoint.getLatitudeE6() / 1E6;
                trip.endLongitude = endPoint.getLongitudeE6() / 1E6;
            } else {
                trip.endLatitude = lat;
                trip.endLongitude = lon;
            }
        } else {
            trip.startLatitude = 2000;
            trip.startLongitude = 2000;
            trip.endLatitude = 2000;
            trip.endLongitude = 2000;
        }
        return trip;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Request codes: 45 cover picker, 111 settings, 2 track recording setup, 4 trip setup before
     * an import, 20 waypoint editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked cover becomes currentTrip.cover and the session override. It is shown only if
        // it is a local file, and in edit mode it is sent to the server (event 21) only when it
        // differs from the previous cover.
        if (requestCode == 45 && resultCode == RESULT_OK) {
            newCoverPath = data.getStringExtra("cover");
            String oldCover = currentTrip.cover;
            currentTrip.cover = newCoverPath;
            coverOverride = newCoverPath;
            loadCoverFile(currentTrip.cover, coverView);
            coverPath = currentTrip.cover;
            if (editTrip && !TextUtils.isEmpty(newCoverPath) && !newCoverPath.equals(oldCover)) {
                NetTripManager netTripManager = new NetTripManager(activity);
                currentTrip.cover = newCoverPath;
                netTripManager.updateTrip(currentTrip, 21, httpListener);
            }
        }

        if (requestCode == 111 && resultCode == RESULT_OK) {
            privacy = ((Trip) data.getParcelableExtra("current_trip")).privacy;
        }

        // A cancelled recording setup resets the mode to 0; a cancelled trip setup drops the
        // pending gallery photos.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 2) {
                trackMode = 0;
            } else if (requestCode == 4) {
                photoPois = null;
            }
        }

        if (resultCode != RESULT_CANCELED) {
            // The recorder service starts with trackMode only when the setup screen reports
            // trip_state true.
            if (requestCode == 2) {
                boolean result = data.getBooleanExtra("trip_state", false);
                if (result) {
                    Intent strackintent = new Intent();
                    strackintent.setClass(activity, StrackService.class);
                    strackintent.putExtra("mode", trackMode);
                    startService(strackintent);
                } else {
                    trackMode = 0;
                }
            } else if (requestCode == 4) {
                boolean result = data.getBooleanExtra("trip_state", false);
                if (!result) {
                    photoPois = null;
                }
            } else if (requestCode == 20) {
                selectedTrackId = data.getLongExtra("track_id", -1);
                Track track = tripCenter.getTrack((int) selectedTrackId);

                if (track != null) {
                    boolean changeId = false;
                    NetPoi poi = track.poi;

                    // In edit mode, any difference in text, time or coordinates from the track as
                    // it was before editing counts as a change.
                    if (selectedTrack != null && editTrip) {
                        if (selectedTrack.text.equals(track.text)
                                && selectedTrack.dateAdded == track.dateAdded
                                && selectedTrack.latitude == track.latitude
                                && track.longitude == selectedTrack.longitude) {
                            changeId = false;
                        } else {
                            changeId = true;
                        }
                    }
                    long poiNetId = 0;
                    if (selectedTrack != null && selectedTrack.poi != null) {
                        poiNetId = selectedTrack.poi.netId;
                    }

                    if (poi != null && (poi.netId != poiNetId || changeId)) {
                        SharedPreferences sp = getSharedPreferences("application", Context.MODE_PRIVATE);
                        sp.edit().putLong("poi_id" + track.tripId, poi.netId).commit();
                        sp.edit().putString("poi_name" + track.tripId, poi.name).commit();
                    }

                    if (editTrip) {
                        Utility.setTripChanged(activity, true);
                    }

                    // Only new tracks (no selectedTrack) that are shared and not yet synced can
                    // raise a prompt: offline gives type 31, and a Wi-Fi-only trip off Wi-Fi gives
                    // type 32, each only while its flag is still on.
                    if (selectedTrack == null && track != null && track.isShare && track.needSync) {
                        if (Utility.isNetworkConnected(activity)) {
                            boolean netWifi = Utility.isWifi(activity);
                            if (currentTrip == null) {
                                currentTrip = tripCenter.getCurrentTrip();
                            }
                            if (!netWifi && currentTrip.wifiOnly && shareNoWifiPrompt) {
                                showPrompt(32);
                            }
                        } else {
                            if (shareNoNetworkPrompt) {
                                showPrompt(31);
                            }
                        }

                    }
                }
                // Cleared so the next add is not compared with an older track.
                selectedTrack = null;
            }
        }
    }

    /**
     * Builds a new prompt each call; ticking the box turns off that prompt type for this session,
     * and savePrefs stores the flag in onDestroy.
     */
    private void showPrompt(final int type) {
        promptDialog = new android.app.AlertDialog.Builder(activity).create();
        final View view = LayoutInflater.from(activity).inflate(
                R.layout.track_open_prompt_dialog, null);

        TextView tvNotes = (TextView) view.findViewById(R.id.tvNotes);
        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        btnOK.setText(R.string.btn_me_got_it);

        if (type == 32) {
            tvNotes.setText(R.string.tv_no_wifi_share);
        } else {
            tvNotes.setText(R.string.tv_no_network_share);
        }
        final CheckBox cbRemovePrompt = (CheckBox) view
                .findViewById(R.id.cbRemoveTip);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (cbRemovePrompt.isChecked()) {
                    if (type == 32) {
                        shareNoWifiPrompt = false;
                    } else {
                        shareNoNetworkPrompt = false;
                    }
                }
                promptDialog.cancel();
            }
        });
        final android.app.AlertDialog dialog = promptDialog;
        if (!(dialog instanceof android.app.AlertDialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog((android.app.AlertDialog) dialog);
        }

        promptDialog.setContentView(view);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Every key has a default, so a fresh install prompts by default and uses mode 0.
     */
    private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("application", Context.MODE_PRIVATE);
        strackPrompt = settings.getBoolean("strack_prompt", true);
        trackMode = settings.getInt("mode", 0);
        shareNoNetworkPrompt = settings.getBoolean("share_no_network", true);
        shareNoWifiPrompt = settings.getBoolean("share_no_wifi_network", true);
    }

    private void savePrefs() {
        SharedPreferences settings = getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("strack_prompt", strackPrompt);
        editor.putInt("mode", trackMode);
        editor.putBoolean("share_no_network", shareNoNetworkPrompt);
        editor.putBoolean("share_no_wifi_network", shareNoWifiPrompt);
        editor.commit();
    }

    /**
     * Also resets the recording mode to 0, which savePrefs later writes.
     */
    public void clearTripNamePref() {
        SharedPreferences settings = getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("trip_name");
        editor.commit();
        trackMode = 0;
    }

    static class ViewHolder{
        TextView dateText;
        EllipsizingTextView trackText;
        TextView timeText;
        TextView locationText;
        SimpleDraweeView photoView;
        ImageView headIcon;
        ImageView footerIcon;
        RelativeLayout poiLayout;
        ImageView poiCategoryIcon;
        TextView poiNameText;
        TextView commentText;
        ImageView syncIcon;
        ProgressBar uploadProgress;
    }

    /**
     * Adapter for the track rows. getItem returns null and getItemId returns 0, so callers index
     * the tracks list directly. Rows are tagged "img_sync"+id and "pb"+id so syncReceiver can
     * reach them with findViewWithTag. No view type is pinned.
     */
    private class TripEditBrowseTripAdpter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{

        public List<Track> tracks;

        public final String syncTagPrefix="img_sync";
        public final int tagUrl=R.id.tag_first;
        public final int tagPosition=R.id.tag_second;
        public final int tagImageLoaded=R.id.tag_third;
        public final int tagOnline=R.id.tag_fourth;
        private int thumbnailSize;

        public TripEditBrowseTripAdpter(){
            thumbnailSize=getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            tracks = new ArrayList<Track>();
        }

        @Override
        public int getCount() {
            // Treats a null list as empty.
            return tracks != null ? tracks.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.browse_tripedit_track_item_listview, null);
                holder = new ViewHolder();
                holder.headIcon = (ImageView) convertView.findViewById(R.id.ivHead);
                holder.footerIcon = (ImageView)convertView.findViewById(R.id.ivfooter);
                holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.ivPhoto);
                holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
                holder.trackText = (EllipsizingTextView) convertView.findViewById(R.id.tvText);
                holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                holder.locationText = (TextView)convertView.findViewById(R.id.tvLocation);
                holder.poiCategoryIcon = (ImageView)convertView.findViewById(R.id.ivPoiCategory);
                holder.poiNameText = (TextView)convertView.findViewById(R.id.tvPoiName);
                holder.commentText = (TextView)convertView.findViewById(R.id.tvComment);
                holder.poiLayout = (RelativeLayout)convertView.findViewById(R.id.rlTrackPoi);
                holder.syncIcon = (ImageView)convertView.findViewById(R.id.ivSync);
                holder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.pbUploadImg);
                holder.photoView.setOnClickListener(photoClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Track data = tracks.get(position);
            // Tags are set on every bind because views are recycled and must point at the current
            // track.
            holder.uploadProgress.setTag("pb"+data.id);
            holder.syncIcon.setTag("img_sync"+data.id);
            setPositionTag(holder.syncIcon, position);

            String time = Utility.formatDate(data.dateAdded, (data.timeZone));

            if (data.isFirstOfDay) {
                holder.headIcon.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);
                // Takes the text before the first space and splits it on '-' into year, month and
                // day. The year shows in the day header only when it differs from nowTime's year,
                // which is fixed when the screen opens.
                String[] dates = time.split(" ")[0].split("-");
                int year = nowTime.year;
                String dateTime = "";
                if (Integer.parseInt(dates[0]) == year) {
                    dateTime = getString(R.string.browse_date_begin, data.dayIndex, dates[1], dates[2]);
                } else {
                    dateTime = getString(R.string.browse_date_begin_by_year, data.dayIndex, dates[0], dates[1], dates[2]);
                }
                holder.dateText.setText(dateTime);
            } else {
                holder.headIcon.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);
            }

            // A row with a POI shows the POI line and allows one line of text; otherwise three.
            if (data.poiId > 0) {
                holder.trackText.setMaxLines(1);
                holder.poiLayout.setVisibility(View.VISIBLE);
                holder.poiNameText.setText(data.poi.name);
                if (Category.getCategoryIcons().containsKey(data.poi.category)) {
                    holder.poiCategoryIcon.setBackgroundResource((Integer) Category.getCategoryIcons().get(data.poi.category));
                }
            } else {
                holder.trackText.setMaxLines(3);
                holder.poiLayout.setVisibility(View.GONE);
            }

            // Unsynced rows hide the sync icon; synced rows show the finished icon. Animations are
            // cleared in both cases so a recycled row does not keep spinning.
            if (data.needSync) {
                holder.syncIcon.setVisibility(View.GONE);
                holder.syncIcon.clearAnimation();
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.syncIcon.setVisibility(View.VISIBLE);
                holder.syncIcon.clearAnimation();
                holder.syncIcon.setBackgroundResource(R.drawable.img_sync_finish);
                holder.uploadProgress.setVisibility(View.GONE);
            }

            // The photo path goes into the tag read by photoClickListener. sourceType 3 marks
            // server photos (set in loadTracksTask), loaded by URL; local photos use the path
            // directly in edit mode, or the trip's thumbnail path for the ongoing trip.
            holder.photoView.setTag(R.id.tag_first, data.photo);
            if (!TextUtils.isEmpty(data.photo)&&!data.photo.equals("null")) {
                holder.photoView.setVisibility(View.VISIBLE);
                if (data.sourceType == 3) {
                    holder.photoView.setTag(R.id.tag_fourth,true);
                    FrescoManager.loadUrl(data.photo).resize(thumbnailSize, thumbnailSize)
                            .into(holder.photoView);
                } else {
                    holder.photoView.setTag(R.id.tag_fourth,false);
                    File file;
                    if (editTrip) {
                        file = new File(data.photo);
                    } else {
                        file = new File(ImageUtility.getThumbnailPath(data.photo, currentTrip.id));
                    }
                    if (file.exists()) {
                        FrescoManager.loadFile(file.getAbsolutePath()).resize(thumbnailSize, thumbnailSize)
                                .into(holder.photoView);
                    }
                }

            } else {
                holder.photoView.setVisibility(View.GONE);
            }

            if (!data.text.isEmpty()) {
                holder.trackText.setText(data.text);
            } else {
                holder.trackText.setText("");
            }

            holder.timeText.setText(time);
            // The last row hides its footer connector.
            if ((position + 1) == getCount()) {
                holder.footerIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.footerIcon.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private void setPositionTag(View view, int position) {
            view.setTag(R.id.tag_second, position);
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return false;
        }
    }

    /**
     * Opens the tapped photo from the tags set in getView: online photos by URL, local ones by
     * path.
     */
    private View.OnClickListener photoClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Object url = v.getTag(adapter.tagUrl);
            boolean isOnline = (Boolean) v.getTag(adapter.tagOnline);
            if (url != null) {
                if (isOnline) {
                    Utility.viewOnlinePhoto(activity, url.toString());
                } else {
                    Utility.viewLocalPhoto(activity, url.toString(),true);
                }
            }
        }
    };

    /**
     * Runs on the main thread and dispatches on arg1: -2/-1 network failure in edit/ongoing mode,
     * 22 end trip, 12 server delete, 11 local delete, 40 bitmap ready, 21 trip update, 1000 and up
     * gallery upload, 41 photo not ready. Other codes, such as 999, do nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        @TargetApi(11)
        public void handleMessage(Message message) {
            if (message.arg1 == -2) {
                progressLayout.setVisibility(View.GONE);
                Utility.showToast(activity, R.string.toast_error_network);
            } else if (message.arg1 == -1) {
                dismissProgress();
                Utility.showToast(activity, R.string.toast_error_network);
            } else if (message.arg1 == 22) {
                dismissProgress();
                // On success the share screen opens only if the ended trip has waypoints; the
                // draft name and temp folder are then cleared and the screen closes.
                if (message.arg2 == 1) {
                    Utility.showToast(getApplicationContext(), R.string.toast_endtrip_succeed);
                    Intent intent = new Intent();
                    intent.setAction("action_ongoing");
                    sendBroadcast(intent);
                    NetTrip netTrip = (NetTrip) message.obj;
                    if (netTrip.wayPoint > 0) {
                        Intent shareIntent = new Intent();
                        shareIntent.setClass(activity, ShareEndTripActivity.class);
                        shareIntent.putExtra("id", netTrip.id);
                        shareIntent.putExtra("name", netTrip.name);
                        shareIntent.putExtra("citys", Utility.joinCities(netTrip.cities));
                        shareIntent.putExtra("date", Utility.formatDateDots(netTrip.dateAdded)
                                + " " + netTrip.dayCount + getString(R.string.day));
                        shareIntent.putExtra("cover", netTrip.coverImage);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(shareIntent);
                    }
                    clearTripNamePref();
                    activity.finish();
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    deleteTempDirs();
                } else {
                    // Failure undoes the local ended flag set before the request.
                    currentTrip.isEnded = false;
                    tripCenter.updateTrip(currentTrip);
                    tabBar.setVisibility(View.VISIBLE);
                    bottomShadow.setVisibility(View.VISIBLE);
                    Utility.showToast(getApplicationContext(), R.string.toast_endtrip_failed);
                }
            } else if (message.arg1 == 12) {
                dismissProgress();
                if (message.arg2 == 1) {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_trip_succeed);
                    Intent intent = new Intent();
                    // finish_flag tells the caller that the trip is gone.
                    intent.putExtra("finish_flag", true);
                    setResult(RESULT_OK, intent);
                    activity.finish();
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    // After deleting on the server, the local ongoing trip is deleted too: always
                    // in ongoing mode, and in edit mode only when it is the same server trip.
                    if (editTrip) {
                        if (tripCenter.getCurrentTrip() != null) {
                            NetIdDBManager netIdDBManager = new NetIdDBManager(getApplicationContext());
                            long tripNetId= netIdDBManager.getNetId(tripCenter.getCurrentTrip().id, 0);
                            if (tripId == tripNetId) {
                                tripCenter.deleteCurrentTrip();
                                clearTripNamePref();
                                deleteTempDirs();
                            }
                        }
                    } else {
                        tripCenter.deleteCurrentTrip();
                        clearTripNamePref();
                        deleteTempDirs();
                    }
                } else {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_failed);
                }
            } else if (message.arg1 == 11) {
                Utility.showToast(activity, message.arg2);
                dismissProgress();
                activity.finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                clearTripNamePref();
            } else if (message.arg1 == 40) {
                // Shows a decoded bitmap on the view tagged id+"im" and marks it loaded.
                ImageView view = (ImageView) tracksList.findViewWithTag(message.arg2+"im");
                if (view != null) {
                    Bitmap bit = (Bitmap) message.obj;
                    view.setTag(R.id.tag_third, true);
                    view.setImageBitmap(bit);
                }
            } else if (message.arg1 == 21) {
                dismissProgress();
            } else if (message.arg1 >= 1000) {
                // pos counts uploads from 1: event 1002 is the third photo, shown as "3/5" when
                // five are imported. A failed upload shows the server's prompt. When pos reaches
                // photoCount the dialog closes and the list refreshes.
                int pos = message.arg1 - 1000+1;
                if (message.arg2 == 1) {
                    galleryCountText.setText(pos + "/" + photoCount);
                    if (message.obj != null && message.obj instanceof Track) {
                        Track track = (Track)message.obj;
                        adapter.tracks.add(track);
                        adapter.notifyDataSetChanged();
                        tracksList.setSelection(adapter.getCount());
                    }
                } else {
                    Utility.showToast(getApplicationContext(), (String)message.obj);
                }

                if (pos == photoCount) {
                    if (galleryDialog != null && galleryDialog.isShowing()) {
                        galleryDialog.dismiss();
                    }
                    refreshTrips();
                }
            } else if (message.arg1 == 41) {
                Utility.showToast(activity, R.string.toast_photo_ready_failure);
            }

        }
    };

    /**
     * Returns the list position (index + 1 for the header) of the track with that id, or 0 when
     * there are no tracks or no match; a track at index 2 gives 3.
     */
    public int indexOfTrack(int id) {
        if (tracks != null) {
            int size = tracks.size();
            for(int i=0; i<size; i++) {
                Track track = tracks.get(i);
                if (track.id == id) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Maps a flat index across days to a server track; k is the number of tracks in earlier days.
     * With days of 3 and 2 tracks, index 4 skips day 0 (k becomes 3) and returns track 1 of day 1;
     * an index past the end returns null.
     */
    public NetTrack getNetTrack(int index){
        int k = 0;
        int num = wayPoints.days.size();
        for (int i = 0; i < num; i++) {
            NetDay netDay = wayPoints.days.get(i);
            int trackNum = netDay.tracks.size();
            if (index < (k + trackNum)) {
                NetTrack netTrack = netDay.tracks.get(index - k);
                return netTrack;
            }
            k = k + trackNum;
        }
        return null;
    }

    /**
     * Deletes the temp folder on a worker thread so file I/O stays off the main thread.
     */
    public void deleteTempDirs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = PathUtility.getTempDir();
                PathUtility.deleteDir(path);
            }
        }).start();
    }

    /**
     * Ongoing mode only: location changes move the marker, and track updates redraw the line
     * (creating it on first use) while the screen is following.
     */
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {

            } else if ("action_location_change".equals(action)) {
                Logger.e("Trip activity refresh location");
                updateLocation();
            } else if ("track_updata".equals(action)){
                if (trackOverlay == null) {
                    trackOverlay = new OverlayTrack();
                    overlays.add(trackOverlay);
                }
                if (followLocation) {
                    List<Track> locations = tripCenter.getTrackLocations();
                    if (locations != null && locations.size() > 0) {
                        trackOverlay.updataLocations(locations);
                        mapView.invalidate();
                    }
                }
            }
        }
    };

    /**
     * Follows SyncService: spins the sync button, animates and fills each row's sync state, counts
     * uploads and passes trip-end results to messageHandler.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {

            } else if ("action_sync_start".equals(action)) {
                Logger.e("Sync Start");
                syncing = true;
                syncProgress.stopLoading();
                syncRotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
                LinearInterpolator lin = new LinearInterpolator();
                syncRotateAnim.setInterpolator(lin);
                syncProgress.startLoading();
            } else if ("action_upload_start".equals(action)) {
                if (syncing) {
                    syncProgress.stopLoading();
                    syncRotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
                    LinearInterpolator lin = new LinearInterpolator();
                    syncRotateAnim.setInterpolator(lin);
                    syncProgress.startLoading();
                    int type = intent.getIntExtra("type", 1);
                    int id = intent.getIntExtra("id", -1);
                    rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
                    LinearInterpolator lir = new LinearInterpolator();
                    rotateAnim.setInterpolator(lir);
                    if (type == 1 && syncing) {
                        tracksList.setSelection(indexOfTrack(id));
                        ImageView syncIcon = (ImageView) tracksList.findViewWithTag(
                                adapter.syncTagPrefix+id);
                        if (syncIcon != null) {
                            syncIcon.clearAnimation();
                            syncIcon.setVisibility(View.VISIBLE);
                            syncIcon.setBackgroundResource(R.drawable.img_sync_ing);
                            syncIcon.startAnimation(rotateAnim);
                        }
                    }
                }
            } else if ("action_upload_end".equals(action)) {

                int type = intent.getIntExtra("type", 1);
                int id = intent.getIntExtra("id", -1);
                boolean result = intent.getBooleanExtra("result", false);
                String value = intent.getStringExtra("value");
                // Type 0 failures carry a message, so the whole sync is stopped with action_stop.
                if (type == 0 && value != null && !value.isEmpty()) {

                    if (!result) {
                        Utility.showToast(activity, value);
                        syncProgress.stopLoading();
                        Intent intent2 = new Intent();
                        intent2.setAction("action_stop");
                        sendBroadcast(intent2);
                        adapter.notifyDataSetChanged();
                    }
                }
                // pos - 1 turns the list position back into the adapter index; pos 0 (track not
                // found) changes no row.
                if (type == 1) {
                    int pos = indexOfTrack(id);
                    if (result) {
                        tracksList.setSelection(pos);
                        if (pos > 0) {
                            Track track = adapter.tracks.get(pos-1);
                            track.needSync = false;
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        if (value != null && !value.isEmpty()) {

                            Utility.showToast(activity, value);
                            syncProgress.stopLoading();
                        }
                        tracksList.setSelection(pos);
                        adapter.notifyDataSetChanged();
                    }
                }
                if (result) {
                    syncedCount++;
                }

            } else if ("action_sync_end".equals(action)) {
                syncing = false;
                syncProgress.stopLoading();

                // The counters are reset only when every expected upload succeeded.
                if (syncedCount == unsyncedCount) {
                    syncedCount = 0;
                    unsyncedCount = 0;
                }
                if (firstSyncPending) {
                    firstSyncPending = false;
                    unsyncedCount = tripCenter.getUnsyncedCount();
                }
            } else if ("action_trip_end".equals(action)) {
                // A trip end done by the sync service is forwarded as message 22, the same as the
                // direct server reply.
                NetTrip netTrip = intent.getParcelableExtra("netTrip");
                boolean result = intent.getBooleanExtra("result", false);
                Message msg = new Message();
                msg.arg1 = 22;
                msg.obj = netTrip;
                if (result) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = 0;
                }
                messageHandler.sendMessage(msg);
            } else if ("action_sync_cancel".equals(action)) {
                adapter.notifyDataSetChanged();
                syncing = false;
                syncProgress.stopLoading();
            } else if ("action_upload_progress".equals(action)) {
                int id = intent.getIntExtra("id", -1);
                int progress = intent.getIntExtra("value", 0);
                // Shows upload progress on the row's progress bar when it is visible.
                ProgressBar progressBar = (ProgressBar) tracksList.findViewWithTag("pb"+id);
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Runs on GalleryAsyncTask's thread. It polls the database every 2 seconds for photoReady,
     * asks MakePhotoService again on the fifth poll (about 10 s), and stops after the sixteenth
     * poll (about 32 s). A ready photo is uploaded as event index + 1000; otherwise message 41 is
     * sent.
     */
    public void waitAndUpload(Track location, int index) {
        int i = 0;
        boolean waiting = location.photoReady;

        // 等待图片生成完成，超时则放弃上传
        while (!waiting) {
            try {
                Thread.sleep(2000);
                i++;
                Logger.e("read_time:" + i);
                if (i == 5) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), MakePhotoService.class);
                    intent.setAction("task");
                    intent.putExtra("sourcePath", location.sourcePath);
                    intent.putExtra("sourceType", location.sourceType);
                    intent.putExtra("targetPath", location.photo);
                    startService(intent);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Track track_info = tripCenter.getTrack(location.id);
            if (track_info != null) {
                waiting = track_info.photoReady;
                Logger.e("sync track  = " + location.toString());
                if (i > 15) {
                    waiting = false;
                    break;
                }
            }
        }

        // City, province and country come from reverse geocoding the converted coordinates; tracks
        // without a position are skipped.
        if (location.latitude != 2000.0 && location.longitude != 2000.0) {
            com.oblarel.bean.Location location2 = AMapLocationUtility.reverseGeocode(location.marsLongitude, location.marsLatitude, activity);
            location.city = location2.city;
            location.country = location2.country;
            location.province = location2.province;

        }

        location.tripNetId = currentTrip.netId;
        if (waiting) {
            NetTrackManager netTrackManager = new NetTrackManager(getApplicationContext());
            // The event carries the import index, so the reply finds the same track in
            // pendingTracks.
            netTrackManager.addWaypoint(location, index+1000, httpListener, "sync_service");
        } else {
            Message message = new Message();
            message.arg1 = 41;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Runs for every reply and always ends by sending one Message. statusCode 0 is treated as a
     * network failure whatever the event.
     */
    private HttpTask.EventListener httpListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int event) {

        }

        @Override
        public void onReturnBytes(byte[] value, int event, int statusCode) {
        }

        @Override
        public void onReturnValues(String value, int event, int statusCode) {
            Message message = new Message();
            message.arg1 = event;

            if (statusCode == 0) {
                if (editTrip) {
                    message.arg1 = -2;
                } else {
                    message.arg1 = -1;
                }

            } else if (event == 22) {
                // A successful end removes the local ongoing trip when this is the ongoing trip or
                // the same server trip, then passes the parsed trip details along.
                if (statusCode == 200) {
                    if (!editTrip || (tripCenter.getCurrentTrip() != null
                            && netIdDb.getNetId(tripCenter.getCurrentTrip().id, 0) == tripId)) {
                        tripCenter.deleteCurrentTrip();
                    }
                    message.obj = BeanFactory.parseTripDetail(value);
                    message.arg2 = 1;
                } else {
                    message.arg2 = 0;
                }
            } else if (event == 12) {
                if (statusCode == 200) {
                    message.arg2 = 1;
                } else {
                    message.arg2 = 0;
                }
            } else if (event == 21) {
                // A successful update clears isModified on the edit trip and flags the trip as
                // changed for the caller.
                Trip trip = tripCenter.getEditTrip();
                if (statusCode == 200 && trip != null) {
                    trip.isModified = false;
                    tripCenter.updateTrip(trip);
                    Utility.setTripChanged(activity, true);
                }
            } else if (event >= 1000) {
                message.arg1 = event;
                Track track = pendingTracks.get(event - 1000);
                if (statusCode == 200) {
                    message.arg2 = 1;
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        long netId = jsonObject.getLong("id");
                        track.needSync = false;
                        track.netId = netId;
                        track.mileageAdded = jsonObject.optDouble("mileage_added");
                        tripCenter.updateTrack(track);
                        Utility.setTripChanged(activity, true);
                        syncTrackToDb(track);
                        message.obj = track;
                    } catch (JSONException e) {
                        tripCenter.deleteTrack(track);
                    }
                } else {
                    tripCenter.deleteTrack(track);
                    message.arg2 = 0;
                    message.obj = Utility.parsePrompt(value);
                }
            } else if (event == 999) {
                if (statusCode == 200) {
                    NetWayPoints netWayPoints = BeanFactory.parseWayPoints(value);
                    privacy = netWayPoints.privacy;
                    tracks = tripCenter.getTracks();
                    List<Long> trackIds = new ArrayList<Long>();
                    ArrayList<NetDay> netDays = netWayPoints.days;
                    if (netDays != null && netDays.size() > 0) {
                        for (int i = 0, length = netDays.size(); i < length; i++) {
                            NetDay temp = netDays.get(i);

                            for (int m = 0, tempLength = temp.tracks.size(); m < tempLength; m++) {
                                trackIds.add((long) temp.tracks.get(m).id);
                            }
                        }
                    }
                    if (tracks.size() == trackIds.size()) {
                        for (int j = 0, trackSize = tracks.size(); j < trackSize; j++) {
                            Track track = tracks.get(j);
                            track.netId = trackIds.get(j);
                        }
                    }
                    tripCenter.updateTracks(tracks);
                }
            }

            messageHandler.sendMessage(message);
        }
    };

    /**
     * A single task held in a field, and an AsyncTask runs only once, so onCreate is its only
     * caller. It turns every server waypoint into a local track marked synced and ready, saves
     * them in one call, then attaches the adapter and refreshes.
     */
    AsyncTask<Void, Void, Void> loadTracksTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            int wayPointNum = TripEditActivity.wayPoints.trackCount;
            List<Track> ts = new ArrayList<Track>();
            for (int i = 0; i < wayPointNum; i++) {
                NetTrack nt = getNetTrack(i);
                Track t = new Track();
                t.tripId = currentTrip.id;
                t.type = 1;
                t.dateAdded = nt.dateAdded;
                t.text = nt.text;
                t.photo = nt.photoSmall;
                t.bigPhoto = nt.photo;
                t.sourceType = 3;
                t.isShare = false;
                t.needSync = false;
                t.netId = nt.id;
                t.timeZone = nt.timeZone;
                // A 0,0 position from the server is stored as 2000, the no-position marker used
                // elsewhere.
                if (nt.latitude == 0 && nt.longitude == 0) {
                    t.latitude = 2000;
                    t.longitude = 2000;
                    t.marsLatitude = 2000;
                    t.marsLongitude = 2000;
                } else {
                    t.latitude = nt.latitude;
                    t.longitude = nt.longitude;
                    t.marsLatitude = nt.marsLatitude;
                    t.marsLongitude = nt.marsLongitude;
                }
                // A missing, empty or "null" time zone falls back to the device zone.
                if (t.timeZone == null || t.timeZone.isEmpty() || t.timeZone.equals("null")) {
                    t.timeZone = TimeZone.getDefault().getID();
                }
                t.privacy = nt.privacy;
                t.photoReady = true;

                NetPoi netPoi = nt.netpoi;
                if (netPoi != null) {
                    netPoi.tripId = currentTrip.id;
                    long poiId = tripCenter.savePoi(netPoi);
                    if (poiId > 0) {
                        t.poiId = poiId;
                    }
                }
                ts.add(t);
            }
            tripCenter.saveTracks(ts);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            progressLayout.setVisibility(View.GONE);
            tracksList.setAdapter(adapter);
            tracksLoaded = false;
            refreshTrips();
            super.onPostExecute(v);
        }
    };

    /**
     * When the edited trip is also the device's ongoing trip (same server id), the uploaded track
     * is copied into it, with its photos, POI and a net id mapping of kind 1, so both copies stay
     * in step.
     */
    private void syncTrackToDb(Track track) {
        Trip fromTrip = tripCenter.getCurrentTrip();

        if (fromTrip != null) {
            long netId= netIdDb.getNetId(fromTrip.id, 0);
            if (netId == currentTrip.netId) {
                Track toTrack = new Track();
                toTrack.tripId = fromTrip.id;
                if (track.poi != null && track.poiId > 0) {
                    bindPoi(toTrack, track.poi);
                }
                copyTrackPhotos(toTrack, track);
                track.applyTo(toTrack);

                long toTrackId = tripCenter.addTrack(toTrack);
                netIdDb.saveNetId(toTrackId, track.netId, 1);
            }
        }
    }

    /**
     * Copies the photo and its thumbnail into the target trip's folders under one new timestamp
     * name; to.photo is set only if the source photo exists.
     */
    private void copyTrackPhotos(Track to, Track from) {
        if (!TextUtils.isEmpty(from.photo)) {
            File newPhoto = new File(from.photo);
            long timestamp = System.currentTimeMillis();
            if (newPhoto.exists()) {
                File file = new File(PathUtility.getPhotoDir(to.tripId), timestamp
                        + photoSuffix);
                to.photo = file.getPath();
                ImageUtility.copyFile(newPhoto, file);
            }

            File photo = new File(ImageUtility.getThumbnailPath(from.photo, currentTrip.id));
            if (photo.exists()) {
                File toFile = new File(PathUtility.getThumbnailDir(to.tripId), timestamp
                        + photoSuffix);
                ImageUtility.copyFile(photo, toFile);
            }
        }
    }

    /**
     * Assigns the POI to the track's trip and links it only when savePoi returns a positive id.
     */
    private void bindPoi(Track track, NetPoi poi) {
        poi.tripId = track.tripId;
        long pid = tripCenter.savePoi(poi);
        if (pid > 0) {
            track.poiId = pid;
        }
    }

    private PhotoReadyReceiver photoReadyReceiver;

    /**
     * On the first makePhotoEnd broadcast with a target path, shows that file as the cover and
     * unregisters itself, so later photos don't replace it.
     */
    private class PhotoReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && "makePhotoEnd".equals(action)) {
                String targetPath = intent.getStringExtra("targetPath");
                if (targetPath != null) {
                    loadCoverFile(targetPath, coverView);
                    unregisterReceiver(photoReadyReceiver);
                    photoReadyReceiver = null;
                }
            }
        }
    }

    /**
     * In edit mode, clears the edit trip and returns RESULT_OK when the trip was flagged as
     * changed, or the new cover when only the cover differs; the keyboard is closed before
     * finishing.
     */
    private void finishActivity(){
        if (editTrip) {
            if (currentTrip != null)
                TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create),
                        getString(R.string.talking_data_trip_create_back));
            else
                TCAgent.onEvent(TripEditActivity.this, getString(R.string.talking_data_trip_create_null_trip),
                        getString(R.string.talking_data_trip_create_null_trip_back));
            tripCenter.clearEditTrip();
            if (Utility.isTripChanged(activity)) {
                System.out.println("TripEdit back");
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
}
