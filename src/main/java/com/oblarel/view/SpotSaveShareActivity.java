/*
 * Hosts a long-picture preview fragment and shares a story to WeChat moments, WeChat chats or
 * Weibo. launchFromSpotList starts it with launch type 1 and launchFromTrip with type 0, and
 * readIntentExtras fills the fields according to that type. For type 1 it binds to a running
 * UploadSpotService, whose callbacks or SpotOfflineCachePreference supply the share URL and
 * counts; the counts decide whether a retry or failure-count dialog appears. The fragment's share
 * callbacks go to shareToPlatform for type 1 and to shareFromTrip for type 0. State survives
 * recreation through onSaveInstanceState and restoreFromBundle, and a local broadcast on
 * KEY_FINISH_ACTION closes the screen.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.ShareData;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.ImageManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUser;
import com.oblarel.service.IUploadService;
import com.oblarel.service.IUploadServiceCallback;
import com.oblarel.service.UploadSpotService;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.utility.BitmapUtil;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.Logger;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.utility.WxShareUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * 长文保存分享界面
 */

public class SpotSaveShareActivity extends FragmentActivity implements PreviewLongPictureActivity.UploadPreviewCallback {
    /**
     * These public static strings serve as intent extra keys, saved-state bundle keys and, in
     * KEY_FINISH_ACTION's case, the local broadcast action, so each value must stay unique among
     * the keys of the same intent or bundle.
     */
    public static String KEY_SPOT_LIST_PATH = "spot_list_path";
    public static String KEY_SPOT_COUNT = "spot_count";
    public static String KEY_SPOT_TEXT = "spot_text";
    public static String KEY_SPOT_TRIP_NAME = "spot_trip_name";
    public static String KEY_START_SERVICE_TYPE = "start_service_type";
    public static String KEY_IS_ABORT = "key_is_abort";
    public static String KEY_TRIP = "key_trip";
    public static String KEY_TRIP_NEW = "key_trip_new";
    public static String KEY_DATA = "data";
    public static String KEY_LAUNCH_TYPE = "launch_type";
    public static String KEY_FINISH_ACTION = "key_finish_action";
    public static String KEY_SHARE_PATH = "share_path";
    public static String KEY_SHARE_URL = "share_url";
    public static String KEY_TRIP_NAME = "trip_name";
    public static String KEY_NET_USER = "net_user";
    public static String KEY_TARGET_URL = "target_url";
    public static String KEY_TARGET_TITLE = "target_title";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; the three must stay
     * distinct.
     */
    private static final int NO_NET_DIALOG = 3;
    private final static int REPEAD_DIALOG = 1;
    private final static int REPEAD_FAIL_COUNT_DIALOG = 2;
    /**
     * The upload counters come from preferences or service callbacks; checkUploadFailures casts
     * their difference to int to give the failed count, e.g. total 10 and success 7 report 3.
     */
    private float totalCount = 0;
    private float successCount = 0;

    private IUploadService uploadService;
    /**
     * The last entry of the spot image list; loadCoverImages decodes it as the local share
     * thumbnail, and it is saved under KEY_SHARE_PATH.
     */
    private String lastImagePath = "";
    /**
     * Set only from bindService's result, so onDestroy unbinds only when a bind actually took
     * place.
     */
    private boolean serviceBound;
    private NetTrip trip;
    private int launchType = 1;
    // 0: trip share
    // 1: spot share

    private int spotCount;
    private String spotText;
    private ArrayList<String> spotListPaths;
    private ArrayList<ISpotPreviewItem> previewItems;
    private String shareUrl;
    private String targetUrl;
    private String targetTitle;
    private String tripName;
    private NetUser user;
    /**
     * Looked up or created in refreshPreviewFragment under the tag "longpicture".
     */
    private PreviewLongPictureActivity previewFragment;
    private FinishPageBreadCast mFinishReceiver;
    /**
     * These two thumbnails may be assigned from background threads in loadCoverImages and are
     * recycled in onDestroy.
     */
    private Bitmap localCoverBitmap;
    private Bitmap remoteCoverBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: extras must be read first because every later step branches on
        // launchType, trip or previewItems; binding runs before refreshPreviewFragment because
        // restoreFromBundle inside it replaces the share fields the fragment receives; cover
        // loading runs last so that it sees a restored lastImagePath and trip.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spot_save_share_activity);
        readIntentExtras();
        registerFinishReceiver();
        setupViews();
        bindUploadServiceIfNeeded(savedInstanceState);
        refreshPreviewFragment();
        loadCoverImages();
        TCAgent.onEvent(this,getString(R.string.tc_event_pv_editstep3));
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        // Missing type falls back to 1, the spot share path.
        launchType = intent.getIntExtra(KEY_LAUNCH_TYPE, 1);
        previewItems = intent.getParcelableArrayListExtra(KEY_DATA);
        if (launchType == 1) {
            // A missing count leaves -1.
            spotCount = intent.getIntExtra(KEY_SPOT_COUNT, -1);
            spotText = intent.getStringExtra(KEY_SPOT_TEXT);
            spotListPaths = intent.getStringArrayListExtra(KEY_SPOT_LIST_PATH);
            trip = intent.getParcelableExtra(KEY_TRIP);
            // An empty or absent path list leaves lastImagePath at "", so loadCoverImages skips
            // the local cover.
            if (spotListPaths != null && spotListPaths.size() > 0) {
                lastImagePath = spotListPaths.get(spotListPaths.size() - 1);
            }

            if (trip != null) {
                tripName = trip.getName();
            }

            // For spot share the user is read from UserCenter rather than the intent.
            user = UserCenter.getInstance(getApplicationContext()).getNetUser();
        } else if (launchType == 0) {
            // The literal keys "name" and "user" match the ones written by launchFromTrip.
            tripName = intent.getStringExtra("name");
            user = intent.getParcelableExtra("user");
            shareUrl = intent.getStringExtra(KEY_SHARE_URL);
            targetUrl = intent.getStringExtra(KEY_TARGET_URL);
            targetTitle = intent.getStringExtra(KEY_TARGET_TITLE);
        }
    }

    private void registerFinishReceiver(){
        // Warns about a missing network at creation, before the receiver is registered.
        if (!hasNetwork()) {
            showNoNetDialog();
        }


        mFinishReceiver = new FinishPageBreadCast();
        // Registered with the local broadcast manager, so only sendFinishBroadCast within this
        // process reaches it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReceiver, new IntentFilter(KEY_FINISH_ACTION));
    }


    /**
     * The first call creates and adds the preview fragment, or takes back the one restored with a
     * recreated screen. Later calls only update its share info, so the fragment is added once.
     */
    public void refreshPreviewFragment(){
        if (null == previewFragment) {
            // A recreated screen gets back the fragment that the fragment manager restored.
            previewFragment = (PreviewLongPictureActivity) getSupportFragmentManager().findFragmentByTag("longpicture");
        }
        if (null == previewFragment) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            TripNew tripNew = (TripNew) getIntent().getSerializableExtra(KEY_TRIP_NEW);
            // The cover comes from the NetTrip when one was passed, otherwise from the
            // KEY_TRIP_NEW extra that launchFromTrip writes; with neither there is none.
            String coverPath= trip == null?(tripNew == null ? null : tripNew.getCoverImage()):trip.getCoverImage();
            previewFragment = PreviewLongPictureActivity.newInstance(previewItems, tripName, user, shareUrl,targetUrl,targetTitle,coverPath, launchType);
            fragmentTransaction.add(R.id.layout_long_picture, previewFragment, "longpicture").commitAllowingStateLoss();
        } else {
            if (null != previewFragment) {
                previewFragment.updateShareInfo(shareUrl,targetUrl,targetTitle);
            }
        }
    }


    private void bindUploadServiceIfNeeded(Bundle savedInstanceState){
        // savedInstanceState用来判断是否是被系统回收过, 如果是被系统回收过，
        // 上传的进度就从SharedPreferences里面读取
        // 如果不是被系统回收过，上传进度就从Service里面读取,这里失败纪录从SharedPreferences里面读取
        boolean isSaved = false;
        // onSaveInstanceState always writes KEY_IS_ABORT as true, so a non-null bundle means a
        // recreated screen.
        if (null != savedInstanceState && savedInstanceState.containsKey(KEY_IS_ABORT)) {
            isSaved = savedInstanceState.getBoolean(KEY_IS_ABORT);
        }
        if (isSaved) {
            // For spot share after recreation, binding only happens when isUploadInProgress
            // agrees; for trip share the flag stays true and only the running-service check below
            // decides.
            if (launchType == 1) {
                isSaved = isUploadInProgress();
            } else {
                isSaved = true;
            }
            // The restore runs whatever the flag turned into, so saved fields come back even when
            // no bind follows.
            restoreFromBundle(savedInstanceState);
        } else if (launchType == 1) {
            loadFromPreferences();
            isSaved = true;
        }
        if (isSaved) {
            String pkg = UploadSpotService.class.getName();
            // bindService uses BIND_AUTO_CREATE, and this check ensures the bind only attaches to
            // a service that is already running, never starting one here.
            if (Utility.isServiceRunning(pkg, getApplicationContext())) {
                serviceBound = bindService(new Intent(this, UploadSpotService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each field is replaced only when its key is present, so anything missing keeps the value
     * readIntentExtras gave it.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(KEY_SPOT_COUNT)) {
            spotCount = savedInstanceState.getInt(KEY_SPOT_COUNT);
        }
        if (savedInstanceState.containsKey(KEY_SPOT_TEXT)) {
            spotText = savedInstanceState.getString(KEY_SPOT_TEXT);
        }
        if (savedInstanceState.containsKey(KEY_SHARE_PATH)) {
            lastImagePath = savedInstanceState.getString(KEY_SHARE_PATH);
        }
        if (savedInstanceState.containsKey(KEY_TRIP)) {
            trip = savedInstanceState.getParcelable(KEY_TRIP);
        }
        if (savedInstanceState.containsKey(KEY_SHARE_URL)) {
            shareUrl = savedInstanceState.getString(KEY_SHARE_URL);
        }
        if (savedInstanceState.containsKey(KEY_TRIP_NAME)) {
            tripName = savedInstanceState.getString(KEY_TRIP_NAME);
        }
        if (savedInstanceState.containsKey(KEY_NET_USER)) {
            user = savedInstanceState.getParcelable(KEY_NET_USER);
        }
        if (savedInstanceState.containsKey(KEY_DATA)){
            previewItems=savedInstanceState.getParcelableArrayList(KEY_DATA);
        }

        if(savedInstanceState.containsKey(KEY_TARGET_URL)){
            targetUrl = savedInstanceState.getString(KEY_TARGET_URL);
        }

        if(savedInstanceState.containsKey(KEY_TARGET_TITLE)){
            targetTitle = savedInstanceState.getString(KEY_TARGET_TITLE);
        }

        // The counters are not in the bundle; they always come from preferences.
        SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(getApplicationContext());
        totalCount = preference.getTotalCount();
        successCount = preference.getSuccessCount();
        restoreUploadState();
    }

    /**
     * Used on a fresh spot share. With a stored share URL, upload state 5 leads to the failure
     * check; without one, state 3 shows the retry dialog.
     */
    private void loadFromPreferences() {
        SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(getApplicationContext());
        totalCount = preference.getTotalCount();
        successCount = preference.getSuccessCount();
        shareUrl = preference.getSpotShareUrl();
        targetUrl = preference.getTargetUrl();
        targetTitle = preference.getTargetTitle();
        int type = preference.getUploadState();
        if (!TextUtils.isEmpty(shareUrl)) {
            resetProgress();
            // Inside this branch the share URL is known to be non-empty, so checkUploadFailures
            // can only show the failure-count dialog, and only when the counts differ.
            if (type == 5) {
                checkUploadFailures();
            }
        } else {
            if (type == 3) {
                showRetryDialog();
            }
        }
    }

    /**
     * Unlike loadFromPreferences, this keeps the restored share URL and shows nothing when it is
     * empty.
     */
    private void restoreUploadState() {
        int type = SpotOfflineCachePreference.getInstance(getApplicationContext()).getUploadState();
        if (!TextUtils.isEmpty(shareUrl)) {
            resetProgress();
            if (type == 5) {
                checkUploadFailures();
            }
        }
    }

    /**
     * True only when the service is running, the preference's abort flag is set and the upload
     * state is not 5.
     */
    private boolean isUploadInProgress() {
        SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(SpotSaveShareActivity.this);
        int type = preference.getUploadState();
        boolean isAbort = preference.isAbort();
        String pkg = UploadSpotService.class.getName();
        return Utility.isServiceRunning(pkg, SpotSaveShareActivity.this) && isAbort && type != 5;
    }

    /**
     * Writes the extras that readIntentExtras reads for launch type 1; the trip is cast to
     * Parcelable so it is stored as a parcelable extra.
     */
    public static void launchFromSpotList(Context context, ArrayList<String> spotListPaths, int spotCount, String spotText, ArrayList<ISpotPreviewItem> previewItems, NetTrip trip) {
        Intent intent = new Intent(context, SpotSaveShareActivity.class);
        intent.putExtra(KEY_SPOT_LIST_PATH, spotListPaths);
        intent.putExtra(KEY_SPOT_COUNT, spotCount);
        intent.putExtra(KEY_SPOT_TEXT, spotText);
        intent.putExtra(KEY_DATA, previewItems);
        intent.putExtra(KEY_TRIP, (Parcelable) trip);
        intent.putExtra(KEY_LAUNCH_TYPE, 1);
        context.startActivity(intent);
    }

    /**
     * Writes the type 0 extras, including the TripNew as a serializable extra that
     * refreshPreviewFragment and shareFromTrip read back.
     */
    public static void launchFromTrip(Activity activity, TripNew trip, ArrayList<ISpotPreviewItem> previewItems, NetUser user, String shareUrl, String targetUrl, String targetTitle) {
        Intent intent = new Intent(activity, SpotSaveShareActivity.class);
        intent.putParcelableArrayListExtra(KEY_DATA, previewItems);
        intent.putExtra("name", trip.getName());
        intent.putExtra("user", (Parcelable) user);
        intent.putExtra(KEY_LAUNCH_TYPE, 0);
        intent.putExtra(KEY_SHARE_URL, shareUrl);
        intent.putExtra(KEY_TARGET_URL,targetUrl);
        intent.putExtra(KEY_TARGET_TITLE,targetTitle);
        intent.putExtra(KEY_TRIP_NEW, trip);
        activity.startActivity(intent);
    }

    private void setupViews() {
    }

    /**
     * Used throughout to choose between the upload-still-pending and share-ready paths.
     */
    private boolean isShareUrlMissing() {
        return TextUtils.isEmpty(shareUrl);
    }


    @Override
    public void onBackPressed() {
        // Back is ignored for spot share, so that screen only closes through finish paths such as
        // the dialogs or the finish broadcast.
        if (launchType == 0) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true, which bindUploadServiceIfNeeded treats as the sign of a recreated screen.
        outState.putBoolean(KEY_IS_ABORT, true);
        outState.putInt(KEY_SPOT_COUNT, spotCount);
        outState.putString(KEY_SPOT_TEXT, spotText);
        outState.putString(KEY_SHARE_PATH, lastImagePath);
        outState.putParcelable(KEY_TRIP, trip);
        outState.putString(KEY_SHARE_URL, shareUrl);
        outState.putString(KEY_TRIP_NAME, tripName);
        outState.putParcelable(KEY_NET_USER, user);
        outState.putParcelableArrayList(KEY_DATA, previewItems);
        outState.putString(KEY_TARGET_URL,targetUrl);
        outState.putString(KEY_TARGET_TITLE,targetTitle);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the cached share URL and target fields, so a later fresh start reads empty values
        // in loadFromPreferences and the connection fallback.
        SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(getApplicationContext());
        preference.setSpotShareUrl("");
        preference.setTargetTitle("");
        preference.setTargetUrl("");
        if (serviceBound) {
            serviceBound = false;
            if (uploadService != null) {
                try {
                    // Unregisters the callback before unbinding so the service stops calling into
                    // this destroyed screen; a RemoteException is ignored because unbinding still
                    // has to happen.
                    uploadService.unregisterCallback(uploadCallback);
                } catch (RemoteException e) {
                }
            }
            unbindService(serviceConnection);
        }

        if (mFinishReceiver != null) {
            LocalBroadcastManager.getInstance(SpotSaveShareActivity.this).unregisterReceiver(mFinishReceiver);
        }

        // The isRecycled check avoids recycling twice.
        if (localCoverBitmap != null && !localCoverBitmap.isRecycled()) {
            localCoverBitmap.recycle();
        }

        if (remoteCoverBitmap != null && !remoteCoverBitmap.isRecycled()) {
            remoteCoverBitmap.recycle();
        }
    }

    private void checkUploadFailures() {
        // With a share URL, a difference between the counts shows how many images failed, e.g. 5
        // of 8 gives "3"; equal counts show nothing. Without a share URL the whole save is offered
        // again.
        if (!isShareUrlMissing()) {
            if (successCount != totalCount) {
                showFailCountDialog((int) (totalCount - successCount));
            }
        } else {
            showRetryDialog();
        }
    }

    /**
     * Any broadcast on KEY_FINISH_ACTION closes this screen; the intent's contents are not read.
     */
    class FinishPageBreadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    /**
     * Sends through LocalBroadcastManager to match the registration in registerFinishReceiver.
     */
    public static void sendFinishBroadCast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(KEY_FINISH_ACTION));
    }

    private void loadCoverImages() {
        // The remote cover is downloaded off the main thread at 150 by 150; the field stays null
        // until the download finishes, and shareToPlatform then falls back to the default
        // thumbnail.
        if (trip != null && !TextUtils.isEmpty(trip.coverImage)) {
            Logger.debug("test","cover = "+trip.coverImage);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    remoteCoverBitmap = ImageManager.downloadBitmap(trip.coverImage, 150, 150);
                }
            }).start();
        }


        final String imagePath = lastImagePath;
        // A local file is decoded synchronously to 150 by 150; if the path no longer exists, the
        // trip's remote cover is downloaded into the local slot instead.
        if (!TextUtils.isEmpty(imagePath)) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                localCoverBitmap = BitmapUtil.decodeScaledFile(imagePath, BitmapUtil.readBounds(imagePath), 150, 150);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (trip != null) {
                            localCoverBitmap = ImageManager.downloadBitmap(trip.coverImage, 150, 150);
                        }
                    }
                }).start();
            }
        }
    }

    private void showRetryDialog() {
        // Goes through Activity.showDialog, which calls onCreateDialog the first time for an id
        // and reuses that dialog afterwards until removeDialog is called.
        showDialog(REPEAD_DIALOG, null);
    }

    private void showFailCountDialog(int count) {
        Bundle arguments = new Bundle();
        // The count is passed as a string because the dialog message formats it with getString's
        // placeholder.
        arguments.putString("key_fail_count", String.valueOf(count));
        showDialog(REPEAD_FAIL_COUNT_DIALOG, arguments);
    }

    private void showNoNetDialog() {
        showDialog(NO_NET_DIALOG, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        // REPEAD_DIALOG uses this first dialog; the other two cases build a fresh one from the
        // same builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(SpotSaveShareActivity.this, R.style.OblaRelAlerDialogStyle);
        AlertDialog dialog = builder.create();
        switch (id) {
            case REPEAD_DIALOG: {
                dialog.setTitle(R.string.tv_prompt);
                dialog.setMessage(getString(R.string.save_spot_failed));
                // Every case is non-cancelable, so the user must pick one of the two buttons.
                dialog.setIcon(0);
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.save_spot_repead_at_once), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // removeDialog drops the cached instance so a later showDialog builds a
                        // new one.
                        removeDialog(REPEAD_DIALOG);
                        retryUpload();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_spot_give_up), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // Giving up dismisses the dialog and calls cancelUploadAndFinish, which
                        // closes the screen.
                        dialog.dismiss();
                        cancelUploadAndFinish();
                    }
                });
                break;
            }
            case REPEAD_FAIL_COUNT_DIALOG: {
                dialog = builder.create();
                dialog.setTitle(R.string.tv_prompt);
                // Reads the count that showFailCountDialog put in the arguments; this case needs a
                // non-null bundle.
                dialog.setMessage(String.format(getString(R.string.save_spot_has_image_failed), bundle.getString("key_fail_count")));
                dialog.setIcon(0);
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.save_spot_repead_at_once), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        removeDialog(REPEAD_FAIL_COUNT_DIALOG);
                        retryUpload();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_spot_give_up), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // Here giving up only dismisses; the screen stays open.
                        dialog.dismiss();
                    }
                });
                break;
            }
            case NO_NET_DIALOG: {
                dialog = builder.create();
                dialog.setTitle(R.string.tv_prompt);
                dialog.setMessage(getString(R.string.save_spot_no_net));
                dialog.setIcon(0);
                dialog.setCancelable(false);
                // The no-network dialog's first button retries, and it reappears through
                // retryUpload when the network is still down.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.save_spot_repead), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        removeDialog(NO_NET_DIALOG);
                        retryUpload();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_spot_give_up), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.dismiss();
                        cancelUploadAndFinish();
                    }
                });
                break;
            }
        }
        return dialog;
    }



    /**
     * Checks the network again so that a retry pressed while offline returns to the no-network
     * dialog instead of calling the service.
     */
    private void retryUpload() {
        if (hasNetwork()) {
            startUploadService();
        } else {
            showNoNetDialog();
        }
    }

    private void startUploadService() {
        // Without a bound service the retry does nothing.
        if (uploadService == null) {
            return;
        }
        try {
            // With no share URL the service's start() is called; once a share URL exists its
            // cancel() is called instead.
            if (isShareUrlMissing()) {
                uploadService.start();
            } else {
                uploadService.cancel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void shareToPlatform(int platform) {
        // Sharing needs the share URL, which comes from the upload service or preferences; until
        // then the tap is ignored.
        if (isShareUrlMissing()) {
            return;
        }
        if (!Utility.isNetworkConnected(getApplicationContext())) {
            Utility.showToast(getApplicationContext(), R.string.toast_error_network);
            return;
        }
        String shareText = getString(R.string.save_spot_share_wx_content);

        if (trip != null) {
            // The content string takes the spot count and trip name; without a trip the
            // unformatted string is sent.
            shareText = String.format(shareText, spotCount, trip.getName());
            // privacy setting 2: the trip is private and cannot be shared
            if (trip.privacySettings == 2) {
                showPrivacyDialog();
                return;
            }
        }

        OblaRelShare oblaRelShare = OblaRelShare.getInstance();
        oblaRelShare.initWxSdk(getApplicationContext());

        String shareTitle = String.format(getString(R.string.save_spot_share_wx_title), spotText);
        Bitmap defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.im_oblarel_share_default);

        // WeChat targets (11 and 22) prefer the local cover, then the remote one, then the bundled
        // default; Weibo (33) uses the remote cover, then the default.
        Bitmap localBitmap = platform == 11 || platform == 22 ? localCoverBitmap : remoteCoverBitmap;
        Bitmap thumb = localBitmap != null ? localBitmap : remoteCoverBitmap != null ? remoteCoverBitmap : defaultThumb;

        // Adds the sns marker for the platform; a signed-in user id other than -1 is then appended
        // as btid.
        String shareUrlFinal = buildShareUrl(shareUrl, platform);
        long userId = UserCenter.getInstance(getApplicationContext()).getNetUserId();
        if (userId != -1) {
            shareUrlFinal = UrlUtils.appendParam(shareUrlFinal, "btid", userId + "");
        }

        switch (platform) {
            case 11:
                if (oblaRelShare.isWxAppInstalled()) {
                    // Each WeChat call appends its own sns_share value (201 for moments, 202 for
                    // chats), and that same value is recorded in ShareStatisitc when a trip
                    // exists.
                    oblaRelShare.shareWebpageToWxTimeline(shareTitle, shareText, UrlUtils.appendParam(shareUrlFinal, "sns_share", "201"), thumb);
                    if (trip != null) {
                        ShareStatisitc.record("1", "1002", String.valueOf(trip.getId()), "201");
                    }
                } else {
                    // Without WeChat installed only a toast appears, but the TCAgent event below
                    // is still sent.
                    Utility.showToast(this, R.string.toast_wechat_uninstalled_share);
                }
                TCAgent.onEvent(this,getString(R.string.tc_event_click_step3share),getString(R.string.tc_label_sharetomoments));
                break;
            case 22:
                if (oblaRelShare.isWxAppInstalled()) {
                    oblaRelShare.shareWebpageToWxSession(shareTitle, shareText, UrlUtils.appendParam(shareUrlFinal, "sns_share", "202"), thumb);
                    if (trip != null) {
                        ShareStatisitc.record("1", "1002", String.valueOf(trip.getId()), "202");
                    }
                } else {
                    Utility.showToast(this, R.string.toast_wechat_uninstalled_share);
                }
                TCAgent.onEvent(this,getString(R.string.tc_event_click_step3share),getString(R.string.tc_label_sharetofriends));
                break;
            case 33:
                // Weibo gets sns_share 101 and its own trip-based title format taking the spot
                // count and trip name.
                String weiboUrl = UrlUtils.appendParam(shareUrlFinal, "sns_share", "101");
                // Without a trip the story's own title is kept, as the WeChat text keeps its own.
                if (trip != null) {
                    shareTitle = String.format(getString(R.string.save_spot_share_sina_title), spotCount, trip.getName());
                }
                // The Weibo share data carries an empty description and keeps the default
                // thumbnail as a second image.
                oblaRelShare.setSinaShareData(new ShareData(shareTitle, "", weiboUrl, thumb, defaultThumb));
                oblaRelShare.sinaStartShareActivity(this);
                if (trip != null) {
                    ShareStatisitc.record("1", "1002", String.valueOf(trip.getId()), "101");
                }
                TCAgent.onEvent(this,getString(R.string.tc_event_click_step3share),getString(R.string.tc_label_sharetoweibo));
                break;
        }
    }

    /**
     * Built and shown directly rather than through showDialog, so a new dialog is created on each
     * call.
     */
    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle);
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.tv_prompt);
        dialog.setMessage(getString(R.string.save_spot_share_privacy));
        dialog.setIcon(0);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_got_it), new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                dialog.dismiss();
            }
        });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    private void resetProgress() {
    }


    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }

        }
    };


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Converts the binder into the AIDL interface; the callback is registered first so
            // later progress reaches this screen.
            uploadService = IUploadService.Stub.asInterface(iBinder);

            try {
                uploadService.registerCallback(uploadCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                // The service's share URL takes priority; when it exists the failed-files array,
                // if returned, supplies targetUrl at index 0 and targetTitle at index 1, so it
                // must have at least two entries.
                String tmpShareUrl = uploadService.getShareUrl();
                String[] failedFiles = uploadService.getFailedFiles();
                if (!TextUtils.isEmpty(tmpShareUrl)) {
                    shareUrl = tmpShareUrl;
                    if(failedFiles!=null){
                        targetUrl = failedFiles[0];
                        targetTitle = failedFiles[1];
                    }
                } else {
                    // Without a share URL from the service, the same values as loadFromPreferences
                    // are read, and upload state 3 shows the retry dialog.
                    SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(getApplicationContext());
                    totalCount = preference.getTotalCount();
                    successCount = preference.getSuccessCount();
                    shareUrl = preference.getSpotShareUrl();
                    targetUrl = preference.getTargetUrl();
                    targetTitle = preference.getTargetTitle();
                    int type = preference.getUploadState();
                    if (type == 3) {
                        showRetryDialog();
                    }
                }
                // Only spot share refreshes the fragment, which by now exists, so it only receives
                // the new share info.
                if (launchType == 1) {
                    refreshPreviewFragment();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes startUploadService and cancelUploadAndFinish skip
            // service calls until a reconnect.
            uploadService = null;
        }
    };

    private boolean hasNetwork() {
        return Utility.isNetworkConnected(SpotSaveShareActivity.this);
    }


    private IUploadServiceCallback uploadCallback = new IUploadServiceCallback.Stub() {
        @Override
        public void onUploadStart() throws RemoteException {
        }


        @Override
        public void onShareUrl(final String shareUrl) throws RemoteException {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The parameter shadows the field, so the qualified this is needed to write
                    // the activity's shareUrl.
                    SpotSaveShareActivity.this.shareUrl = shareUrl;
                }
            });

        }

        @Override
        public void onProgress(int success, int fail) throws RemoteException {
            // Progress is dropped while offline, leaving the counters unchanged.
            if (!hasNetwork()) {
                return;
            }
            successCount = success;
            totalCount = fail;
            if (!isShareUrlMissing()) {

            }
        }

        @Override
        public void onUploadFail(int count) throws RemoteException {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showRetryDialog();
                }
            });
        }

        @Override
        public void onSegmentProgress(final int success, final int fail) throws RemoteException {
            // Segment progress posts to the main thread; offline it shows the no-network dialog,
            // otherwise it stores the counts and runs the failure check.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!hasNetwork()) {
                        showNoNetDialog();
                        return;
                    }
                    successCount = success;
                    totalCount = fail;
                    checkUploadFailures();
                }
            });
        }

        @Override
        public void onFileUploaded(String url, String previewImg) throws RemoteException {
            // These fields are written directly, without posting to the main thread, and the
            // fragment is not refreshed.
            targetUrl = url;
            targetTitle = previewImg;
        }

        @Override
        public void onFileUploadedWithUrl(final String shareUrl, final String url, final String previewImg) throws RemoteException {
            // Stores the final share URL and target, then pushes them into the existing preview
            // fragment through refreshPreviewFragment.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SpotSaveShareActivity.this.shareUrl = shareUrl;
                    targetUrl = url;
                    targetTitle = previewImg;
                    refreshPreviewFragment();
                }
            });
        }
    };

    private void cancelUploadAndFinish() {
        // Finishes first; if a service is connected its retry() is then called, with a
        // RemoteException only logged.
        finish();
        if (uploadService != null) {
            try {
                uploadService.retry();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins sns with the right separator. For example, "page" becomes "page?sns=moments",
     * "page?a=1" becomes "page?a=1&sns=friend", and "page?" becomes "page?sns=weibo"; an unknown
     * platform leaves the URL ending in "sns=".
     */
    private String buildShareUrl(String shareUrl, int platform) {
        StringBuilder url = new StringBuilder(shareUrl);
        if (url.indexOf("?") == -1) {
            url.append("?");
        } else if (url.indexOf("?") != url.length() - 1 && !url.toString().endsWith("&")) {
            url.append("&");
        }

        url.append("sns=");

        if (platform == 11) {
            url.append("moments");
        } else if (platform == 22) {
            url.append("friend");
        } else if (platform == 33) {
            url.append("weibo");
        }

        return url.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void shareFromTrip(int platform) {
        // Trip share only works when launchFromTrip supplied the TripNew extra; otherwise the tap
        // does nothing.
        if (getIntent().hasExtra(KEY_TRIP_NEW)) {
            TripNew tripNew = (TripNew) getIntent().getSerializableExtra(KEY_TRIP_NEW);
            SpotList spotList = new SpotList();
            // Fills the SpotList from the trip and preview items, then sets the current share URL
            // before WxShareUtil handles the share for the platform code.
            SpotDisplaysDetailsActivity.applyPreviewItems(tripNew, spotList, tripNew.toNetTrip(), previewItems);
            spotList.setShare_url(shareUrl);
            WxShareUtil.shareSpot(this, tripNew, spotList, platform);
        }
    }

    @Override
    public void onShareMoments() {
        // Platform codes are 11 for moments, 22 for chats and 33 for Weibo; spot share and trip
        // share use different share paths.
        if (launchType == 1) {
            shareToPlatform(11);
        } else if (launchType == 0) {
            shareFromTrip(11);
        }

    }

    @Override
    public void onShareFriends() {
        if (launchType == 1) {
            shareToPlatform(22);
        } else if (launchType == 0) {
            shareFromTrip(22);
        }
    }

    @Override
    public void onShareWeibo() {
        if (launchType == 1) {
            shareToPlatform(33);
        } else if (launchType == 0) {
            shareFromTrip(33);
        }
    }

    @Override
    public int getLaunchType() {
        return launchType;
    }
}
