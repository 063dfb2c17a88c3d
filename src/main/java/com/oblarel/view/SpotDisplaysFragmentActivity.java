/*
 * Hosts a trip's spot display, swapping a small list fragment and a larger fragment in one
 * container, and drives loading, editing, sharing and cover changes for that trip. A presenter
 * loads the trip through requestNewTrip and calls back onTripLoaded, where the 103/104 mode and
 * the spotDisplayMode field choose which fragment to build. The loaded trip is kept in the trip
 * field that replaceSpot, sharing, cover upload and trip editing read, so those paths assume a
 * completed load. Child screens report back through onActivityResult by request code, which either
 * patches the in-memory trip or requests a reload. Two receivers registered in onCreate and
 * removed in onDestroy trigger reloads and update the reward count.
 */
package com.oblarel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.ShareData;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.bean.TargetOblaRel;
import com.oblarel.bean.TripNew;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.gallery.Image;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.statistic.Statistic;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.SimpleAsyncTask;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.PullToZoomListView;
import com.oblarel.view.customview.SpotCatelogView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the presenter's view and as listener for both fragments and the catalog view. The
 * fragments call back into it, for example onFragmentSmall, shareSpot or deleteSpot, instead of
 * changing each other.
 */
public class SpotDisplaysFragmentActivity extends BaseFragmentActivity
        implements View.OnClickListener , SpotDisplayLargerFragment.OnFragmentInteractionListener,
        SpotDisplaysFragmentActivityPresenter.SpotDisplaysFragmentActivityViewInterface,
        SpotCatelogView.OnSpotCagelogItemClickListener{

    private LoadAnimationView loadAnimationView;
    private RelativeLayout actionBarLayout;
    private LinearLayout deletedSpotLayout;
    private ImageButton backButton;

    /**
     * Set by parseIntent when a VIEW URI carries mode=big or mode=small. When true, initViews
     * keeps that mode instead of reading the saved preference, and the flag is also passed to both
     * fragments' factory methods.
     */
    private boolean modeFromUri = false;

    private SpotDisplaysFragmentActivityPresenter presenter;

    private SharedPreferences preferences;
    private Context context;

    /**
     * 0 shows the small fragment and any other value the larger one (see onTripLoaded and
     * RefreshBroadcastReceiver). It comes from the "spot_display" preference, default 0, unless a
     * URI set it, where big maps to 1 and small to 0.
     */
    private int spotDisplayMode;

    /**
     * Each flag lets its page-view event be sent at most once per activity instance, however often
     * the fragments are swapped.
     */
    private boolean smallPvReported;
    private boolean bigPvReported;

    /**
     * Comes from the URI "tripid" parameter or the "key_new_Trip_id" extra. It is used to request
     * the trip and as the fallback statistics key while trip is still null.
     */
    public String tripId;

    /**
     * Only set from the URI "spotid" parameter; the fragments read it back through getSavedSpotId.
     */
    private String spotId;

    /**
     * Spot most recently returned by a child screen or taken from the small fragment's editing
     * spot. It is passed to newly built fragments and stays null until such a result arrives.
     */
    private SpotList spotList;

    /**
     * Set in onTripLoaded. replaceSpot, the share builders, cover upload and onEditTrip
     * dereference it without a load of their own.
     */
    private TripNew trip;

    /**
     * appendShareParams compares the mode passed to shareSpot with these: 1 writes mode=big, 2
     * writes mode=small.
     */
    public static int MODE_BIG = 1;
    public static int MODE_SMALL = 2;

    private RefreshBroadcastReceiver refreshReceiver;

    /**
     * Start of the current visible period in milliseconds, paired with onPause to report how long
     * the screen was shown.
     */
    private long resumeTime;

    /**
     * From the "key_spot_id" extra. While it is non-empty, every onTripLoaded, reloads included,
     * opens the larger fragment on that spot instead of making the normal mode choice, because
     * nothing clears the field.
     */
    private String spotIdFromIntent;

    /**
     * Latest fragment instances. Each show call creates a new one, and the hide helpers,
     * scrollToSpot and the pay receiver act on these references.
     */
    private SpotDisplayLargerFragment largerFragment;
    private SpotDisplaySmallFragment smallFragment;

    private PopDialog sharePopDialog;

    /**
     * Image chosen as the new cover. It is set before uploadCover runs and read again inside its
     * callbacks, so they see whatever value the field holds when they fire.
     */
    private SpotPreviewImage coverPreviewImage;

    private Handler handler = new Handler();

    private boolean loaded = false;

    /**
     * Built lazily on the first showCoverPicker call and reused afterwards.
     */
    private PopDialog coverPopDialog = null;

    private SpotCatelogView spotCatelogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_display);
        parseIntent();
        initViews();

        refreshReceiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oblarel.broadcast.action.refresh_display");
        // The refresh action is delivered through LocalBroadcastManager (see refreshDisplayEdit),
        // so only broadcasts sent within this app reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);

        IntentFilter payCallbackFilter = new IntentFilter();
        payCallbackFilter.addAction("action_pay_callback");
        // The pay callback receiver uses the plain context registration instead, so onDestroy has
        // to remove it with unregisterReceiver rather than through the local manager.
        registerReceiver(payCallbackReceiver, payCallbackFilter);
    }

    private void initViews() {
        // headerAspectRatio is static, so this 0.5625 (9/16) value applies to every
        // PullToZoomListView created afterwards, not only to this screen's.
        PullToZoomListView.headerAspectRatio = .5625f;
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        actionBarLayout = (RelativeLayout) findViewById(R.id.rl_actionbar);
        deletedSpotLayout = (LinearLayout)findViewById(R.id.ll_deleted_spot);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        presenter = new SpotDisplaysFragmentActivityPresenter(this, this);
        context = this;
        preferences = getSharedPreferences("application",MODE_PRIVATE);
        // A mode taken from the URI wins; otherwise the saved "spot_display" preference applies,
        // defaulting to 0 (small).
        if(!modeFromUri) {
            spotDisplayMode = preferences.getInt("spot_display",0);
        }
        spotCatelogView = (SpotCatelogView) findViewById(R.id.rl_catelog);
        // Mode 103 makes onTripLoaded choose the fragment from spotDisplayMode. The presenter is
        // created just above because this call goes through it.
        requestNewTrip(103);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // A VIEW intent carries its data as URI query parameters, while other intents bring the
        // extras set by start or startWithSpot. A mode value other than big or small leaves
        // modeFromUri false, so the preference decides.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            tripId = uri.getQueryParameter("tripid");
            spotId = uri.getQueryParameter("spotid");
            String mode = uri.getQueryParameter("mode");
            if("big".equals(mode)) {
                spotDisplayMode = 1;
                modeFromUri = true;
            } else if("small".equals(mode)) {
                spotDisplayMode = 0;
                modeFromUri = true;
            }
        } else {
            tripId = intent.getStringExtra("key_new_Trip_id");
            spotIdFromIntent = intent.getStringExtra("key_spot_id");
        }
    }

    /**
     * Opens the display for a trip; onTripLoaded then picks the fragment from the display mode.
     */
    public static void start(Context context, String tripId) {
        Intent intent = new Intent(context, SpotDisplaysFragmentActivity.class);
        intent.putExtra("key_new_Trip_id", tripId);
        context.startActivity(intent);
    }

    /**
     * Same as start plus a spot id, which makes onTripLoaded open the larger fragment on that
     * spot.
     */
    public static void startWithSpot(Context context, String tripId, String spotId) {
        Intent intent = new Intent(context, SpotDisplaysFragmentActivity.class);
        intent.putExtra("key_new_Trip_id", tripId);
        intent.putExtra("key_spot_id", spotId);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 101) {
            if(data != null) {
                // When the child reports a change, its serialized spot replaces the matching spot
                // in trip and a new small fragment is built from it. Otherwise the result is
                // forwarded to the existing small fragment found by its tag.
                if(data.getBooleanExtra("success_data_change", false)) {
                    spotDisplayMode = preferences.getInt("spot_display",0);
                    spotList = (SpotList) data.getSerializableExtra("success_spot_list");
                    replaceSpot(spotList);
                    showSmallFragment(spotList);
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("SpotDisplaySmallFragment");
                    fragment.onActivityResult(101, resultCode, data);
                }
            }
        } else if(requestCode == 102) {
            if(data != null) {
                if(data.getBooleanExtra("success_data_change", false)) {

                    spotDisplayMode = preferences.getInt("spot_display",0);
                    spotList = (SpotList) data.getSerializableExtra("success_spot_list");
                    replaceSpot(spotList);
                    showLargerFragmentSimple(spotList);
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("SpotDisplayLargerFragment");
                    if(fragment != null) {
                        fragment.onActivityResult(102, resultCode, data);
                    }
                }
            }
        } else if(requestCode == 106) {
            if(data != null) {
                // A cover chosen in SpotEditorAddCover is marked non-local, so uploadCover only
                // saves it and then reloads with mode 104.
                coverPreviewImage = data.getParcelableExtra("img");
                NetTrip netTrip = new NetTrip();
                netTrip.setId(Long.valueOf(trip.getId()));
                trip.setLocalCoverImage(false);
                uploadCover(netTrip);
            }
        } else if(requestCode == 2001){
            if(data != null) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("cover_image_data");
                if(images != null && !images.isEmpty()) {
                    Image image = images.get(0);
                    coverPreviewImage = new SpotPreviewImage();
                    coverPreviewImage.setSurcePath(image.getPath());
                    coverPreviewImage.setPhotoKey(EncodeUtils.encode(image.getPath()));
                    // The key is "photo_d_", the current date as yyyy_MM_dd, "_", the encoded
                    // path, the encoded current time in milliseconds, then "." and the file
                    // extension. The time component differs on each call even for the same file.
                    String qiniuKey = "photo_d_"
                            + Utility.formatDate(System.currentTimeMillis(), "yyyy_MM_dd")
                            + "_" + coverPreviewImage.getPhotoKey()
                            + EncodeUtils.encode(String.valueOf(System.currentTimeMillis()))
                            + "." + Utility.getFileExtension(coverPreviewImage.getSurcePath());
                    coverPreviewImage.setQiNiuKey(qiniuKey);
                    coverPreviewImage.setLocalImage(true);
                    NetTrip netTrip = new NetTrip();
                    netTrip.setId(Long.valueOf(trip.getId()));
                    // The local path becomes the cover at once, shown by rebuilding the small
                    // fragment in its edit variant, before the upload has finished.
                    trip.setLocalCoverImage(true);
                    trip.setCover_image(image.getPath());
                    showSmallFragmentForEdit(spotList);
                    uploadCover(netTrip);
                }

            }
        } else if(requestCode == 105) {
            if(data != null) {
                NetTrip changedTrip = data.getParcelableExtra("trip");
                if(changedTrip != null) {
                    // For the same trip, a changed time on the edited spot triggers a full reload
                    // (104) with the loading view shown. Otherwise the preview items are applied
                    // to the in-memory spot and only the small fragment is rebuilt.
                    if(String.valueOf(changedTrip.getId()).equals(trip.getId())) {
                        ArrayList previewItemList = data.getParcelableArrayListExtra("spotdata");
                        spotList = smallFragment.getEditingSpot();
                        if(hasTimeChanged(spotList, previewItemList)) {
                            showLoading();
                            requestNewTrip(104);
                        } else {
                            SpotDisplaysDetailsActivity.applyPreviewItems(this.trip, spotList, changedTrip, previewItemList);
                            replaceSpot(spotList);
                            showSmallFragmentForEdit(spotList);
                        }
                    } else {
                        // A result carrying a different trip id also forces a reload of this trip.
                        showLoading();
                        requestNewTrip(104);
                    }
                }
            }
        } else if(requestCode == 100) {
            // Returning from trip editing always reloads, whatever the result code.
            requestNewTrip(104);
        } else if(requestCode == 1024) {
            if(data != null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("SpotDisplaySmallFragment");
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if(requestCode == 1025) {
            if(data != null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("SpotDisplayLargerFragment");
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Swaps in the given spot at the index of the stored spot with the same id. The inner break
     * stops after the first match within a day, but later days are still scanned, so at most one
     * spot per day is replaced. Example: day spots [A, B, C] and a new B' give [A, B', C].
     */
    private void replaceSpot(SpotList spot) {
        if(trip != null && trip.getDayList() != null) {
            for (int i = 0; i < trip.getDayList().size(); i++) {
                TripNew.DayList dayList = trip.getDayList().get(i);
                if(dayList.getSpots() != null) {
                    for (int j = 0; j < dayList.getSpots().size(); j++) {
                        SpotList spotItem = (SpotList) dayList.getSpots().get(j);
                        if(spot.getSpotId().equals(spotItem.getSpotId())) {
                            dayList.getSpots().remove(j);
                            dayList.getSpots().add(j, spot);
                            break;
                        }
                    }
                }
            }
        }
    }

    // True when the time of the last preview item differs from the spot's time.
    private boolean hasTimeChanged(SpotList originalSpot, List<ISpotPreviewItem> previewItemList) {
        // A null spot, an empty or null list, or a last item that is not a SpotPreviewPoi all give
        // false. The spot's ISO date is compared with the item time as epoch milliseconds.
        if(originalSpot != null
                && previewItemList != null && previewItemList.size() > 0) {
            ISpotPreviewItem item = previewItemList.get(previewItemList.size() - 1);
            if (item instanceof SpotPreviewPoi) {
                SpotPreviewPoi lastPoi = (SpotPreviewPoi) item;
                if (ISODateUtils.parse(originalSpot.getDateTour()).getTime() != lastPoi.getSpotTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the catalog overlay, then leaves the small fragment's edit mode if it
        // reports one open, and only otherwise falls through to the normal back handling.
        if(spotCatelogView.getVisibility() == View.VISIBLE) {
            spotCatelogView.hide();
        } else {
            if (getSupportFragmentManager().findFragmentByTag("SpotDisplaySmallFragment") != null && smallFragment != null && smallFragment.closeEditModeIfOpen()) {
                // the small fragment handled the back press
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(refreshReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        }
        if(payCallbackReceiver != null) {
            unregisterReceiver(payCallbackReceiver);
        }
    }

    /**
     * Passes the preset flag and modeFromUri to the fragment factory; showLargerFragmentSimple
     * builds the fragment from trip and spot only.
     */
    private void showLargerFragment(boolean usePresetMode, SpotList spot) {
        largerFragment = SpotDisplayLargerFragment.newInstance(trip, spot, usePresetMode, modeFromUri);
        commitLargerFragment();
    }

    private void showLargerFragmentSimple(SpotList spot) {
        largerFragment = SpotDisplayLargerFragment.newInstance(trip, spot);
        commitLargerFragment();
    }

    private void commitLargerFragment() {
        // The big page view is reported before the finishing check, so it counts even when no
        // transaction runs.
        reportBigPv();
        if (this == null || isFinishing()) {
            return;
        }
        // commitAllowingStateLoss lets the swap happen after the activity state was saved, for
        // example when a result or broadcast arrives, where commit would throw. The cost is that
        // this transaction may be missing after a state restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.framelayout, largerFragment, "SpotDisplayLargerFragment").commitAllowingStateLoss();
        // replace already removes whatever fragment was in the container; hide then acts on the
        // stored smallFragment reference.
        hideSmallFragment();
    }

    private void hideLargerFragment() {
        if (largerFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(largerFragment).commitAllowingStateLoss();
        }
    }

    private void showSmallFragment(SpotList spot) {
        smallFragment = SpotDisplaySmallFragment.newInstance(trip, spot);
        commitSmallFragment();
    }

    /**
     * The extra true selects the fragment's edit variant. It is used after cover changes, spot
     * edits and mode-104 reloads.
     */
    private void showSmallFragmentForEdit(SpotList spot) {
        smallFragment = SpotDisplaySmallFragment.newInstance(trip, spot, true);
        commitSmallFragment();
    }

    private void commitSmallFragment() {
        reportSmallPv();
        if (this == null || isFinishing()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.framelayout, smallFragment, "SpotDisplaySmallFragment").commitAllowingStateLoss();
        hideLargerFragment();
    }

    /**
     * Works like commitSmallFragment, but it checks isFinishing before reporting the page view and
     * passes the preset flag and modeFromUri to the factory.
     */
    private void showSmallFragmentWithMode(boolean usePresetMode, SpotList spot) {
        if (isFinishing()) {
            return;
        }
        reportSmallPv();
        FragmentManager fragmentManager;
        fragmentManager = getSupportFragmentManager();
        smallFragment = SpotDisplaySmallFragment.newInstance(trip, spot, usePresetMode, modeFromUri);
        fragmentManager.beginTransaction().replace(R.id.framelayout, smallFragment,
                "SpotDisplaySmallFragment").commitAllowingStateLoss();
        hideLargerFragment();
    }

    private void hideSmallFragment() {
        if (smallFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(smallFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Returns the POI name plus a fixed suffix. With no POI name it uses the location alias plus
     * the suffix, or without an alias a time label built from the spot's hour and minute. A spot
     * without a POI gives an empty string.
     */
    private String buildSpotStory(SpotList spot) {
        String result = "";
        SpotList.NetPoi poi = spot.getPoi();
        if(poi != null) {
            if(TextUtils.isEmpty(poi.name)) {
                Date date = ISODateUtils.parse(spot.getDateTour());
                result = Utility.getStoryTimeLabel(date.getHours(), date.getMinutes());
                if(!TextUtils.isEmpty(spot.getLocationAlias())) {
                    result = spot.getLocationAlias() + " 发生的故事";
                }
            } else {
                result = poi.name + " 发生的故事";
            }
        }
        return result;
    }

    /**
     * Returns the POI name or, failing that, the location alias, each followed by a comma, or an
     * empty string; buildTripSpotNames concatenates these.
     */
    private String buildSpotPrefix(SpotList spot) {
        String result = "";
        SpotList.NetPoi poi = spot.getPoi();
        if(poi != null) {
            if(TextUtils.isEmpty(poi.name)) {
                if(!TextUtils.isEmpty(spot.getLocationAlias())) {
                    result = spot.getLocationAlias() + ",";
                }
            } else {
                result = poi.name + ",";
            }
        }
        return result;
    }

    /**
     * Walks every day in order and adds each spot's prefix, so named spots A and B give "A,B,",
     * whose final comma shareToPlatform trims. Spots without names add nothing.
     */
    private String buildTripSpotNames() {
        String result = "";
        if(trip != null) {
            List<TripNew.DayList> dayList = trip.getDayList();
            if(dayList != null) {
                for (int i = 0; i < dayList.size(); i++) {
                    TripNew.DayList dayItem = dayList.get(i);
                    List<SpotList> spotLists = dayItem.getSpots();
                    for (int j = 0; j < spotLists.size(); j++) {
                        result += buildSpotPrefix(spotLists.get(j));
                    }
                }
            }
        }
        return result;
    }

    private void shareSpotLongPic(SpotList spot) {
        // More than 18 detail entries is refused with a toast. Otherwise the preview items, the
        // owner and the share link go to SpotSaveShareActivity together with the target name and
        // address, which stay empty when the spot has no target.
        if(spot.getDetailList() != null && spot.getDetailList().size() > 18) {
            Utility.showToastText(getApplicationContext(), getString(R.string.long_share_image_is_more));
        } else {
            ArrayList<ISpotPreviewItem>  spotPreviewItems = (ArrayList<ISpotPreviewItem>) SpotDisplaysDetailsActivity.buildPreviewItems(spot);
            String target = "";
                String address = "";
                TargetOblaRel targetOblaRel = spot.getTarget();
                if(targetOblaRel != null) {
                    target = targetOblaRel.getTarget();
                    address = targetOblaRel.getAddress();
                }
                SpotSaveShareActivity.launchFromTrip(SpotDisplaysFragmentActivity.this, this.trip, spotPreviewItems, this.trip.getUser().toNetUser(), spot.getShareUrl(), target, address);

            TCAgent.onEvent(this, getString(R.string.tc_event_click_spotlongpic));
        }

    }

    /**
     * With a spot, entry 0 is the long-picture share and the three platform entries follow it.
     * Without a spot, only the three platforms are listed.
     */
    private void showShareDialog(final SpotList spot, final Bitmap bitmap, final int spotDisplayMode) {
        String[] array = null;
        if(spot != null) {
             array = new String[] { getString(R.string.share_longer), getString(R.string.btn_wechat_friend_circle),
                     getString(R.string.btn_wechat_friend), getString(R.string.btn_share_sina)};
        } else {
            array = new String[] { getString(R.string.btn_wechat_friend_circle),
                    getString(R.string.btn_wechat_friend), getString(R.string.btn_share_sina)};
        }

        sharePopDialog = new PopDialog(context, getString(R.string.tv_share_to), array);
        sharePopDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                if(spot != null) {
                    if(position == 0) {
                        shareSpotLongPic(spot);
                    } else {
                        if(bitmap != null) {
                            // Decrementing aligns the list position with shareToPlatform's 0
                            // moments, 1 friend, 2 Weibo; for example, the fourth entry, position
                            // 3, becomes 2. With no ready bitmap, the trip cover is fetched first.
                            shareToPlatform(spot, bitmap, --position, spotDisplayMode);
                        } else {
                            shareWithCover(spot, --position, spotDisplayMode);
                        }
                    }
                } else {
                    // Without a spot the positions already match the platforms, so no shift is
                    // applied.
                    shareWithCover(spot, position, spotDisplayMode);
                }
                sharePopDialog.dismiss();
            }
        });
        sharePopDialog.show();
    }

    /**
     * Fetches the trip cover through Fresco and scales it for sharing. A failed fetch or an empty
     * cover URL still shares, with a null bitmap that shareContent replaces by the default image.
     */
    private void shareWithCover(final SpotList spot, final int position, final int spotDisplayMode) {
        if(trip != null && !TextUtils.isEmpty(trip.getCoverImage())) {
            FrescoManager.load(trip.getCoverImage()).fetchBitmap(getApplicationContext(), new ImageResponseListener() {
                @Override
                public void onSuccess(Bitmap value) {
                    Bitmap bitmap = OblaRelShare.scaleBitmap(value);
                    shareToPlatform(spot, bitmap, position, spotDisplayMode);
                }

                @Override
                public void onFailure() {
                    shareToPlatform(spot, null, position, spotDisplayMode);
                }
            });
        } else {
            shareToPlatform(spot, null, position, spotDisplayMode);
        }
    }

    /**
     * Position 2 (Weibo) gets a single long title with a topic tag and no trip content, while
     * positions 0 and 1 get a title plus separate content. A null spot shares the whole trip and
     * its link; otherwise the spot's own link is used.
     */
    private void shareToPlatform(SpotList spot, Bitmap bitmap, int position, int spotDisplayMode) {
        String title;
        String content;
        String url;

        TripNew.NetUser user = trip.getUser();
        String userName = "";
        if(user != null) {
            userName = user.name;
        }

        if(position == 2) {
            if(spot == null) {
                title = String.format("#漫游社游记推荐# 迷恋大海的碧绿，渴望天空的湛蓝。希望有一天能拎着行囊，让自己的心随清风流浪。我在@漫游社 发现了精彩游记「%s」，分享给大家共赏~", trip.getName());
                content = "";
                url = trip.getShareUrl();
            } else {
                title = String.format("#漫游社故事推荐# 我在 @漫游社 发现了一个在%s", buildSpotStory(spot));
                content = spot.getText();
                if(!TextUtils.isEmpty(content)) {
                    // Spot text longer than 50 characters is cut to its first 50 plus "...", and
                    // any non-empty text gets a ":" prefix. For example, 80 characters become ":"
                    // + 50 characters + "...", 54 characters in all.
                    if(content.length() > 50) {
                        content = content.substring(0, 50) + "...";
                    }
                    content = ":" + content;
                }
                url = spot.getShareUrl();
            }
        } else {

            if(spot == null) {
                title = String.format("%s by %s ", trip.getName(), userName);
                String time = Utility.formatDate(ISODateUtils.parse(trip.getFirstDay()).getTime(),
                        "yyyy.MM.dd");
                String spotNameList = buildTripSpotNames();
                if(!TextUtils.isEmpty(spotNameList)) {
                    // Drops the trailing comma and prefixes a full-width colon, so "A,B," becomes
                    // "：A,B".
                    spotNameList = "：" + spotNameList.substring(0, spotNameList.length() - 1);
                }
                // Counts spots across all days. Days of 3 and 2 spots give content with the
                // first-day date, then 5 stories, then the name list.
                int spotCount = 0;
                List<TripNew.DayList> tripDays = trip.getDayList();
                for (int i = 0; i < tripDays.size(); i++) {
                    TripNew.DayList day = tripDays.get(i);
                    spotCount += day.getSpots().size();
                }
                content = String.format("%s，故事 %s 个%s", time,
                        spotCount, spotNameList);


                url = trip.getShareUrl();
            } else {
                title = String.format(getString(R.string.save_spot_share_wx_title),
                        Utility.getSpotStoryTitle(getApplicationContext(), spot, trip));
                // Each spot share is described as one story of the trip, hence the constant "1".
                content = String.format(getString(R.string.save_spot_share_wx_content), "1", trip.getName());
                url = spot.getShareUrl();
            }
        }

        // Maps positions 0, 1 and 2 to share types 11, 22 and 33; any other position shares
        // nothing.
        if(position == 0) {
            shareContent(11, title, content, url, bitmap, spotDisplayMode, spot);
        } else if(position == 1) {
            shareContent(22, title, content, url, bitmap, spotDisplayMode, spot);
        } else if(position == 2) {
            shareContent(33, title, content, url, bitmap, spotDisplayMode, spot);
        }
    }

    /**
     * An empty URL shares nothing and shows no toast, while a missing network shows a toast and
     * stops. The URL is tagged with sns and mode, then with btid when a user id is known (not -1),
     * and each branch adds its own sns_share and bts values before calling the share helper and
     * recording statistics.
     */
    private void shareContent(int type, String title, String content, String url,
                              Bitmap bitmap, int spotDisplayMode, SpotList spot) {
        if(!TextUtils.isEmpty(url)) {
            if (!Utility.isNetworkConnected(context)) {
                Utility.showToast(context, R.string.toast_error_network);
                return;
            }
            OblaRelShare share = OblaRelShare.getInstance();
            share.initWxSdk(context);
            // The default drawable serves both as the fallback picture and as the Weibo thumbnail.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.im_oblarel_share_default);
            if(bitmap == null) {
                bitmap = thumb;
            }

            url = appendShareParams(url, type, spotDisplayMode);
            long userId = UserCenter.getInstance(getApplicationContext()).getNetUserId();
            if(userId != -1) {
                url = UrlUtils.appendParam(url, "btid", userId+"");
            }
            // Statistics use the loaded trip's id when there is one and fall back to the id from
            // the intent.
            String statisticKey = tripId;
            if(trip != null) {
                statisticKey = trip.getId();
            }
            switch (type) {
                case 11:
                    // Types 11 and 22 need the WeChat app installed; without it a toast is shown
                    // and nothing is recorded. Type 33 starts the Weibo share activity without
                    // such a check.
                    if (share.isWxAppInstalled()) {
                        String newUrl = UrlUtils.appendParam(url, "sns_share", "201");
                        newUrl = UrlUtils.appendParam(newUrl, "bts", "app_share_wxf");
                        share.shareWebpageToWxTimeline(title, content, newUrl, bitmap);
                        if(spot != null) {
                            // Spot shares are recorded under "8" and "8002" with the spot id, and
                            // trip shares under "1" and "1002" with the trip key. The last value
                            // repeats this branch's sns_share code.
                            ShareStatisitc.record("8", "8002", spot.getSpotId(), "201");
                            TCAgent.onEvent(this, getString(R.string.tc_event_click_spotshare),
                                    getString(R.string.tc_label_sharetomoments));
                        } else {
                            ShareStatisitc.record("1", "1002", statisticKey, "201");
                            TCAgent.onEvent(this, getString(R.string.tc_event_click_newtripshare),
                                    getString(R.string.tc_label_sharetomoments));
                        }
                    } else {
                        Utility.showToast(context,R.string.toast_wechat_uninstalled_share);
                    }
                    break;
                case 22:
                    if (share.isWxAppInstalled()) {
                        String newUrl = UrlUtils.appendParam(url, "sns_share", "202");
                        newUrl = UrlUtils.appendParam(newUrl, "bts", "app_share_wxs");
                        share.shareWebpageToWxSession(title, content, newUrl, bitmap);
                        if(spot != null) {
                            ShareStatisitc.record("8", "8002", spot.getSpotId(), "202");
                            TCAgent.onEvent(this, getString(R.string.tc_event_click_spotshare),
                                    getString(R.string.tc_label_sharetofriends));
                        } else {
                            ShareStatisitc.record("1", "1002", statisticKey, "202");
                            TCAgent.onEvent(this, getString(R.string.tc_event_click_newtripshare),
                                    getString(R.string.tc_label_sharetofriends));
                        }
                    } else {
                        Utility.showToast(context,R.string.toast_wechat_uninstalled_share);
                    }
                    break;
                case 33:
                    String newUrl = UrlUtils.appendParam(url, "sns_share", "101");
                    newUrl = UrlUtils.appendParam(newUrl, "bts", "app_share_wb");
                    ShareData shareData = new ShareData(title, content, newUrl, bitmap, thumb);
                    share.initSianSdk(this);
                    share.setSinaShareData(shareData);
                    share.sinaStartShareActivity(context);
                    if(spot != null) {
                        ShareStatisitc.record("8", "8002", spot.getSpotId(), "101");
                        TCAgent.onEvent(this, getString(R.string.tc_event_click_spotshare),
                                getString(R.string.tc_label_sharetoweibo));
                    } else {
                        ShareStatisitc.record("1", "1002", statisticKey, "101");
                        TCAgent.onEvent(this, getString(R.string.tc_event_click_newtripshare),
                                getString(R.string.tc_label_sharetoweibo));
                    }
                    break;
            }
        }
    }

    // Adds the share target ("sns") and the display mode ("mode") as query parameters.
    private String appendShareParams(String url, int type, int spotDisplayMode) {
        StringBuilder builder = new StringBuilder(url);
        // A URL without "?" gets one; a URL whose "?" is not its last character and that does not
        // end in "&" gets "&". For example, "page?id=5" with type 22 and mode 2 becomes
        // "page?id=5&sns=friend&mode=small", and "page" with type 11 and mode 1 becomes
        // "page?sns=moments&mode=big".
        if(builder.indexOf("?") == -1) {
            builder.append("?");
        } else {
            if(builder.indexOf("?") != builder.length() - 1
                    && !builder.toString().endsWith("&")) {
                builder.append("&");
            }
        }

        builder.append("sns=");
        if(type == 11) {
            builder.append("moments");
        } else if(type == 22) {
            builder.append("friend");
        } else if(type == 33) {
            builder.append("weibo");
        }

        builder.append("&mode=");
        if(spotDisplayMode == MODE_BIG) {
            builder.append("big");
        } else if(spotDisplayMode == MODE_SMALL) {
            builder.append("small");
        }

        return builder.toString();
    }

    /**
     * Shown when a fragment reports a share attempt on a private trip. It only explains the
     * privacy setting and closes on its single button.
     */
    private void showPrivateTripDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        dialog.setTitle(R.string.tv_prompt);
        dialog.setMessage("设置成仅自己可见的游记，没有办法分享给大家，请先修改游记的隐私设置再分享。");
        dialog.setIcon(0);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "知道了", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialogInterface, int i) {
                VdsAgent.onClick(this, dialogInterface, i);
                dialogInterface.dismiss();
            }
        });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    /**
     * Hands the mode to the presenter. onTripLoaded treats 103 as "choose from spotDisplayMode"
     * and 104 as "reopen the small fragment's edit variant".
     */
    public void requestNewTrip(int mode ) {
        presenter.requestNewTrip(tripId, mode);
    }

    @Override
    public void showSmallView() {
        // Presenter-driven switch that always builds a fresh small fragment with no spot and
        // without the preset flag.
        showSmallFragmentWithMode(false, null);
    }


    @Override
    public void showLargerView() {
        showLargerFragment(false, null);
    }

    @Override
    public void hideLoading() {
        loadAnimationView.stopLoading();
        loadAnimationView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadAnimationView.startLoading();
        loadAnimationView.setVisibility(View.VISIBLE);
    }

    private void bindSpotCatelog() {
        spotCatelogView.loadTrip(trip, this);
    }

    @Override
    public void onTripLoaded(TripNew trip, int mode) {
        hideLoading();
        this.trip = trip;

        Logger.debug("trip", "tripNew = " + trip);

        if(!TextUtils.isEmpty(spotIdFromIntent)) {
            jumpLargerFragment(spotIdFromIntent);
            return;
        }
        if(mode == 103) {
            if(spotDisplayMode == 0) {
                showSmallFragmentWithMode(true, spotList);
            } else {
                showLargerFragment(true, spotList);
            }
        } else if(mode == 104) {
            showSmallFragmentForEdit(spotList);
        }
    }

    /**
     * An unknown id leaves the current fragment as it is.
     */
    public void jumpLargerFragment(String spotId) {
        SpotList spotItem = getSpotById(spotId);
        if(spotItem != null) {
            showLargerFragmentSimple(spotItem);
        }
    }

    @Override
    public void onTripDeleted() {
        hideSmallFragment();
        actionBarLayout.setVisibility(View.VISIBLE);
        deletedSpotLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void errotTip(String error) {
        Utility.showToastText(getApplicationContext(), error);
    }

    @Override
    public void onFragmentSmall(SpotList spot) {
        // The fragments switch to each other through the activity: the small fragment asks for the
        // larger view of a spot, and the larger fragment asks for the small one below.
        showLargerFragmentSimple(spot);
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void shareSpot(SpotList spot, Bitmap bitmap, int spotDisplayMode) {
        if(Utility.isIntervalElapsed(500L)) {
            showShareDialog(spot, bitmap, spotDisplayMode);
        }
    }

    @Override
    public void onFragmenLarge(SpotList spot) {
        showSmallFragment(spot);
    }


    @Override
    public void showSmallEdit(SpotList spot) {
        showSmallFragmentForEdit(spot);
    }

    @Override
    public void onChangeCover() {
        showCoverPicker();
    }

    @Override
    public void onSharePrivateTrip() {
        showPrivateTripDialog();
    }

    @Override
    public void onTripStatusChanged(boolean result, TripNew tripNew) {
        Logger.debug("del", "todo delete result = " + result);
        if(smallFragment != null) {
            if(result) {
                TCAgent.onEvent(this, getString(R.string.talking_data_delete_spot));
            }
            smallFragment.handleDeleteResult(result, tripNew);
        }

    }

    @Override
    public void deleteSpot(String spotId) {
        if(!TextUtils.isEmpty(spotId)) {
            Logger.debug("del", "spotId = " + spotId);
            // The presenter reports the outcome back through onTripStatusChanged.
            presenter.requestTripStatus(spotId, true);
        }
    }

    @Override
    public void onDeleteTrip() {
        // The activity finishes right after asking for deletion; onNewTripDeleteResult only
        // records an event on success.
        presenter.deleteNewTrip(tripId);
        finish();
    }

    @Override
    public void onEditTrip() {
        // Sends a NetTrip copy of name, id, privacy and cover. Request code 100 makes
        // onActivityResult reload the trip afterwards, and trip.getId() must parse as a long.
        Intent intent = new Intent(this, CreateNewTripActivity.class);
        NetTrip netTrip = new NetTrip();
        netTrip.setName(trip.getName());
        netTrip.setId(Long.parseLong(trip.getId()));
        netTrip.setPrivacySettings(trip.getPrivacySettings());
        netTrip.setCoverImage(trip.getCoverImage());
        intent.putExtra("trip", (Parcelable) netTrip);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onOpenTripLine() {
        bindSpotCatelog();
    }

    @Override
    public void onNewTripDeleteResult(boolean result) {
        if(result) {
            TCAgent.onEvent(this, getString(R.string.talking_data_delete_new_trip));
        }
    }

    /**
     * Entry 0 opens PhotoManagerActivity (result 2001, a local image to upload); entry 1 opens
     * SpotEditorAddCover for this trip id (result 106).
     */
    private void showCoverPicker() {
        if(coverPopDialog == null) {
            String[] array = new String[] {"从相册上传", "从故事集中选择"};

            coverPopDialog = new PopDialog(this, "设置封面", array);

            coverPopDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    switch (position) {
                        case 0: {
                            Intent coverIntent = new Intent(SpotDisplaysFragmentActivity.this, PhotoManagerActivity.class);
                            coverIntent.putExtra("key_from_Life_story", true);
                            startActivityForResult(coverIntent, 2001);
                            coverPopDialog.dismiss();
                        }
                        break;
                        case 1: {
                            Intent intent = new Intent(SpotDisplaysFragmentActivity.this, SpotEditorAddCover.class);
                            intent.putExtra("tripid", tripId);
                            startActivityForResult(intent, 106);
                            coverPopDialog.dismiss();
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        }
        coverPopDialog.show();
    }

    /**
     * Saves the trip with the chosen cover. On status 0, a local image still has to be uploaded:
     * its photo_map entry, looked up by the Qiniu key, goes to uploadLocalCover as JSON text,
     * while a remote cover needs no upload and the trip is simply reloaded. Empty responses, other
     * statuses and JSON errors end without feedback.
     */
    private void uploadCover(final NetTrip netTrip) {
        new NetTripManager(this).saveNetTrip(netTrip, coverPreviewImage, 1, new HttpTask.EventListener() {
            @Override
            public void onStart(int action) {

            }

            @Override
            public void onReturnValues(String result, int code, int action) {
                // Stops once the activity is finishing, so no reload or upload starts after the
                // user left.
                if(isFinishing() || TextUtils.isEmpty(result)) {
                    return;
                }
                try {

                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    if(status == 0) {
                        if(coverPreviewImage.isLocalImage()) {
                            JSONObject photoMapObject = jsonObject.optJSONObject("data").optJSONObject("photo_map");
                            String photoMapJson = "";
                            if(photoMapObject != null && !TextUtils.isEmpty(coverPreviewImage.getQiNiuKey())) {
                                photoMapJson = photoMapObject.optJSONArray(coverPreviewImage.getQiNiuKey()).toString();
                            }
                            uploadLocalCover(coverPreviewImage.getSurcePath(), netTrip, photoMapJson);
                        } else {
                            requestNewTrip(104);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReturnBytes(byte[] result, int code, int action) {

            }
        });
    }

    @Override
    public void likeSpot(long spotId, int type) {
        presenter.likeTrip(spotId, type);
    }

    @Override
    public void unlikeSpot(long spotId, int type) {
        presenter.unlikeTrip(spotId, type);
    }

    @Override
    public String getSavedSpotId() {
        return spotId;
    }

    @Override
    public SpotList getSpotById(String spotId) {
        if(trip != null && trip.getDayList() != null && !TextUtils.isEmpty(spotId)) {
            for (int i = 0; i < trip.getDayList().size(); i++) {
                TripNew.DayList dayList = trip.getDayList().get(i);
                if(dayList != null && dayList.getSpots() != null && !dayList.getSpots().isEmpty()) {
                    for (int j = 0; j < dayList.getSpots().size(); j++) {
                        SpotList spotList = (SpotList) dayList.getSpots().get(j);
                        if(spotList != null) {
                            if(spotId.equals(spotList.getSpotId())) {
                                return spotList;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    /**
     * Re-reads the saved display mode, shows the loading view and reloads the trip. Only a small
     * display whose fragment is editing reloads with 104, so editing continues; every other case
     * uses 103.
     */
    class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isFinishing()) return;
            spotDisplayMode = preferences.getInt("spot_display",0);
            showLoading();
            if(spotDisplayMode == 0) {
                if(smallFragment != null && smallFragment.isEditing()) {
                    requestNewTrip(104);
                } else {
                    requestNewTrip(103);
                }
            } else {
                requestNewTrip(103);
            }
            Logger.debug("broad", "onReceive = " + intent.getAction());
        }
    }

    /**
     * Sends the refresh action through the local broadcast manager to every currently registered
     * instance of this activity.
     */
    public static void refreshDisplayEdit(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.oblarel.broadcast.action.refresh_display");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each pay callback adds one to the trip's reward count and pushes the new total to whichever
     * fragments are currently shown. It reads trip, so it expects a loaded trip.
     */
    private BroadcastReceiver payCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trip.setRewardCount(trip.getRewardCount() + 1);
            Log.d("TAG", "==== BroadcastReceiver" + trip.getRewardCount());
            if(smallFragment != null && !smallFragment.isHidden()) {
                smallFragment.updateWhenPaySuccess(trip.getRewardCount());
            }
            if(largerFragment != null && !largerFragment.isHidden()) {
                largerFragment.updateWhenPaySuccess(trip.getRewardCount());
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the visible duration: a resume at 1000 ms and a pause at 4500 ms send "3500" as
        // event 1001 under the trip key.
        long currentTime = System.currentTimeMillis();
        String key = tripId;
        if(trip != null) {
            key = trip.getId();
        }
        new Statistic().addRecord(currentTime, "1", "1002", key)
                .addEvent("1001", String.valueOf(currentTime - resumeTime))
                .send();
    }

    private void reportSmallPv() {
        if(!smallPvReported) {
            smallPvReported = true;
            TCAgent.onEvent(this, getString(R.string.tc_event_pv_tripdisplay),
                    getString(R.string.tc_label_small));
        }
    }

    private void reportBigPv() {
        if(!bigPvReported) {
            bigPvReported = true;
            TCAgent.onEvent(this, getString(R.string.tc_event_pv_tripdisplay),
                    getString(R.string.tc_label_big));
        }
    }

    /**
     * Gets a Qiniu token and an enabled flag, compresses the image into a separate file with size
     * arguments 1600 and 1600, and falls back to the original path when that yields nothing.
     * Enabled uploads go directly to Qiniu; otherwise the file goes through the server upload
     * path. A missing or unparsable response leaves enabled false, which selects the second path.
     */
    private void uploadLocalCover(final String surePath, final NetTrip editTrip,
                                  final String photoMapArray) {
        new NetTripManager(this).getQiniuUploadToken(new HttpTask.EventListener() {
            @Override
            public void onStart(int action) {

            }

            @Override
            public void onReturnValues(String result, int code, int action) {
                String token = "";
                boolean enabled = false;
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        token = jsonObject.optString("token");
                        enabled = jsonObject.optBoolean("enabled");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String imagePath = ImageUtility.compressImageToFile(surePath, FileUtil.getCompressedPath(surePath), context, 1600, 1600);
                if(TextUtils.isEmpty(imagePath)) {
                    imagePath = surePath;
                }

                if(enabled) {
                    // The final copy lets the upload callback read the path of the file that was
                    // actually uploaded.
                    final String copyPath = imagePath;
                    ImageUtility.uploadToQiniu(imagePath, token, coverPreviewImage.getQiNiuKey(), new UpCompletionHandler() {
                        @Override
                        public void complete(final String key, ResponseInfo info, JSONObject response) {
                            // The photo is registered with its key, width and height only when
                            // the upload succeeded. Otherwise nothing further happens.
                            if (info.isOK()) {
                                new SimpleAsyncTask() {
                                    @Override
                                    public void onPreExecute() {

                                    }

                                    @Override
                                    public void onPostExecute() {

                                    }

                                    @Override
                                    public void doInBackground() {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inJustDecodeBounds reads only the image size without
                                        // allocating pixels, giving the width and height sent with
                                        // the uploaded key.
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(copyPath, options);
                                        ImageUtility.uploadPhotoGetPhotoUrl(key, getApplicationContext(), photoMapArray, options.outWidth, options.outHeight);
                                    }
                                }.execute();

                            }
                        }
                    });
                } else {
                    new SimpleAsyncTask() {
                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onPostExecute() {

                        }

                        @Override
                        public void doInBackground() {
                            // This path uploads the original file, not the compressed one.
                            ImageUtility.uploadPhotoGetUrl(new File(surePath), SpotDisplaysFragmentActivity.this, photoMapArray);
                        }
                    }.execute();
                }
            }

            @Override
            public void onReturnBytes(byte[] result, int code, int action) {

            }
        }, 12);
    }

    @Override
    public void scrollToSpot(String spotId, boolean smoothly) {
        if(smallFragment != null && !smallFragment.isHidden()) {
            smallFragment.scrollToSpotById(spotId, smoothly);
        } else if(largerFragment != null && !largerFragment.isHidden()) {
            largerFragment.scrollToSpot(spotId, smoothly);
        }
    }
}
