/*
 * Shows a list of photos full screen, one page at a time. Track photos get like, comment and share
 * controls; when the intent's mode is 2, city hunter photos are shown with only a description.
 * onCreate takes the starting list from BigDataHolder under "net_photos", or from the parsed
 * intent extra in mode 2, and fills PhotoWallAdapter. The page listener then fills the title,
 * text, location and counts, and sets the tags that the like, comment, share and trip buttons read
 * back. Like, unlike and paging replies become Messages whose arg1 picks a branch in the handler,
 * which updates the track objects and views. Swiping forward lets loadMoreIfNeeded fetch more
 * pages, and onBackPressed stores the grown list under "net_photos" and returns the last position
 * as "to_location".
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.DrawweeProgressDrawable;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.http.LocalImageRequestBuilder;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetCityHunterPhoto;
import com.oblarel.net.bean.NetLikesPhotos;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.observer.Observer;
import com.oblarel.observer.observable.NetPhotosObservable;
import com.oblarel.utility.BigDataHolder;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.BasePagerAdapter;
import com.oblarel.view.controller.ShareTrack;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.photodraweeview.OnViewTapListener;
import com.oblarel.view.customview.photodraweeview.PhotoDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the long-click handler for the save dialog, the observer for photo-list changes and the
 * tap handler that toggles the overlay. Both view listeners are attached to each page's
 * PhotoDraweeView only after that page is selected, or right after setItems has laid the pager
 * out.
 */
public class PhotoWallGalleryModeActivity extends Activity
        implements View.OnLongClickListener, Observer, OnViewTapListener {

    /**
     * The adapter tags each page view with its position, so findViewWithTag(position) can find the
     * view for a page.
     */
    private ViewPager viewPager;

    /**
     * Index of the page on screen. It starts from the "to_location" extra and is updated in
     * onPageSelected. It drives the load-more and end-of-list checks and goes back to the caller
     * in onBackPressed.
     */
    private int currentPosition;

    /**
     * Owner whose liked photos are paged in track mode; it is -1 when the intent has no "userId"
     * extra.
     */
    private long userId;

    /**
     * Icons swapped onto the like count's left side to show the unliked and liked state; set by
     * updateCounts and by the handler after a like reply.
     */
    private Drawable likeDrawable;
    private Drawable likedDrawable;

    // mode 2 shows city hunter photos, otherwise tracks are shown
    private int mode;
    /**
     * In this mode, paging uses getLikedPhotos with lastModified as the cursor. Every other mode
     * goes through getPlacePhotos with nextStart, which only runs while nextStart is non-zero.
     */
    private final int modeTrack = 0;
    private final int modeOne = 1;

    /**
     * Bottom buttons, each sized to a third of the screen width in initViews. likeLayout also
     * carries the current track's id, liked state and position as keyed tags.
     */
    private LinearLayout commentLayout, likeLayout, shareLayout;
    private TextView likeCountView, commentCountView, shareCountView;

    /**
     * Slide animations for the top tab bar, loaded once and reused by hideChrome and showChrome.
     */
    private Animation hideAnimation;
    private Animation showAnimation;

    public PhotoWallAdapter photoAdapter;

    /**
     * Long-press menu with a single entry; choosing it saves the photo of the current page.
     */
    private PopDialog popDialog;
    /**
     * Recreated for each selected track page, with a request code that contains the page position,
     * so the share button acts on the track on screen.
     */
    private ShareTrack shareTrack;
    private Activity activityContext;

    private ImageButton backButton;
    private ImageButton browseTripButton;
    private TextView titleView;
    private TextView textView;
    private TextView timeView;
    private TextView locationView;
    private ImageView locationIcon;
    private TextView modelText;
    private LinearLayout contentLayout;
    private RelativeLayout tabBar;
    private LinearLayout toolBar;

    private NetTrackManager trackManager;

    /**
     * Identify the destination list passed to getPlacePhotos when paging outside track mode; both
     * come from intent extras.
     */
    private String listId, listType;
    private NetUserManager userManager;
    private NetDestinationManager destinationManager;

    /**
     * Paging cursors from the newest page reply: nextStart for destination lists and lastModified
     * for liked photos. onBackPressed stores both with the list, so the caller can continue where
     * this screen stopped.
     */
    private int nextStart;
    private String lastModified;

    /**
     * Screen size in pixels; it caps the decode size in getView and sets the button widths in
     * initViews.
     */
    private int screenWidth, screenHeight;

    /**
     * arg1 value that marks a network failure (HTTP code 0) in handler messages; the handler shows
     * a network toast for it.
     */
    private final int errorCode = -1;
    private final int pageLimitLike = 3;

    private final int pageLimit = 4;

    private UserCenter userCenter;

    // request codes carry the pager position added to these bases
    private final int commentRequestBase = 100000;
    /**
     * For example, commenting on page 7 uses request code 100007 and sharing it uses 500007.
     * onActivityResult treats any code at or above 500000 as a share result and anything else as a
     * comment result.
     */
    private final int shareRequestBase = 500000;

    private final int firstTagId = R.id.tag_first, secondTagId = R.id.tag_second;
    private final int zeroValue = 0, oneValue = 1;

    private final String imageViewTag = "iv", progressBarTag = "pb";
    private final int preloadCount = 10;
    /**
     * Number of items asked for in each paging request, for both liked photos and destination
     * lists.
     */
    private final int pageSize = 21;
    /**
     * True while the tab bar, text and tool bar are shown. onViewTap flips it through hideChrome
     * and showChrome, and onPageSelected reads it to choose between the text and the camera model
     * line.
     */
    private boolean textVisible = true;
    /**
     * Blocks further like taps until the handler has processed the reply to the pending like or
     * unlike request.
     */
    private boolean likeInProgress = false;

    /**
     * Set before a page request and cleared when its reply reaches the handler, so only one paging
     * request runs at a time.
     */
    private boolean loading = false;
    private boolean firstLoad = true;

    /**
     * Records that the end-of-list toast was shown, so the next end check leaves the screen
     * instead of showing it again.
     */
    private boolean endToastShown = false;
    private boolean pendingFlag = false;
    /**
     * Parsed from the intent in every mode, but only put into the adapter when mode is 2.
     */
    private List<NetCityHunterPhoto> cityHunterPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_mode_activity);

        // Must run before initViews, which reads mode to hide the controls that are only for
        // tracks.
        readIntent();

        initViews();

        bindListeners();

        // Registered here and removed in onDestroy; onChanged refreshes the pages when a
        // NetLikesPhotos change is published.
        NetPhotosObservable.getInstance().registerObserver(this);
        if (mode == 2) {
            photoAdapter = new PhotoWallAdapter(this);
            setItems(cityHunterPhotos);
        } else {
            // The calling screen is expected to store its list under "net_photos". When nothing is
            // stored, lastModified stays null and nextStart stays 0, so loadMoreIfNeeded starts no
            // request and the pager stays empty.
            NetLikesPhotos netLikePhotos = (NetLikesPhotos) BigDataHolder.getInstance()
                    .get("net_photos");
            if (netLikePhotos != null) {
                lastModified = netLikePhotos.last_modified;
                nextStart = netLikePhotos.nextStart;
            }
            photoAdapter = new PhotoWallAdapter(this);
            if (netLikePhotos != null) {
                setItems(netLikePhotos.netTracks);
            }
        }
        viewPager.setAdapter(photoAdapter);
        // ViewPager reports no selection when the current item is already 0, so the listener is
        // called directly to fill the overlay and tags for the first page.
        if (currentPosition == 0) {
            pageChangeListener.onPageSelected(0);
        } else {
            viewPager.setCurrentItem(currentPosition);
        }
        // Checks right away whether the starting position is near enough to the end to fetch the
        // next page, or is already the last page.
        loadMoreIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful returns change anything; both branches turn the request code back into a
        // pager position by subtracting their base.
        if (resultCode == RESULT_OK) {
            if (requestCode >= shareRequestBase) {
                int position = requestCode - shareRequestBase;
                // A share result only raises the local share count by one, because the share flow
                // returns no counts.
                Object object = photoAdapter.getItem(position);
                if (object instanceof NetTrack) {
                    NetTrack netTrack = (NetTrack) object;
                    netTrack.shared++;
                    updateCounts(netTrack);
                }
            } else {
                int position = requestCode - commentRequestBase;
                Object object = photoAdapter.getItem(position);
                if (object instanceof NetTrack) {
                    NetTrack netTrack = (NetTrack) object;
                    // The comments screen sends back its newest comment count, like count and like
                    // state; a value stays unchanged when its extra is missing.
                    netTrack.comments = data.getIntExtra("commentsCount", netTrack.comments);
                    netTrack.recommendations = data.getIntExtra("likeCount", netTrack.recommendations);
                    netTrack.recommended = data.getBooleanExtra("liked", netTrack.recommended);
                    // The like button's liked-state tag is refreshed only while the button still
                    // points at this track, so the next tap toggles from the state the comments
                    // screen left.
                    if ((long) likeLayout.getTag(photoAdapter.firstTagKey) == netTrack.id) {
                        likeLayout.setTag(photoAdapter.thirdTagKey, netTrack.recommended);
                    }
                    updateCounts(netTrack);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Stores the list, which may have grown, so the calling screen sees the pages loaded here.
        // The type of the first item decides how it is stored; an empty adapter stores nothing.
        if (photoAdapter.getCount() > 0) {
            Object object = photoAdapter.getItem(0);
            if (object instanceof NetTrack) {
                List items = photoAdapter.getItems();
                NetLikesPhotos netLikesPhotos = new NetLikesPhotos();
                netLikesPhotos.last_modified = lastModified;
                netLikesPhotos.nextStart = nextStart;
                netLikesPhotos.netTracks = items;
                // Stored as a NetLikesPhotos with both cursors, the same shape onCreate reads
                // back.
                BigDataHolder.getInstance().put("net_photos", netLikesPhotos);
            } else if (object instanceof NetCityHunterPhoto) {
                List items = photoAdapter.getItems();
                // City hunter photos are stored as the bare list, without cursors.
                BigDataHolder.getInstance().put("net_photos", items);
            }
        }
        Intent intent = new Intent();
        // The caller gets the last viewed index so it can scroll its own list to the same photo.
        intent.putExtra("to_location", currentPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void readIntent() {
        Intent intent = getIntent();
        // Defaults: userId -1, position 0, and track mode when "mode" is absent.
        userId = intent.getLongExtra("userId", -1);
        currentPosition = intent.getIntExtra("to_location", 0);
        mode = intent.getIntExtra("mode", modeTrack);
        listId = intent.getStringExtra("id");
        listType = intent.getStringExtra("type");
        cityHunterPhotos = BeanFactory
                .parseCityHunterPhotos(intent.getStringExtra("cityhunterPhoto"));
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_image_pager);
        // Adds a gap between neighbouring pages while swiping.
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pagesMargin));
        backButton = (ImageButton) findViewById(R.id.btnBack);
        browseTripButton = (ImageButton) findViewById(R.id.btnBrowseTrip);
        // Shown by default and hidden again in initViews when mode is 2.
        browseTripButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.tvTitle);
        textView = (TextView) findViewById(R.id.tvText);
        likeCountView = (TextView) findViewById(R.id.tvLike);
        commentCountView = (TextView) findViewById(R.id.tvComment);
        shareCountView = (TextView) findViewById(R.id.tvShare);
        timeView = (TextView) findViewById(R.id.tvTime);
        locationView = (TextView) findViewById(R.id.tvLocation);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        modelText = (TextView) findViewById(R.id.tvModel);
        likeLayout = (LinearLayout) findViewById(R.id.llLike);
        commentLayout = (LinearLayout) findViewById(R.id.llComment);
        shareLayout = (LinearLayout) findViewById(R.id.llShare);
        tabBar = (RelativeLayout) findViewById(R.id.rlTabBar);
        toolBar = (LinearLayout) findViewById(R.id.llToolBar);
        contentLayout = (LinearLayout) findViewById(R.id.llContent);

        likeDrawable = getResources().getDrawable(R.drawable.btn_browse_mode_like);
        likedDrawable = getResources().getDrawable(R.drawable.btn_browse_mode_liked);

        trackManager = new NetTrackManager(this);

        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's size in pixels, used below and in the adapter's
        // resize options.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        // Lets long texts scroll inside the text view, with the scrollbar kept visible instead of
        // fading out.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setScrollbarFadingEnabled(false);

        // For example, on a screen 1080 pixels wide, each of the three buttons gets 360 pixels;
        // integer division drops any remainder.
        int likeLayoutWidth = screenWidth / 3;
        commentLayout.getLayoutParams().width = likeLayoutWidth;
        likeLayout.getLayoutParams().width = likeLayoutWidth;
        shareLayout.getLayoutParams().width = likeLayoutWidth;

        Logger.debug("debug", "height = " + screenHeight + "; width = " + screenWidth);

        userCenter = UserCenter.getInstance(this);
        userManager = new NetUserManager(this);
        destinationManager = new NetDestinationManager(this);

        activityContext = this;

        // The dialog has one entry, so index 0 in the item-click handler always means save.
        String[] menuItemStrings = {getString(R.string.dialog_btn_save_camera)};

        popDialog = new PopDialog(activityContext, menuItemStrings);
        hideAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.top_translate_out);
        showAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.top_translate_in);
        // City hunter photos have no trip, location, time or social counts, so those controls are
        // hidden; the description can use up to nine lines.
        if (mode == 2) {
            browseTripButton.setVisibility(View.GONE);
            findViewById(R.id.llLocationTime).setVisibility(View.GONE);
            findViewById(R.id.llToolBar).setVisibility(View.GONE);
            textView.setMaxLines(9);
        }

    }

    /**
     * Shows each count only when it is above zero, so 0 or a negative value leaves the label
     * empty, and picks the like icon from recommended. Called on page selection and when the
     * comment or share screens return.
     */
    private void updateCounts(final NetTrack netTrack) {
        if (netTrack.recommendations > 0) {
            likeCountView.setText(netTrack.recommendations + "");
        } else {
            likeCountView.setText("");
        }

        if (netTrack.comments > 0) {
            commentCountView.setText(netTrack.comments + "");
        } else {
            commentCountView.setText("");
        }

        if (netTrack.recommended) {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(likedDrawable, null, null, null);
        } else {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
        }

        if (netTrack.shared > 0) {
            shareCountView.setText(netTrack.shared + "");
        } else {
            shareCountView.setText("");
        }
    }

    private void bindListeners() {
        // Fills the overlay and button tags for each newly selected page and triggers paging.
        viewPager.setOnPageChangeListener(pageChangeListener);
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Taps are ignored while a like or unlike request is pending; the handler clears
                // likeInProgress when the reply arrives, whether it succeeded or failed.
                if (!likeInProgress) {
                    // -1 means no user is signed in: the login screen opens and no request is
                    // sent.
                    if (userCenter.getLocalUserId() == -1) {
                        openLogin();
                    } else {
                        likeInProgress = true;
                        // onPageSelected set these tags for the page on screen: track id, current
                        // liked state and pager position. The position goes out with the request
                        // and comes back in the listener, so the reply can find the same NetTrack.
                        long trackId = (long) v.getTag(photoAdapter.firstTagKey);
                        boolean liked = (boolean) v.getTag(photoAdapter.thirdTagKey);
                        int position = (int) v.getTag(photoAdapter.fourthTagKey);
                        // A liked track is unliked and an unliked one is liked; each choice is
                        // also reported as an analytics event.
                        if (liked) {
                            trackManager.deleteRecommendation(trackId, position, cancelLikeListener);
                            TCAgent.onEvent(PhotoWallGalleryModeActivity.this, getString(R.string.talking_data_about_track),
                                    getString(R.string.talking_data_about_track_cancel_like));
                        } else {
                            trackManager.addRecommendation(trackId, position, likeListener);
                            TCAgent.onEvent(PhotoWallGalleryModeActivity.this, getString(R.string.talking_data_about_track),
                                    getString(R.string.talking_data_about_track_like));
                        }
                    }
                }
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The plain tag on commentLayout is the current pager position, set in
                // onPageSelected.
                int location = (Integer) v.getTag();
                NetTrack netTrack = (NetTrack) photoAdapter.getItem(location);
                if (netTrack != null) {
                    Intent intent = new Intent();
                    intent.setClass(activityContext, CommentsActivity.class);
                    intent.putExtra("tripId", netTrack.tripId);
                    intent.putExtra("trackId", netTrack.id);
                    intent.putExtra("tripName", netTrack.tripName);
                    intent.putExtra("note", netTrack.text);
                    intent.putExtra("photo", netTrack.photo);
                    intent.putExtra("net_poi", netTrack.netpoi);
                    intent.putExtra("cities", Utility.joinAddress(getApplicationContext(), netTrack.country,
                            netTrack.province, netTrack.city));
                    intent.putExtra("country", netTrack.country);
                    // Drops the first five characters, turns dashes into dots and cuts everything
                    // from the last colon on. A value shaped like yyyy-MM-dd HH:mm:ss becomes
                    // MM.dd HH:mm.
                    String time = netTrack.localTime.substring(5).replaceAll("-", ".");
                    time = time.substring(0, time.lastIndexOf(":"));
                    intent.putExtra("time", time);
                    intent.putExtra("earthLat", netTrack.latitude);
                    intent.putExtra("earthLng", netTrack.longitude);
                    intent.putExtra("marsLat", netTrack.marsLatitude);
                    intent.putExtra("marsLng", netTrack.marsLongitude);

                    intent.putExtra("click_type", 101);
                    // The request code carries the position, so onActivityResult can apply the
                    // returned counts to this track.
                    startActivityForResult(intent, commentRequestBase + location);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
        browseTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The tag is only set after a track page has been selected, so a tap before that,
                // or in mode 2, does nothing.
                if (v == null || v.getTag() == null) {
                    return;
                }
                int position = (int) v.getTag();
                Object object = photoAdapter.getItem(position);
                if (object instanceof NetTrack) {
                    NetTrack netTrack = (NetTrack) object;
                    Intent intent = new Intent();
                    intent.setClass(activityContext, BrowseTripActivity.class);
                    intent.putExtra("trackId", netTrack.id);
                    intent.putExtra("tripId", netTrack.tripId);
                    PhotoWallGalleryModeActivity.this.startActivity(intent);
                    // Slides the trip screen in from the side while this screen stays still.
                    PhotoWallGalleryModeActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
                    TCAgent.onEvent(PhotoWallGalleryModeActivity.this, getString(R.string.talking_data_browse_trip),
                            getString(R.string.talking_data_from_photo_wall));
                }

            }
        });

        popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Index 0 is the only entry, save photo; the dialog closes after any choice.
                if (position == 0) {
                    Object object = photoAdapter.getItem(viewPager.getCurrentItem());
                    if (mode == 2) {
                        if (object instanceof NetCityHunterPhoto) {
                            NetCityHunterPhoto item = (NetCityHunterPhoto) object;
                            // Every vertical bar character (the regex escape for U+007C) is
                            // removed from city hunter URLs, the same cleanup getView applies
                            // before loading.
                            savePhoto(item.url.replaceAll("\\u007C", ""));
                        }
                    } else {
                        if (object instanceof NetTrack) {
                            NetTrack item = (NetTrack) object;
                            savePhoto(item.photo);
                        }
                    }
                }
                popDialog.dismiss();
            }
        });
    }

    private void openLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Replaces the adapter contents and scrolls to currentPosition. The listener setup is posted
     * so it runs after the pager has created the page views that findViewWithTag looks for.
     */
    private void setItems(List items) {
        photoAdapter.clear();
        photoAdapter.addAll(items);
        photoAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Only the page at currentPosition gets the tap and long-click listeners here;
                // other pages get them when onPageSelected runs.
                View view = viewPager.findViewWithTag(currentPosition);
                if (view instanceof PhotoDraweeView) {
                    ((PhotoDraweeView) view).setOnViewTapListener(PhotoWallGalleryModeActivity.this);
                    ((PhotoDraweeView) view).setOnLongClickListener(PhotoWallGalleryModeActivity.this);
                }
            }
        });

    }

    /**
     * Hides the overlay around the photo. The tab bar slides out at once, and the text and time
     * fade over 400 ms and are set GONE when the fade ends. In track mode the content block also
     * slides down by the tool bar's height and stays there through setFillAfter, and the camera
     * model line appears in its place when it has text.
     */
    private void hideChrome(View v) {
        tabBar.startAnimation(hideAnimation);
        tabBar.setVisibility(View.GONE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(400);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.GONE);
                timeView.setVisibility(View.GONE);
            }
        });

        // v is the tapped PhotoDraweeView; getView set its plain tag to the pager position.
        int location = (int) v.getTag();
        Object object = photoAdapter.getItem(location);
        if (mode == 2) {
            if (object instanceof NetCityHunterPhoto) {
                NetCityHunterPhoto item = (NetCityHunterPhoto) object;
                // Without a description the text view is hidden at once; the fade's end listener
                // only runs when the fade was started.
                if (item.desc != null && !item.desc.isEmpty()) {
                    textView.setVisibility(View.VISIBLE);
                    textView.startAnimation(alphaAnimation);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        } else {
            if (object instanceof NetTrack) {
                NetTrack item = (NetTrack) object;
                if (item.text != null && !item.text.isEmpty()) {
                    textView.setVisibility(View.VISIBLE);
                    textView.startAnimation(alphaAnimation);
                } else {
                    textView.setVisibility(View.GONE);
                }

                // The time view shares the same fade. In mode 2 it is left alone because its row
                // was hidden in initViews.
                timeView.startAnimation(alphaAnimation);
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, toolBar.getHeight());
                animation.setDuration(400);
                animation.setFillAfter(true);
                contentLayout.startAnimation(animation);
                // The model line is only shown while the overlay is hidden, and only when
                // onPageSelected gave it text.
                if (!(modelText.getText().toString().isEmpty())) {
                    modelText.setVisibility(View.VISIBLE);
                }
            }
        }

        textVisible = false;
    }

    /**
     * Undoes hideChrome for the item at v's position: it resets the text and shows the bars. When
     * needAnim is true it also slides the tab bar in, fades the text and time in, and moves the
     * content block back up from the tool bar's height. In track mode the model line is hidden
     * again.
     */
    private void showChrome(boolean needAnim, View v) {
        int location = (int) v.getTag();
        if (mode == 2) {
            Object object = photoAdapter.getItem(location);
            if (object instanceof NetCityHunterPhoto) {
                NetCityHunterPhoto item = (NetCityHunterPhoto) object;
                if (item.desc != null && !item.desc.isEmpty()) {
                    textView.setText(item.desc);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
                tabBar.setVisibility(View.VISIBLE);

                if (needAnim) {
                    tabBar.startAnimation(showAnimation);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(400);
                    if (item.desc != null && !item.desc.isEmpty()) {
                        textView.setVisibility(View.VISIBLE);
                        textView.startAnimation(alphaAnimation);
                    } else {
                        textView.setVisibility(View.GONE);
                    }

                    // Starts the content one tool bar height lower and moves it to its normal
                    // place, cancelling the filled-after offset that hideChrome left.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, toolBar.getHeight(), 0);
                    animation.setDuration(400);
                    contentLayout.startAnimation(animation);
                }
            }
        } else {
            Object object = photoAdapter.getItem(location);
            if (object instanceof NetTrack) {
                NetTrack item = (NetTrack) object;
                if (item.text != null && !item.text.isEmpty()) {
                    textView.setText(item.text);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
                tabBar.setVisibility(View.VISIBLE);
                toolBar.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);

                if (needAnim) {
                    tabBar.startAnimation(showAnimation);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(400);
                    if (item.text != null && !item.text.isEmpty()) {
                        textView.setVisibility(View.VISIBLE);
                        textView.startAnimation(alphaAnimation);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                    timeView.startAnimation(alphaAnimation);

                    TranslateAnimation animation = new TranslateAnimation(0, 0, toolBar.getHeight(), 0);
                    animation.setDuration(400);
                    contentLayout.startAnimation(animation);
                }
                modelText.setVisibility(View.GONE);
            }
        }
        textVisible = true;
    }

    /**
     * Turns a like reply into a handler Message with arg1 0. arg2 is 1 for HTTP 200, with the
     * NetTrack at the returned position as obj; otherwise arg2 is 0 and obj is the server prompt
     * parsed from the body.
     */
    private HttpTask.EventListener likeListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int id) {


        }

        @Override
        public void onReturnValues(String result, int position, int httpCode) {
            Message message = new Message();
            // HTTP code 0 means no response. A separate error message shows the network toast, and
            // a fresh message then still goes out with arg2 0, so the handler clears
            // likeInProgress.
            if (httpCode == 0) {
                message.arg1 = errorCode;
                handler.sendMessage(message);
                message = new Message();
            }
            message.arg1 = 0;
            if (httpCode == 200) {
                message.arg2 = 1;
                // The track object itself is sent, so the handler changes its fields in place and
                // the adapter's list shows the new state.
                message.obj = (NetTrack) photoAdapter.getItem(position);
            } else {
                message.arg2 = 0;
                message.obj = Utility.parsePrompt(result);
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] result, int position, int id) {


        }
    };

    /**
     * Same scheme as likeListener, but arg1 is 1, so the handler unsets the like and lowers the
     * count.
     */
    private HttpTask.EventListener cancelLikeListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {


        }

        @Override
        public void onReturnValues(String result, int position, int httpCode) {
            Message message = new Message();
            if (httpCode == 0) {
                message.arg1 = errorCode;
                handler.sendMessage(message);
                message = new Message();
            }
            message.arg1 = 1;
            if (httpCode == 200) {
                message.arg2 = 1;
                message.obj = (NetTrack) photoAdapter.getItem(position);
            } else {
                message.arg2 = 0;
                message.obj = Utility.parsePrompt(result);
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] result, int position, int httpCode) {


        }
    };

    /**
     * Pager adapter over the item list held by BasePagerAdapter. Each page is a PhotoDraweeView
     * that loads one remote photo through the Fresco pipeline, next to a separate ProgressBar that
     * is hidden when the load completes.
     */
    private class PhotoWallAdapter extends BasePagerAdapter {
        /**
         * View tag keys. The like button uses the first, third and fourth keys for track id, liked
         * state and position; pages use the first key for the flag that onLongClick reads.
         */
        public final int firstTagKey = R.id.tag_first, thirdTagKey = R.id.tag_third, fourthTagKey = R.id.tag_fourth;

        float screenWidthDp;
        float screenHeightDp;
        float aspectRatio;

        public PhotoWallAdapter(Context context) {
            super(context);
            screenWidthDp = DisplayUtils.getScreenWidth(context);
            screenHeightDp = DisplayUtils.getScreenHeight(context);
            aspectRatio = screenWidthDp * 1f / screenHeightDp;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        /**
         * Holds the two child views of a page, kept in the page's plain tag so a reused view does
         * not need to look them up again.
         */
        class ViewHolder {
            PhotoDraweeView photoView;
            ProgressBar progressBar;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder holder;

            // A new page is inflated and given a holder; a reused convertView only gets its holder
            // back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = getLayoutInflater().inflate(R.layout.browse_mode_image, null);

                holder.photoView = (PhotoDraweeView) rowView.findViewById(R.id.ivDestination);
                holder.progressBar = (ProgressBar) rowView.findViewById(R.id.pbDownloadImg);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // The plain tag lets findViewWithTag(position) find this page and tells hideChrome and
            // showChrome which item was tapped. The firstTagKey flag set to true allows the save
            // dialog on long press.
            holder.photoView.setTag(position);
            holder.photoView
                    .setTag(firstTagKey, true);
            final ViewHolder viewHolder = holder;
            Object object = photoAdapter.getItem(position);
            if (mode == 2) {
                if (object instanceof NetCityHunterPhoto) {
                    NetCityHunterPhoto item = (NetCityHunterPhoto) object;
                    String photoUrl = item.url.replaceAll("\\u007C", "");
                    rowView.setTag(secondTagId, position);
                    if (photoUrl != null && !photoUrl.isEmpty()) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        // ResizeOptions cap the decoded bitmap near the screen size so large
                        // photos are downsampled, and auto-rotation is turned on for the request.
                        ImageRequest request = LocalImageRequestBuilder.fromUri(ImageManager.getRemoteUri(photoUrl))
                                .setResizeOptions(new ResizeOptions(screenWidth, screenHeight)).setAutoRotateEnabled(true).build();
                        PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                        builder.setImageRequest(request);
                        // Passing the old controller lets the pipeline reuse it when this page
                        // view is rebound to another photo.
                        builder.setOldController(viewHolder.photoView.getController());
                        // Once the final image is set, its pixel width and height are passed to
                        // the PhotoDraweeView's update method.
                        builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                super.onFinalImageSet(id, imageInfo, anim);
                                if (imageInfo != null) {
                                    viewHolder.photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                                }
                            }
                        });
                        viewHolder.photoView.getHierarchy()
                                .setProgressBarImage(new DrawweeProgressDrawable() {
                                    @Override
                                    protected boolean onLevelChange(int level) {
                                        // Drawable levels run from 0 to 10000, so 10000 means the
                                        // download is complete and the separate spinner is hidden.
                                        if (level == 10000) {
                                            viewHolder.progressBar.setVisibility(View.GONE);
                                        }
                                        return super.onLevelChange(level);
                                    }
                                });

                        viewHolder.photoView.setController(builder.build());
                    }
                }
            } else {
                if (object instanceof NetTrack) {
                    NetTrack item = (NetTrack) object;
                    if (position != getCount()) {
                        String photoUrl = item.photo;
                        rowView.setTag(secondTagId, position);
                        if (photoUrl != null && !photoUrl.isEmpty()) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            ImageRequest request = LocalImageRequestBuilder.fromUri(ImageManager.getRemoteUri(photoUrl))
                                    .setResizeOptions(new ResizeOptions(screenWidth, screenHeight)).setAutoRotateEnabled(true).build();
                            // Same request and controller setup as the city hunter branch, except
                            // the URL comes from the track's photo field without any character
                            // stripping.
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                            builder.setImageRequest(request);
                            builder.setOldController(viewHolder.photoView.getController());
                            builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                    super.onFinalImageSet(id, imageInfo, anim);
                                    if (imageInfo != null) {
                                        viewHolder.photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                                    }
                                }
                            });

                            viewHolder.photoView.getHierarchy().setProgressBarImage(new DrawweeProgressDrawable() {
                                @Override
                                protected boolean onLevelChange(int level) {
                                    if (level == 10000) {
                                        viewHolder.progressBar.setVisibility(View.GONE);
                                    }
                                    return super.onLevelChange(level);
                                }
                            });
                            viewHolder.photoView.setController(builder.build());

                        }
                    } else {
                        holder.photoView.setVisibility(View.VISIBLE);
                    }
                }
            }
            return rowView;
        }

    }

    /**
     * Applies network results on the looper of the thread that created it; this field is built
     * while the activity is constructed. arg1 picks the case: -1 network toast, 0 like result, 1
     * unlike result, 3 next page of liked photos, 4 next page of a destination list. arg2 1 means
     * success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == errorCode) {
                Utility.showToast(activityContext, R.string.toast_error_network);

            } else if (msg.arg1 == 0) {

                if (msg.arg2 == 1) {
                    NetTrack netTrack = (NetTrack) msg.obj;
                    if (netTrack != null) {
                        netTrack.recommended = true;
                        // The count is changed locally instead of being fetched again; for
                        // example, a track at 4 likes becomes 5 and gets the liked icon.
                        netTrack.recommendations++;
                        // Views change only while the like button still points at this track. If
                        // the user has swiped away, only the object changes, and onPageSelected
                        // shows the new state when the user returns to that page.
                        if ((long) likeLayout.getTag(photoAdapter.firstTagKey) == netTrack.id) {
                            if (netTrack.recommendations == 0) {
                                likeCountView.setText("");
                            } else {
                                likeCountView.setText(netTrack.recommendations + "");
                            }

                            likeCountView.setCompoundDrawablesWithIntrinsicBounds(likedDrawable, null, null, null);
                            likeLayout.setTag(photoAdapter.thirdTagKey, netTrack.recommended);
                        }

                    }
                }
                // Cleared on success and on failure alike, so the button works again after any
                // reply.
                likeInProgress = false;

            } else if (msg.arg1 == 1) {

                if (msg.arg2 == 1) {
                    NetTrack netTrack = (NetTrack) msg.obj;
                    if (netTrack != null) {
                        netTrack.recommended = false;
                        // For example, unliking a track at 1 like gives 0, which shows an empty
                        // label with the plain icon.
                        netTrack.recommendations--;
                        if ((long) likeLayout.getTag(photoAdapter.firstTagKey) == netTrack.id) {
                            if (netTrack.recommendations == 0) {
                                likeCountView.setText("");
                            } else {
                                likeCountView.setText(netTrack.recommendations + "");
                            }

                            likeCountView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
                            likeLayout.setTag(photoAdapter.thirdTagKey, netTrack.recommended);
                        }

                    }
                }
                likeInProgress = false;
            } else if (msg.arg1 == 3) {
                // more liked photos of the user
                if (msg.arg2 == 1) {
                    NetLikesPhotos netLikesPhoto = (NetLikesPhotos) msg.obj;
                    // The cursors move forward and the new tracks are added to the end. Because
                    // getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds the
                    // pages.
                    lastModified = netLikesPhoto.last_modified;
                    nextStart = netLikesPhoto.nextStart;

                    photoAdapter.addAll(netLikesPhoto.netTracks);
                    photoAdapter.notifyDataSetChanged();
                }
                // Cleared even when the request failed, so the next forward swipe can try again.
                loading = false;
            } else if (msg.arg1 == 4) {
                // more photos of the destination list
                if (msg.arg2 == 1) {
                    NetLikesPhotos netLikesPhoto = (NetLikesPhotos) msg.obj;
                    nextStart = netLikesPhoto.nextStart;

                    lastModified = netLikesPhoto.last_modified;

                    photoAdapter.addAll(netLikesPhoto.netTracks);
                    photoAdapter.notifyDataSetChanged();
                }
                loading = false;
            }

        }
    };

    /**
     * Uses the same message scheme for paging replies. The request code given to the manager, 3 or
     * 4, becomes arg1 and picks the parser: 3 reads the liked-photos reply with its last_modified
     * cursor, and 4 reads the destination list reply.
     */
    private HttpTask.EventListener loadListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int id) {


        }

        @Override
        public void onReturnValues(String result, int requestCode, int httpCode) {
            Message message = new Message();
            if (httpCode == 0) {
                message.arg1 = errorCode;
                handler.sendMessage(message);
                message = new Message();
            }

            // Request codes other than 3 and 4 produce a message that no handler branch acts on.
            message.arg1 = requestCode;
            if (requestCode == 3) {
                if (httpCode == 200) {
                    message.arg2 = 1;
                    message.obj = BeanFactory.parseLikesPhotosWithModified(result);
                } else {
                    message.arg2 = 0;
                    message.obj = Utility.parsePrompt(result);
                }
            } else if (requestCode == 4) {
                if (httpCode == 200) {
                    message.arg2 = 1;
                    message.obj = BeanFactory.parseLikesPhotos(result);
                } else {
                    message.arg2 = 0;
                    message.obj = Utility.parsePrompt(result);
                }
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] result, int requestCode, int id) {


        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Nothing is filled while the adapter is empty, which is the case when onCreate found
            // no stored list.
            if (photoAdapter.getItems() != null && !photoAdapter.getItems().isEmpty()) {
                Object object = photoAdapter.getItem(position);
                if (mode == 2) {
                    if (object instanceof NetCityHunterPhoto) {
                        NetCityHunterPhoto item = (NetCityHunterPhoto) object;
                        // For example, index 2 of 10 items shows "3/10".
                        titleView.setText((position + 1) + "/" + photoAdapter.getCount());
                        textView.setText(item.desc);
                        // Resets any scroll left by the previous, possibly longer, text.
                        textView.scrollTo(0, 0);
                        currentPosition = position;
                    }
                } else {
                    if (object instanceof NetTrack) {
                        NetTrack item = (NetTrack) object;
                        if (item != null) {
                            if (item.text != null && !item.text.isEmpty()) {
                                textView.setText(item.text);
                                // The text becomes visible only while the overlay is shown; when
                                // the overlay is hidden, the text view only gets the new text.
                                if (textVisible) {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                textView.setVisibility(View.GONE);
                            }

                            NetPoi netPoiDestLocationBean = item.netpoi;
                            if (netPoiDestLocationBean != null) {
                                locationView.setVisibility(View.VISIBLE);
                                locationIcon.setVisibility(View.VISIBLE);
                                // A point of interest gets its category's icon when Category has
                                // one; otherwise the icon from the previous page stays.
                                if (Category.getPhotoCategoryIcons().containsKey(netPoiDestLocationBean.category)) {
                                    locationIcon.setImageResource(
                                            Category.getPhotoCategoryIcons().get(netPoiDestLocationBean.category));
                                }
                                locationView.setText(item.netpoi.name);
                            } else {
                                String location = Utility.joinAddress(getApplicationContext(), item.country,
                                        item.province, item.city);
                                // A joinAddress result ending in "null" is treated as an unknown
                                // place, and the location row is hidden.
                                if (location != null && !location.isEmpty() && !location.endsWith("null")) {
                                    locationView.setVisibility(View.VISIBLE);
                                    locationIcon.setVisibility(View.VISIBLE);
                                    locationIcon.setImageResource(R.drawable.browse_mode_location);
                                    locationView.setText(location);
                                } else {
                                    locationView.setVisibility(View.GONE);
                                    locationIcon.setVisibility(View.GONE);
                                }
                            }

                            if (item.model != null && !item.model.isEmpty() && !item.model.equals("null")) {
                                modelText.setText(item.model);
                                // The model line stands in for the text while the overlay is
                                // hidden, so it is shown now only in that state.
                                if (!textVisible) {
                                    modelText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                modelText.setText("");
                                modelText.setVisibility(View.GONE);
                            }

                            // Unlike the comment screen's time, the first five characters are kept
                            // here; dashes become dots and everything from the last colon on is
                            // cut.
                            String time = item.localTime.replaceAll("-", ".");
                            timeView.setText(time.substring(0, time.lastIndexOf(":")));
                            updateCounts(item);
                            titleView.setText(item.tripName);
                            // These three tags are what the like click handler reads: track id,
                            // liked state and pager position.
                            likeLayout.setTag(photoAdapter.firstTagKey, item.id);

                            likeLayout.setTag(photoAdapter.thirdTagKey, item.recommended);

                            likeLayout.setTag(photoAdapter.fourthTagKey, position);

                            // The comment and trip buttons read this plain position tag to find
                            // the track again.
                            commentLayout.setTag(position);
                            browseTripButton.setTag(position);
                            shareTrack = new ShareTrack(item.tripName, item.tripId, shareLayout, userCenter, activityContext);
                            shareTrack.setNetTrack(item);
                            // The result code carries the position, so a successful share raises
                            // the count of this track in onActivityResult.
                            shareTrack.setShareResultCode(shareRequestBase + position);

                            // Only forward moves check for more pages, so swiping back never
                            // starts a request or the end-of-list exit.
                            if (currentPosition < position) {
                                currentPosition = position;
                                loadMoreIfNeeded();
                            } else {
                                currentPosition = position;
                            }

                        }

                    }
                }
                // The newly selected page gets the tap and long-click listeners; a page has none
                // until it has been selected once or was set up by setItems.
                View view = viewPager.findViewWithTag(position);
                if (view instanceof PhotoDraweeView) {

                    ((PhotoDraweeView) view).setOnViewTapListener(PhotoWallGalleryModeActivity.this);
                    ((PhotoDraweeView) view).setOnLongClickListener(PhotoWallGalleryModeActivity.this);
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the page listener and unregisters the observer that onCreate registered, so the
        // observable stops calling this activity after it is destroyed.
        if (pageChangeListener != null) {
            viewPager.setOnPageChangeListener(null);
            pageChangeListener = null;
        }
        NetPhotosObservable.getInstance().removeObserver(this);

    }

    private void loadMoreIfNeeded() {
        // Fetches once the current page is within five of the end. For example, with 21 items,
        // position 16 gives 16 + 5 = 21, which starts the request.
        if (currentPosition + 5 >= photoAdapter.getCount()) {
            if (mode == modeTrack) {
                // A null lastModified, or the text "null", marks the end of the liked list and
                // stops paging.
                if (lastModified != null && !lastModified.equals("null")) {
                    if (!loading) {
                        loading = true;
                        // The 3 passed here comes back as requestCode in loadListener and becomes
                        // arg1 in the handler.
                        userManager.getLikedPhotos(userId, lastModified, pageSize, firstLoad, loadListener,
                                3);
                    }
                }
            } else {
                // A nextStart of 0 means there is no further page. It is also the value in mode 2,
                // so city hunter lists never page.
                if (nextStart != 0) {
                    if (!loading) {
                        loading = true;
                        destinationManager.getPlacePhotos(listType, listId, nextStart, pageSize, firstLoad,
                                4, loadListener);
                    }
                }
            }
        }
        // at the last page: first show a hint, leave on the next attempt
        if (currentPosition + 1 == photoAdapter.getCount() && !loading) {
            // The first time this check finds the last page with no load running, it shows a
            // toast. The next time, it leaves through onBackPressed, which saves the list and
            // position. For example, with 21 items, position 20 triggers it.
            if (endToastShown) {
                onBackPressed();
            } else {
                Utility.showToast(activityContext, R.string.toast_browse_end);
                endToastShown = true;
            }
        }
    }

    @Override
    public void onChanged(Class<?> changedPart, Object param) {
        // Only NetLikesPhotos changes refresh the pages; any other changed part is ignored.
        if (changedPart == NetLikesPhotos.class) {
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // Each tap on a page toggles the overlay; textVisible holds the current state.
        if (textVisible) {
            hideChrome(view);
        } else {
            showChrome(true, view);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Reads the flag that getView set under R.id.tag_first, the adapter's firstTagKey.
        // Returning false leaves the long click unconsumed.
        boolean needShowDialog = (boolean) v.getTag(R.id.tag_first);
        if (!popDialog.isShowing() && needShowDialog) {
            popDialog.show();
        }
        return false;
    }

    /**
     * Fetches the photo as a bitmap, scales it, and writes it as a JPEG into the DCIM directory.
     * It then asks the media scanner to index the file and shows its path in a toast.
     */
    public void savePhoto(final String url) {
        FrescoManager.load(url).fetchBitmap(PhotoWallGalleryModeActivity.this,
                new ImageResponseListener() {

                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        final Bitmap processedBitmap = OblaRelShare.scaleBitmap(bitmap);
                        // The file work is posted to the handler, so it runs on the handler's
                        // looper rather than in the fetch callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The file is named from the MD5 of the URL, so saving the same
                                // photo again replaces that file. The existing copy is deleted
                                // first so createNewFile can succeed.
                                String fileName = Utility.md5(url);
                                File file = new File(PathUtility.getDcimDir().getPath() + File.separator
                                        + fileName + ".jpg");
                                if (file.exists()) {
                                    file.delete();
                                    Logger.e("file is exists");
                                }
                                try {
                                    if (file.createNewFile()) {
                                        FileOutputStream fos = new FileOutputStream(file);
                                        if (processedBitmap != null && !processedBitmap.isRecycled()) {
                                            // Quality 100 is the highest JPEG quality setting.
                                            processedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        }
                                        fos.flush();
                                        fos.close();
                                    }

                                    String absolutePath = file.getAbsolutePath();
                                    // The scan lets gallery apps see the new JPEG, and the long
                                    // toast shows its full path. Both run whenever no IOException
                                    // was thrown.
                                    if (!TextUtils.isEmpty(absolutePath)) {
                                        scanMedia(absolutePath);
                                        Utility.showToastWithDuration(activityContext, getString(R.string.tv_save_photo_path, absolutePath), Toast.LENGTH_LONG);
                                    }
                                } catch (IOException e) {


                                }


                            }
                        });
                    }

                    @Override
                    public void onFailure() {


                    }
                });

    }

    /**
     * Passing null MIME types lets the scanner work out the type from the file, and passing no
     * callback means completion is not reported.
     */
    private void scanMedia(String path) {
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{path}, null, null);
    }
}
