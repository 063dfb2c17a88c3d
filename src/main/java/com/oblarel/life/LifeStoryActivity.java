/*
 * Hosts the life-story flow in one container: a select fragment for picking photos, a pager for
 * previewing them full screen, and an edit fragment for composing the story. The static launch
 * helpers put extras on the intent, and onCreate reads them to decide whether the edit or the
 * select step comes first. switchFragment hides the outgoing fragment rather than removing it, so
 * the select and edit steps keep their state across switches, while the pager is created fresh
 * each time and removed in hidePager. currentFragment must always name the visible fragment,
 * because back handling and goBack branch on it.
 */
package com.oblarel.life;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.gallery.Image;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.Utility;
import com.oblarel.view.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class LifeStoryActivity extends Activity implements LifeImgePagerFragment.OnLifeImagePagerDelegate, LifeSelectFragment.LifeSelectFragmentCallback {
    private Fragment currentFragment;
    private FragmentManager fragmentManager;

    private LifeSelectFragment selectFragment;
    private LifeImgePagerFragment pagerFragment;
    private LifeEditFragment editFragment;
    private UserCenter userCenter;

    private NetTrip trip;
    private String productType;
    private String cityHunterId;
    private boolean fromExternal;

    /**
     * Only compared with 1 to choose the pager's mode.
     */
    private int pagerMode;
    private boolean selectShown;
    /**
     * True when started by launchFromDraft, which makes onCreate restore the edit step from the
     * cached draft.
     */
    private boolean fromDraft;
    /**
     * Set once the pager reports onFinish; isDraftShowing exposes it.
     */
    private boolean pickingFinished;

    /**
     * Launch activity without fragment param
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, LifeStoryActivity.class));
    }

    /**
     * Launch activity with trip param
     */
    public static void launchWithTrip(Context context, NetTrip trip) {
        Intent intent = new Intent(context, LifeStoryActivity.class);
        intent.putExtra("net_trip", (Parcelable) trip);
        context.startActivity(intent);
    }

    /**
     * Launch activity with product container params
     */
    public static void launchWithProduct(Context context, String productType, String cityHunterId) {
        Intent intent = new Intent(context, LifeStoryActivity.class);
        intent.putExtra("product_type", productType);
        intent.putExtra("cityhunter_id", cityHunterId);
        context.startActivity(intent);
    }

    /**
     * Launch activity with display type, status and product id
     */
    public static void launchWithDisplay(Context context, int displayType, int status, long productId) {
        Intent intent = new Intent(context, LifeStoryActivity.class);
        intent.putExtra("displayType", displayType);
        intent.putExtra("status", status);
        intent.putExtra("product_id", productId);
        context.startActivity(intent);
    }

    /**
     * Launch activity with spot items for a result
     */
    public static void launchForResult(Activity activity, List<ISpotPreviewItem> spotItems, NetTrip trip, int requestCode) {
        Intent intent = new Intent(activity, LifeStoryActivity.class);
        intent.putParcelableArrayListExtra("onspotlist", (ArrayList) spotItems);
        intent.putExtra("net_trip", (Parcelable) trip);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launch activity by draft
     */
    public static void launchFromDraft(Activity activity, List<ISpotPreviewItem> cacheData, NetTrip trip, String cachePath, boolean fromDraft) {
        Intent intent = new Intent(activity, LifeStoryActivity.class);
        intent.putParcelableArrayListExtra("onspotlist", (ArrayList) cacheData);
        intent.putExtra("net_trip", (Parcelable) trip);
        intent.putExtra("from_draft", fromDraft);
        intent.putExtra("draft_cache_path", cachePath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_story);

        fragmentManager = getFragmentManager();
        userCenter = UserCenter.getInstance(this);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A spot list in the intent means the activity starts on the edit step instead of the
        // select step.
        ArrayList<ISpotPreviewItem> items = getIntent().getParcelableArrayListExtra("onspotlist");
        fromDraft = getIntent().getBooleanExtra("from_draft", false);
        trip = getIntent().getParcelableExtra("net_trip");

        // External Launch
        Intent intent = getIntent();
        // A VIEW intent carries its product type and target id as URI query parameters "type" and
        // "targetid".
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            fromExternal = true;
            Uri uri = intent.getData();
            productType = uri.getQueryParameter("type");
            cityHunterId = uri.getQueryParameter("targetid");
        }

        // Launched with params
        if (!TextUtils.isEmpty(intent.getStringExtra("product_type"))) {
            fromExternal = true;
            productType = intent.getStringExtra("product_type");
            cityHunterId = intent.getStringExtra("cityhunter_id");
        }

        if (items != null) {
            if (fromDraft) {
                editFragment = LifeEditFragment.newInstanceFromDraft(items, intent.getStringExtra("draft_cache_path"), trip);
            } else {
                editFragment = LifeEditFragment.newInstanceForSpots(items, trip);
            }
            // Both branches use the tag "select", whichever fragment is added.
            transaction.add(R.id.container, editFragment, "select");
            transaction.commit();
            currentFragment = editFragment;
        } else {
            // A fresh pick allows up to 18 photos.
            selectFragment = LifeSelectFragment.newInstance(18);
            transaction.add(R.id.container, selectFragment, "select");
            transaction.commit();
            currentFragment = selectFragment;
        }

        if (!isLoggedIn()) {
            // Request code 1 matches the check in onActivityResult, which finishes the activity if
            // the user is still not logged in after the login screen returns.
            LoginActivity.start(this, 1);
        }

        Utility.setStatusBarColor(this);
    }

    /**
     * Does nothing when the target is already current. Otherwise it hides the outgoing fragment
     * and either adds the target or shows it if it was added before.
     */
    public void switchFragment(Fragment from, Fragment to) {
        if (currentFragment != to) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.container, to).commit();
            } else {
                transaction.hide(from).show(to).commit();
            }
            currentFragment = to;
        }
    }

    @Override
    public void onConfirm() {
        showEditFragment();
    }

    /**
     * On the first confirm, the edit fragment is built from the selected images with the factory
     * that fits the launch: with the trip, with the external product type and id, or plain. Later
     * confirms append the selection as a new story, and only when the selection is non-empty. This
     * reads selectFragment, so the select step must already exist.
     */
    private void showEditFragment() {
        if (editFragment == null) {
            if (trip == null) {
                if (fromExternal) {
                    editFragment = LifeEditFragment.newInstanceWithType(getSelectedImages(), productType, cityHunterId);
                } else {
                    editFragment = LifeEditFragment.newInstance(getSelectedImages());
                }
            } else {
                editFragment = LifeEditFragment.newInstanceWithTrip(getSelectedImages(), trip);
            }
        } else {
            if (getSelectedImages() != null && !getSelectedImages().isEmpty()) {
                editFragment.addNewStory(getSelectedImages());
            }
        }
        switchFragment(selectFragment, editFragment);
    }

    public void showSelectFragment(int maxCount) {
        if (selectFragment == null) {
            selectFragment = LifeSelectFragment.newInstance(maxCount);
        } else {
            selectFragment.reset(maxCount);
        }
        // Marks that the select step was opened from the flow; isStepActive and goBack rely on
        // this.
        selectShown = true;
        switchFragment(currentFragment, selectFragment);
    }

    public void showPager(int position, int totalSize) {
        // The pager is always rebuilt, so position and size come from the current call.
        pagerFragment = LifeImgePagerFragment.newInstance(position, totalSize, pagerMode == 1);
        switchFragment(currentFragment, pagerFragment);
        setFullscreen(true);
    }

    public void showPagerForAll() {
        pagerFragment = LifeImgePagerFragment.newPreviewInstance(pagerMode == 1);
        switchFragment(currentFragment, pagerFragment);
        setFullscreen(true);
    }

    @Override
    public List<Image> getSelectedImages() {
        // Needs selectFragment to exist; an activity started straight on the edit step has none
        // until showSelectFragment runs.
        return selectFragment.getCheckedImages();
    }

    @Override
    public List<Image> getAllImages() {
        return selectFragment.getAlbumImages();
    }

    @Override
    public void onPagerBackPressed(List<Image> selectItems) {
        hidePager();
        // The pager's list is copied before it is handed to the select fragment.
        selectFragment.updateCheckList(new ArrayList<>(selectItems));
    }

    @Override
    public void onFinish(List<Image> selectItems) {
        pickingFinished = true;
        hidePager();
        selectFragment.updateCheckList(new ArrayList<>(selectItems));
        showEditFragment();
    }

    @Override
    public boolean isDraftShowing() {
        return pickingFinished;
    }

    /**
     * Removes the pager rather than hiding it, with a slide-out exit animation, and always returns
     * to the select step. It then clears the pager reference so handleBack no longer matches it,
     * and leaves full screen.
     */
    private void hidePager() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_none, R.anim.slide_right_exit_fragment);
        transaction.remove(pagerFragment);
        transaction.show(selectFragment);
        currentFragment = selectFragment;
        transaction.commit();
        pagerFragment = null;
        setFullscreen(false);
    }

    @Override
    public void onNextStep() {
        showPagerForAll();
    }

    @Override
    public void openPreview(int index, int maxCount) {
        showPager(index, maxCount);
    }

    @Override
    public void onBackPressed() {
        // The refresh broadcast is sent on every back press, whether or not a fragment handled it.
        handleBack();
        Intent intent = new Intent();
        intent.setAction("action_refresh_webview");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Back is routed in order: the pager returns its selection to the select step, the select
     * fragment may consume the event itself, and the edit fragment does its own handling. Only
     * when none applies does the activity's default back run.
     */
    public void handleBack() {
        if (currentFragment == pagerFragment) {
            onPagerBackPressed(pagerFragment.getSelectedImages());
        } else if (currentFragment == selectFragment && selectFragment.handleBack()) {
            // handled by the select fragment
        } else if (currentFragment == editFragment) {
            editFragment.handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isStepActive() {
        return selectShown;
    }

    @Override
    public void draftToStep2(Intent intent) {
        // An existing edit fragment is reused; otherwise one is built from the draft data, path
        // and trip carried in the given intent.
        if (editFragment == null) {
            editFragment = LifeEditFragment.newInstanceFromDraft(intent.<ISpotPreviewItem>getParcelableArrayListExtra("draft_cache_data"),
                    intent.getStringExtra("draft_cache_path"),
                    (NetTrip) intent.getParcelableExtra("draft_trip"));
        }
        switchFragment(selectFragment, editFragment);
    }

    @Override
    public void goBack() {
        // Returns to the edit step only when the select step was opened from it and it still
        // exists.
        if (selectShown && currentFragment == selectFragment && editFragment != null) {
            switchFragment(currentFragment, editFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && !isLoggedIn()) {
            finish();
        }
    }

    /**
     * super is not called, so no fragment or view state goes into the bundle, and a recreated
     * activity builds its fragments again in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    private boolean isLoggedIn() {
        // A local user id of -1 means nobody is logged in.
        return userCenter.getLocalUserId() != -1;
    }

    private void setFullscreen(boolean fullscreen) {
        // Full screen hides the status bar and lets the window draw past the screen decor limits;
        // the pager uses it, and hidePager undoes it.
        if (fullscreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
