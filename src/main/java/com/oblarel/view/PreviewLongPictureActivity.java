/*
 * A fragment, whatever its name says, that pages through LifeLongPictureFragment pages built by
 * LongPicSwitchAdapter from the arguments newInstance stores. It gives the host's
 * UploadPreviewCallback to every page and forwards each menu tap to the page on screen. The
 * capturing flag, set through onScreenshotStart and onScreenshotFinish, blocks those taps while it
 * is set. A local "menucontrol" broadcast, listened to while the view exists, toggles the menu.
 * updateShareInfo rewrites both the stored arguments and each page's arguments, then re-attaches
 * the pages so they render with the new links.
 */
package com.oblarel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.life.LifeLongPictureFragment;
import com.oblarel.net.bean.NetUser;
import com.oblarel.view.adapter.LongPicSwitchAdapter;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

/**
 * Long picture preview: pages between the spot card and the story rendering of the same items,
 * and offers saving the picture or sharing it to WeChat or Weibo. The hosting activity receives
 * the web-page shares through UploadPreviewCallback.
 */
public class PreviewLongPictureActivity extends Fragment implements View.OnClickListener {
    /**
     * Argument keys read back in onCreateView; updateShareInfo rewrites only the share URL, target
     * URL and target title after creation.
     */
    private static final String ARG_DATA = "data";
    private static final String ARG_NAME = "name";
    private static final String ARG_USER = "user";
    private static final String ARG_SHARE_URL = "share_url";
    private static final String ARG_TARGET_URL = "target_url";
    private static final String ARG_TARGET_TITLE = "target_title";
    private static final String ARG_COVER = "cover";
    private static final String ARG_LAUNCH_TYPE = "launch_type";

    /**
     * Shares of the web page instead of the picture; the launch type is 1 for a spot, 0 for a trip.
     */
    public interface UploadPreviewCallback {
        /**
         * Implementations supply these four methods; the default share methods below forward to
         * them unchanged.
         */
        void onShareMoments();

        void onShareFriends();

        void onShareWeibo();

        int getLaunchType();

        default void shareToMoments() {
            onShareMoments();
        }

        default void shareToFriends() {
            onShareFriends();
        }

        default void shareToWeibo() {
            onShareWeibo();
        }
    }

    private ViewPager pager;
    private View menuLayout;
    private LoadAnimationView loadingView;
    private LongPicSwitchAdapter adapter;
    private UploadPreviewCallback uploadCallback;
    /**
     * True while a capture runs; onClick ignores menu taps until onScreenshotFinish clears it.
     */
    private boolean capturing;

    /**
     * Only registered while the view, and with it menuLayout, exists: from onCreateView to
     * onDestroyView.
     */
    private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A tap on the picture shows or hides the share menu.
            menuLayout.setVisibility(menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Every parameter goes into the arguments bundle, so the values survive the fragment being
     * recreated; none is kept in a field.
     */
    public static PreviewLongPictureActivity newInstance(ArrayList<ISpotPreviewItem> items, String tripName, NetUser user,
                                                         String shareUrl, String targetUrl, String targetTitle,
                                                         String coverPath, int launchType) {
        PreviewLongPictureActivity fragment = new PreviewLongPictureActivity();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_DATA, items);
        args.putString(ARG_NAME, tripName);
        args.putParcelable(ARG_USER, user);
        args.putString(ARG_SHARE_URL, shareUrl);
        args.putString(ARG_TARGET_URL, targetUrl);
        args.putString(ARG_TARGET_TITLE, targetTitle);
        args.putString(ARG_COVER, coverPath);
        args.putInt(ARG_LAUNCH_TYPE, launchType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback leaves uploadCallback null, and the pages
        // are then given null.
        if (context instanceof UploadPreviewCallback) {
            uploadCallback = (UploadPreviewCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_long_picture, container, false);
        pager = (ViewPager) view.findViewById(R.id.long_picture_pager);
        menuLayout = view.findViewById(R.id.long_picture_menu);
        loadingView = (LoadAnimationView) view.findViewById(R.id.long_picture_loading);
        view.findViewById(R.id.tv_share_weixin).setOnClickListener(this);
        view.findViewById(R.id.tv_share_friend).setOnClickListener(this);
        view.findViewById(R.id.tv_share_weibo).setOnClickListener(this);
        view.findViewById(R.id.tv_save_sdcard).setOnClickListener(this);

        Bundle args = getArguments();
        ArrayList<ISpotPreviewItem> items = args.getParcelableArrayList(ARG_DATA);
        // The child fragment manager nests the pages in this fragment, so they are removed along
        // with it.
        adapter = new LongPicSwitchAdapter(getChildFragmentManager());
        adapter.setupFragments(items, args.getString(ARG_NAME), (NetUser) args.getParcelable(ARG_USER),
                args.getString(ARG_SHARE_URL), args.getString(ARG_TARGET_URL), args.getString(ARG_TARGET_TITLE),
                args.getString(ARG_COVER), this);
        // The pages exist once setupFragments returns, so each gets the callback before the pager
        // is given the adapter.
        for (LifeLongPictureFragment fragment : adapter.fragments) {
            fragment.setUploadPreviewCallback(uploadCallback);
        }
        pager.setAdapter(adapter);
        // Page 0 is the spot card, page 1 the story; a trip share opens on the story.
        pager.setCurrentItem(args.getInt(ARG_LAUNCH_TYPE) == 0 ? 1 : 0);
        // The loading view stays up until a caller invokes hideLoading.
        showLoading();

        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(menuReceiver, new IntentFilter("menucontrol"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(menuReceiver);
        super.onDestroyView();
    }

    /**
     * Takes the share link and the page the QR code points to once the upload has produced them;
     * the pages already shown are rendered again with them.
     */
    public void updateShareInfo(String shareUrl, String targetUrl, String targetTitle) {
        Bundle args = getArguments();
        // Unchanged values return early and leave the pages as they are; TextUtils.equals treats
        // two nulls as equal.
        if (TextUtils.equals(shareUrl, args.getString(ARG_SHARE_URL))
                && TextUtils.equals(targetUrl, args.getString(ARG_TARGET_URL))
                && TextUtils.equals(targetTitle, args.getString(ARG_TARGET_TITLE))) {
            return;
        }
        // The values are stored even before the view exists, so a later onCreateView passes the
        // new links to setupFragments.
        args.putString(ARG_SHARE_URL, shareUrl);
        args.putString(ARG_TARGET_URL, targetUrl);
        args.putString(ARG_TARGET_TITLE, targetTitle);
        // Before onCreateView, or once the fragment is no longer added, there are no pages to
        // update.
        if (adapter == null || !isAdded()) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (LifeLongPictureFragment fragment : adapter.fragments) {
            // Same argument keys as LifeLongPictureFragment.newInstance.
            Bundle pageArgs = fragment.getArguments();
            pageArgs.putString("spotUrl", shareUrl);
            pageArgs.putString("url", targetUrl);
            pageArgs.putString("title", targetTitle);
            // Detaching and attaching in one transaction rebuilds the page's view from its new
            // arguments; pages not yet added read the new arguments when they are first created.
            if (fragment.isAdded()) {
                transaction.detach(fragment).attach(fragment);
            }
        }
        // commitAllowingStateLoss does not throw after the host's state has been saved, but the
        // change can then be lost if the host is recreated.
        transaction.commitAllowingStateLoss();
    }

    public void showLoading() {
        // loadingView is null before onCreateView, and both loading methods then do nothing.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startLoading();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
        }
    }

    public void onScreenshotStart() {
        capturing = true;
    }

    public void onScreenshotFinish() {
        capturing = false;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // One capture at a time; the current page renders, saves and shares its own picture.
        if (capturing || adapter == null || adapter.getCount() == 0) {
            return;
        }
        // The pager position is also the index into adapter.fragments; with the story on screen,
        // page 1 handles the tap.
        adapter.fragments.get(pager.getCurrentItem()).onMenuClick(v);
    }
}
