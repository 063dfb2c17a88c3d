/*
 * Shows a trip's photo tracks in a full-screen swipeable pager, with a caption, location, time,
 * like, comment and share counts for each photo, and an optional slideshow. The track list comes
 * from the static wayPoints, which NetDaysAdapter flattens on a background task.
 * pageChangeListener then fills the info views and stores the current page index and track id as
 * view tags. The click handlers, the like responses and onActivityResult read those tags back.
 * Every track whose counts change is collected in changedTracks and returned to the caller on
 * back. The slideshow is a Timer running PlayTimerTask every 3 seconds, and user actions, backward
 * swipes and onStop stop it.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.BasePagerAdapter;
import com.oblarel.view.base.BaseActivity;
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
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the tap and long-press listener on every page's photo view in getView, so
 * onViewTap and onLongClick serve all pages.
 */
public class BrowseModeActivity extends BaseActivity implements View.OnLongClickListener, OnViewTapListener {

    /**
     * Must be assigned by the caller before this activity starts, because loadDays reads it only
     * once. When it is null the adapter gets no days, getCount stays 0 and no page is ever filled.
     */
    public static NetWayPoints wayPoints;
    private ViewPager pager;
    private NetDaysAdapter daysAdapter;
    private ImageButton backButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView textView;
    private TextView likeView;
    private TextView commentView;
    private TextView shareView;
    private TextView timeView;
    private TextView locationView;
    private ImageView locationIcon;
    private TextView modelView;
    private LinearLayout likeLayout;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;
    private RelativeLayout tabBar;
    private LinearLayout toolBar;
    private LinearLayout contentLayout;
    private Drawable likeIcon;
    private Drawable likedIcon;
    private NetTrackManager trackManager;
    private UserCenter userCenter;
    private Animation showTopAnimation;
    private Animation hideTopAnimation;
    private int screenHeight;
    private int screenWidth;
    private Activity activity;
    /**
     * When true, loadDays does nothing, so the pager gets no adapter and daysAdapter stays null,
     * which the null checks in the click handlers and onActivityResult allow for.
     */
    private boolean isSinger = false;
    private String tripName;
    private long tripId;
    private long trackId;
    /**
     * Keyed by track id, so a track edited several times is stored once, holding its latest
     * values; onBackPressed returns the whole map under "changeTracks".
     */
    private HashMap<Long, NetTrack> changedTracks;
    /**
     * Index of the page last reported by onPageSelected. The background load first writes the
     * starting index here, and onPageSelected later overwrites it with the new index after
     * comparing it with the old one.
     */
    private int currentPosition = 0;
    /**
     * True while the caption, time and top bar are shown. The hide and show methods flip it,
     * onViewTap reads it to choose which way to toggle, and onPageSelected reads it to decide
     * whether to show the caption or the model label.
     */
    private boolean infoVisible = true;
    /**
     * Lets only one like or unlike request run at a time; the like click sets it, and the handler
     * clears it when the matching result message arrives, whether or not the request succeeded.
     */
    private boolean likeInProgress = false;
    private ShareTrack shareTrack;
    private Timer playTimer;
    private PlayTimerTask playTimerTask;
    private boolean isPlaying = false;
    private boolean resumeRequested = false;
    private PopDialog popDialog;
    private boolean isOffline = false;

    /**
     * Makes the end-of-list gesture work in two steps: the first pull past the last page shows a
     * toast and sets this flag, and the next pull closes the activity. A backward page move resets
     * it.
     */
    private boolean endToastShown = false;
    private boolean privacy = true;
    /**
     * Message arg1 value that the HTTP listeners send to ask the handler for a network-error
     * toast.
     */
    private final int unsetValue = -1;
    /**
     * As message arg1 this marks a like result and as arg2 a failed request; oneCode marks an
     * unlike result in arg1 and success in arg2.
     */
    private final int zeroCode = 0;
    private final int oneCode = 1;
    /**
     * Page indexes are offset by these bases to form activity request codes, e.g. commenting on
     * page 3 uses 100003 and sharing it uses 500003; onActivityResult subtracts the base to find
     * the track again.
     */
    private final int commentRequestBase = 100000;
    private final int shareRequestBase = 500000;
    private final int zeroIndex = 0;
    private final int oneIndex = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage and every posted Runnable may touch views even when sent
     * from HTTP or Timer threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == unsetValue) {
                Utility.showToast((Context) activity, R.string.toast_error_network);
            }

            if (message.arg1 == zeroCode) {
                if (message.arg2 == oneCode) {
                    NetTrack track = (NetTrack)message.obj;
                    if (track != null) {
                        track.recommended = true;
                        ++track.recommendations;
                        // The user may have swiped to another page while the request ran, so the
                        // visible count and icon change only if the like layout still carries this
                        // track's id; the track object itself is updated either way.
                        if ((Long)likeLayout.getTag(daysAdapter.tagFirstId) == track.id) {
                            // A count of zero shows blank text, the same rule updateTrackInfo
                            // applies.
                            if (track.recommendations == 0) {
                                likeView.setText("");
                            } else {
                                likeView.setText("" + track.recommendations);
                            }
                            likeView.setCompoundDrawablesWithIntrinsicBounds(likedIcon, null, null, null);
                        }
                        // The like click reads this tag to choose between adding and deleting a
                        // recommendation, so it must follow the new state.
                        likeLayout.setTag(daysAdapter.tagThirdId, track.recommended);
                        changedTracks.put(track.id, track);
                    }
                }

                // Cleared on both success and failure so that the next tap can send a request.
                likeInProgress = false;
            }

            // Unlike result, mirroring the like branch above: it clears the flag, decrements the
            // count and switches back to the plain icon.
            if (message.arg1 == oneCode) {
                if (message.arg2 == oneCode) {
                    NetTrack track = (NetTrack)message.obj;
                    if (track != null) {
                        track.recommended = false;
                        --track.recommendations;
                        if ((Long)likeLayout.getTag(daysAdapter.tagFirstId) == track.id) {
                            if (track.recommendations == 0) {
                                likeView.setText("");
                            } else {
                                likeView.setText("" + track.recommendations);
                            }
                            likeView.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);
                        }
                        likeLayout.setTag(daysAdapter.tagThirdId, track.recommended);
                        changedTracks.put(track.id, track);
                    }
                }

                likeInProgress = false;
            }
        }
    };

    /**
     * HttpTask calls this with the request code that the like click took from the like layout's
     * page-index tag, so getTrack(requestCode) maps the response back to the track that was liked.
     */
    private HttpTask.EventListener likeListener = new HttpTask.EventListener() {
        public void onStart(int requestCode) {
        }

        public void onReturnValues(String values, int requestCode, int statusCode) {
            Message message = new Message();
            // A status of 0 is treated as a network failure: a toast message is sent first, and a
            // result message with arg2 0 still follows, so likeInProgress is cleared.
            if (statusCode == zeroCode) {
                message.arg1 = unsetValue;
                handler.sendMessage(message);

                // The first Message has been handed to the handler's queue and cannot be reused,
                // so a fresh one carries the result.
                message = new Message();
            }
            message.arg1 = zeroCode;
            if (statusCode == 200) {
                message.arg2 = oneCode;
                message.obj = daysAdapter.getTrack(requestCode);
            } else {
                message.arg2 = zeroCode;
                message.obj = Utility.parsePrompt(values);
            }

            handler.sendMessage(message);
        }

        public void onReturnBytes(byte[] values, int requestCode, int statusCode) {
        }
    };

    /**
     * Same flow as likeListener, but it tags the result with arg1 oneCode, so the handler
     * decrements the count instead of incrementing it.
     */
    private HttpTask.EventListener unlikeListener = new HttpTask.EventListener() {
        public void onStart(int requestCode) {
        }

        public void onReturnValues(String values, int requestCode, int statusCode) {
            Message message = new Message();
            if (statusCode == 0) {
                message.arg1 = unsetValue;
                handler.sendMessage(message);

                message = new Message();
            }
            message.arg1 = oneCode;
            if (statusCode == 200) {
                message.arg2 = oneCode;
                message.obj = daysAdapter.getTrack(requestCode);
            } else {
                message.arg2 = zeroCode;
                message.obj = Utility.parsePrompt(values);
            }

            handler.sendMessage(message);
        }

        public void onReturnBytes(byte[] values, int requestCode, int statusCode) {
        }
    };

    /**
     * Runs on the Timer's thread: it only reads the pager position and count there, and posts
     * every view change to the handler. On index 3 of 5 pages, count becomes 4, which is less than
     * 5, so it moves to index 4. On index 4, count becomes 5, which is not less than 5, so
     * playback stops and the end toast is shown.
     */
    private class PlayTimerTask extends TimerTask {
        public void run() {
            final int count = pager.getCurrentItem() + oneIndex;
            final int pageCount = daysAdapter.getCount();

            Logger.debug("debug", "setCurrentItem = " + count + "; count = " + pageCount);

            if (count < pageCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(count, true);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback();
                        Utility.showToast((Context) activity, R.string.toast_browse_end);
                    }
                });
            }
        }
    }

    /**
     * The intent extras must be read before initViews, which passes tripName and tripId to
     * ShareTrack. setListeners must run after initViews, because it needs the views, shareTrack
     * and popDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("debug", "onCreate!!!");
        setContentView(R.layout.browse_mode_activity);

        readIntentExtras();
        initViews();
        setListeners();

        boolean loadData = true;
        // A bundle holding "orientation" marks a recreation; isPlaying is restored so that
        // resumePlayback can restart the slideshow.
        if (savedInstanceState != null) {
            loadData = !savedInstanceState.getBoolean("orientation", false);
            isPlaying = savedInstanceState.getBoolean("isPlaying", false);
            Logger.debug("debug", "loadData!!!");
        }

        loadDays(loadData);
        resumePlayback();
    }

    /**
     * Stops the slideshow whenever the activity leaves the screen, so the timer does not keep
     * turning pages in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every save, so onCreate can tell a recreated activity from a fresh launch.
        outState.putBoolean("orientation", true);
        outState.putBoolean("isPlaying", isPlaying);
    }

    /**
     * Codes of 500000 and above are share results: the page index is the code minus 500000, and
     * that track's share count goes up by one. Lower codes are comment results: a code of 100002
     * maps to track 2. The extras then replace its comment count, like count and liked state, and
     * the current values are kept as defaults when an extra is absent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode >= shareRequestBase && daysAdapter != null) {
                NetTrack track = daysAdapter.getTrack(requestCode - shareRequestBase);
                if (track != null) {
                    ++track.shared;
                    updateTrackInfo(track);
                    changedTracks.put(track.id, track);
                }
            } else if (daysAdapter != null && requestCode - commentRequestBase < daysAdapter.getCount()) {
                NetTrack track = daysAdapter.getTrack(requestCode - commentRequestBase);
                if (track != null) {
                    track.comments = data.getIntExtra("commentsCount", track.comments);
                    track.recommendations = data.getIntExtra("likeCount", track.recommendations);
                    track.recommended = data.getBooleanExtra("liked", track.recommended);
                    // Keeps the like layout's liked-state tag in step, so the next like tap
                    // chooses the right request after a like changed on the comment screen.
                    likeLayout.setTag(daysAdapter.tagThirdId, track.recommended);

                    updateTrackInfo(track);
                    changedTracks.put(track.id, track);
                }
            }
        }
    }

    /**
     * Returns the id of the track last shown, read from the like layout's tag, together with every
     * edited track. This lets the caller scroll to that track and refresh the changed tracks.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();

        if (daysAdapter != null) {
            Long trackId = (Long) likeLayout.getTag(daysAdapter.tagFirstId);
            if (trackId != null) {
                data.putExtra("trackId", trackId);
            }
        }
        data.putExtra("changeTracks", changedTracks);
        setResult(RESULT_OK, data);

        super.onBackPressed();
    }

    /**
     * The ids default to -1 when absent; if no loaded track matches trackId, loadTracks starts at
     * index 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        isSinger = intent.getBooleanExtra("isSinger", false);
        isOffline = intent.getBooleanExtra("isOffline", false);
        tripName = intent.getStringExtra("tripName");
        tripId = intent.getLongExtra("tripId", -1);
        trackId = intent.getLongExtra("trackId", -1);
        privacy = intent.getBooleanExtra("privacy", true);
    }

    public boolean getPrivacy() {
        return privacy;
    }


    /**
     * stopPlayback cancels only the task and keeps the Timer for reuse, so the Timer's thread is
     * ended here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }
    private void initViews() {
        pager = (ViewPager) findViewById(R.id.vp_image_pager);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pagesMargin));
        backButton = (ImageButton) findViewById(R.id.btnBack);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        // The browse-trip button and the play button are mutually exclusive; the caller's
        // "is_can_go_trip" flag picks which one is visible.
        if (getIntent().getBooleanExtra("is_can_go_trip", false)) {
            findViewById(R.id.btnBrowseTrip).setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.btnBrowseTrip).setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
        titleView = (TextView) findViewById(R.id.tvTitle);
        textView = (TextView) findViewById(R.id.tvText);
        likeView = (TextView) findViewById(R.id.tvLike);
        commentView = (TextView) findViewById(R.id.tvComment);
        shareView = (TextView) findViewById(R.id.tvShare);
        timeView = (TextView) findViewById(R.id.tvTime);
        locationView = (TextView) findViewById(R.id.tvLocation);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        modelView = (TextView) findViewById(R.id.tvModel);
        likeLayout = (LinearLayout) findViewById(R.id.llLike);
        commentLayout = (LinearLayout) findViewById(R.id.llComment);
        shareLayout = (LinearLayout) findViewById(R.id.llShare);
        tabBar = (RelativeLayout) findViewById(R.id.rlTabBar);
        toolBar = (LinearLayout) findViewById(R.id.llToolBar);
        contentLayout = (LinearLayout) findViewById(R.id.llContent);
        likeIcon = getResources().getDrawable(R.drawable.btn_browse_mode_like);
        likedIcon = getResources().getDrawable(R.drawable.btn_browse_mode_liked);
        trackManager = new NetTrackManager(this);

        // The screen size sets the widths of the three action layouts and is also the decode size
        // limit for every photo in getView.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setScrollbarFadingEnabled(false);

        // Like, comment and share each take a third of the screen width.
        commentLayout.getLayoutParams().width = screenWidth / 3;
        likeLayout.getLayoutParams().width = screenWidth / 3;

        shareLayout.getLayoutParams().width = screenWidth / 3;
        Logger.debug("debug", "height = " + screenHeight + "; width = " + screenWidth);

        userCenter = UserCenter.getInstance(this);
        activity = this;
        // ShareTrack handles the share layout itself; setListeners only adds the playback stop and
        // analytics, and onPageSelected gives it the current track and result code.
        shareTrack = new ShareTrack(tripName, tripId, shareLayout, userCenter, this);

        changedTracks = new HashMap<Long, NetTrack>();

        if(isOffline){
        }

        // The popup has one entry, at index zeroIndex, which the item click handler treats as
        // saving the current photo.
        String[] str = new String[] {
                getString(R.string.dialog_btn_save_camera),
        };
        popDialog = new PopDialog(activity, str);

        hideTopAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.top_translate_out);
        showTopAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.top_translate_in);
    }

    /**
     * Flattening the days runs off the main thread; the adapter is built there but attached to the
     * pager only in onPostExecute on the main thread. For index 0 the pager is already on that
     * page, so onPageSelected is called directly to fill the info views. Any other index is
     * reached through setCurrentItem, which reports the selection.
     */
    private void loadDays(boolean loadData) {
        if (!isSinger) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    daysAdapter = new NetDaysAdapter(BrowseModeActivity.this);
                    List<NetDay> days = null;
                    if(wayPoints != null){
                        days = wayPoints.days;
                    }
                    currentPosition = daysAdapter.loadTracks(days, trackId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    pager.setAdapter(daysAdapter);
                    if (currentPosition == 0) {
                        pageChangeListener.onPageSelected(zeroCode);
                    } else {
                        pager.setCurrentItem(currentPosition);
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    /**
     * Used after recreation: when the saved state said the slideshow was playing, it reschedules
     * the task with a 3-second delay and period. A TimerTask can be scheduled only once, and
     * stopPlayback discards the task, so a new one is made when none is held.
     */
    private void resumePlayback() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.btn_browse_mode_pause);
            if (playTimerTask == null) {
                playTimerTask = new PlayTimerTask();
            }

            if (playTimer == null) {
                playTimer = new Timer();
            }

            playTimer.schedule(playTimerTask, 3000, 3000);
        }
    }

    /**
     * Counts of zero or less show blank text, so only the icon appears; the like icon shows the
     * liked or plain state.
     */
    private void updateTrackInfo(NetTrack track) {
        if (track.recommendations > 0) {
            likeView.setText("" + track.recommendations);
        } else {
            likeView.setText("");
        }

        if (track.comments > 0) {
            commentView.setText("" + track.comments);
        } else {
            commentView.setText("");
        }

        if (track.recommended) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(likedIcon, null, null, null);
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);
        }

        if (track.shared > 0) {
            shareView.setText("" + track.shared);
        } else {
            shareView.setText("");
        }
    }

    private void setListeners() {
        pager.setOnPageChangeListener(pageChangeListener);

        likeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap while a request is pending is ignored. A tap also stops the slideshow, and
                // a user who is not logged in (id -1) is sent to login without any request.
                // tagFourthId is set only once onPageSelected has run, so nothing is sent before a
                // page is shown. The stored liked state chooses whether the recommendation is
                // deleted or added. The page index is the request code, so the listener can find
                // the track again.
                if (!likeInProgress) {
                    if (v != null) {
                        if (isPlaying) {
                            stopPlayback();
                        }

                        if (userCenter.getLocalUserId() == -1) {
                            goToLogin();
                            return;
                        }

                        if (daysAdapter != null && v.getTag(daysAdapter.tagFourthId) != null) {
                            likeInProgress = true;
                            Long trackId = (Long) v.getTag(daysAdapter.tagFirstId);
                            boolean isRecommended = (Boolean) v.getTag(daysAdapter.tagThirdId);
                            int requestCode = (int) v.getTag(daysAdapter.tagFourthId);
                            if (isRecommended) {
                                trackManager.deleteRecommendation(trackId,
                                        requestCode, unlikeListener);
                                // Each like and unlike also records an analytics event, with the
                                // event label chosen by the direction.
                                TCAgent.onEvent(BrowseModeActivity.this,
                                        getString(R.string.talking_data_about_track),
                                        getString(R.string.talking_data_about_track_cancel_like));
                            } else {
                                trackManager.addRecommendation(trackId,
                                        requestCode, likeListener);
                                TCAgent.onEvent(BrowseModeActivity.this,
                                        getString(R.string.talking_data_about_track),
                                        getString(R.string.talking_data_about_track_like));
                            }
                        }
                    }
                }
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    stopPlayback();
                }

                // The tag is the page index that onPageSelected sets, so it is null until a page
                // has been shown.
                if (v.getTag() == null) {
                    return;
                }
                int requestCode = (int) v.getTag();
                NetTrack currentTrack = daysAdapter.getTrack(requestCode);
                if (currentTrack != null) {
                    Intent intent = new Intent();
                    intent.setClass(activity, CommentsActivity.class);
                    intent.putExtra("tripId", tripId);
                    intent.putExtra("trackId", currentTrack.id);
                    intent.putExtra("tripName", tripName);
                    intent.putExtra("note", currentTrack.text);
                    intent.putExtra("photo", currentTrack.photo);
                    intent.putExtra("net_poi", currentTrack.netpoi);
                    intent.putExtra("cities", Utility.joinAddress(getApplicationContext(), currentTrack.country, currentTrack.province, currentTrack.city));
                    intent.putExtra("country", currentTrack.country);
                    // Drops the first five characters of the local time, replaces dashes with dots
                    // and cuts at the last colon; a value shaped like yyyy-MM-dd HH:mm:ss becomes
                    // MM.dd HH:mm.
                    String time = currentTrack.localTime.substring(5).replaceAll("-", ".");
                    int index = time.lastIndexOf(":");
                    intent.putExtra("time", time.substring(0, index));
                    intent.putExtra("earthLat", currentTrack.latitude);
                    intent.putExtra("earthLng", currentTrack.longitude);
                    intent.putExtra("marsLat", currentTrack.marsLatitude);
                    intent.putExtra("marsLng", currentTrack.marsLongitude);
                    intent.putExtra("click_type", 101);
                    intent.putExtra("privacy" , privacy);
                    // The request code is 100000 plus the page index, so onActivityResult can
                    // apply the returned counts to this track.
                    startActivityForResult(intent, commentRequestBase + requestCode);
                }
            }
        });

        // Toggles the slideshow: a tap while playing stops it, and otherwise it schedules page
        // turns every 3 seconds, hides the controls and records an analytics event.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    stopPlayback();
                } else {
                    isPlaying = true;
                    playButton.setImageResource(R.drawable.btn_browse_mode_pause);
                    if (playTimerTask == null) {
                        playTimerTask = new PlayTimerTask();
                    }

                    if (playTimer == null) {
                        playTimer = new Timer();
                    }

                    playTimer.schedule(playTimerTask, 3000, 3000);
                    hideControls();
                    TCAgent.onEvent(BrowseModeActivity.this,
                            getString(R.string.talking_data_photo_browse_mode),
                            getString(R.string.talking_data_photo_browse_mode_play));
                }
            }
        });

        // The share flow itself is handled inside ShareTrack; this only stops a running slideshow
        // and records the event.
        shareTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    stopPlayback();
                }

                TCAgent.onEvent(BrowseModeActivity.this,
                        getString(R.string.talking_data_about_track),
                        getString(R.string.talking_data_about_track_share));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Saves the photo of currentPosition, the page onPageSelected last reported, rather than
        // reading the pager.
        popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == zeroIndex) {
                    savePhoto(daysAdapter.getTrack(currentPosition).photo);
                }

                popDialog.dismiss();
            }
        });
        // Opens the whole-trip view, passing the id of the track on the current pager item when
        // the adapter has one there.
        findViewById(R.id.btnBrowseTrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, BrowseTripActivity.class);
                intent.putExtra("tripId", tripId);
                long trackId = -1;
                if (pager != null && daysAdapter != null) {
                    int currentItem = pager.getCurrentItem();
                    NetTrack track = daysAdapter.getTrack(currentItem);
                    if (track != null) {
                        trackId = track.id;
                        intent.putExtra("trackId", trackId);
                    }
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Drives the info overlay and the end-of-list gesture; onPageSelected is also called directly
     * from loadDays for the first page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // becomes true once the pager has come to rest on the last page
        boolean idleAtEnd = false;

        // Acts only while the last page is selected. A settle clears idleAtEnd and an idle sets
        // it, so an idle that finds it already set means the user dragged past the end without the
        // pager settling on a new page. The first such drag shows the end toast, and the next one
        // calls onBackPressed.
        public void onPageScrollStateChanged(int state) {
            if (currentPosition + 1 == daysAdapter.getCount()) {
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    idleAtEnd = false;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (idleAtEnd) {
                        if (endToastShown) {
                            onBackPressed();
                        } else {
                            Utility.showToast((Context) activity, R.string.toast_browse_end);
                            endToastShown = true;
                        }
                    }

                    idleAtEnd = true;
                }
            }
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // Fills every info view from the selected track, then stamps the page index and track id
        // on the like and comment layouts. The click handlers, the like responses and
        // onBackPressed all read those tags.
        public void onPageSelected(int index) {
            final NetTrack currentTrack = daysAdapter.getTrack(index);
            if (currentTrack != null) {
                if (currentTrack.text == null || currentTrack.text.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(currentTrack.text);
                    if (infoVisible) {
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                if (currentTrack.netpoi != null) {
                    locationView.setVisibility(View.VISIBLE);
                    locationIcon.setVisibility(View.VISIBLE);
                    // The icon changes only for categories that have a known icon; other
                    // categories keep whatever icon was set before.
                    if (Category.getPhotoCategoryIcons().containsKey(currentTrack.netpoi.category)) {
                        int icon = Category.getPhotoCategoryIcons().get(currentTrack.netpoi.category);
                        locationIcon.setImageResource(icon);
                    }
                    locationView.setText(currentTrack.netpoi.name);
                } else {
                    String location = Utility.joinAddress(getApplicationContext(), currentTrack.country, currentTrack.province, currentTrack.city);
                    // An address that joinAddress returns ending in "null" counts as missing, and
                    // the location row is hidden.
                    if (location == null || location.isEmpty() || location.endsWith("null")) {
                        locationView.setVisibility(View.GONE);
                        locationIcon.setVisibility(View.GONE);
                    } else {
                        locationView.setVisibility(View.VISIBLE);
                        locationIcon.setVisibility(View.VISIBLE);
                        locationIcon.setImageResource(R.drawable.browse_mode_location);
                        locationView.setText(location);
                    }
                }
                // The camera model label takes the caption's place while the info is hidden, so it
                // is shown here only when infoVisible is false.
                if (currentTrack.model == null || currentTrack.model.isEmpty() || currentTrack.model.equals("null")) {
                    modelView.setText("");
                    modelView.setVisibility(View.GONE);
                } else {
                    modelView.setText(currentTrack.model);
                    if (!infoVisible) {
                        modelView.setVisibility(View.VISIBLE);
                    }
                }

                // Unlike the comment screen's time, this keeps the whole local time: dashes become
                // dots and everything from the last colon on is cut.
                String time = currentTrack.localTime.replaceAll("-", ".");
                timeView.setText(time.substring(0, time.lastIndexOf(":")));
                updateTrackInfo(currentTrack);

                // The title has a 1-based position: index 2 of 10 pages gives position 3 of 10,
                // along with the track's day.
                String txt = getString(R.string.browse_mode_title, currentTrack.day, (index + oneIndex), daysAdapter.getCount());
                titleView.setText(txt);
                likeLayout.setTag(daysAdapter.tagFirstId, currentTrack.id);
                likeLayout.setTag(daysAdapter.tagThirdId, currentTrack.recommended);
                likeLayout.setTag(daysAdapter.tagFourthId, index);
                commentLayout.setTag(index);

                shareTrack.setNetTrack(currentTrack);
                // Share results return as 500000 plus this page index and are matched in
                // onActivityResult.
                shareTrack.setShareResultCode((shareRequestBase + index));

                // The old index is compared with the new one before currentPosition is
                // overwritten, so onPageMoved can detect a backward move.
                onPageMoved(currentPosition, index);
                currentPosition = index;
            }
        }
    };

    /**
     * Only a move to a lower index counts: it stops the slideshow and resets the end toast.
     * Forward moves from the timer leave playback running.
     */
    private void onPageMoved(int currentIndex, int nextIndex) {
        if (currentIndex > nextIndex) {
            if (isPlaying) {
                stopPlayback();
            }

            endToastShown = false;
        }
    }

    private void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Slides the top bar out and fades the caption and time over 400 ms, hiding them when the fade
     * ends and showing the model label if it has text. The content layout is shifted down by the
     * tool bar's height, and fill-after keeps it there after the animation ends.
     */
    private void hideControls() {
        tabBar.startAnimation(hideTopAnimation);
        tabBar.setVisibility(View.GONE);
        // One AlphaAnimation instance drives both the caption and the time, and its end listener
        // does the final hiding for both.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {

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
                if (!modelView.getText().toString().isEmpty()) {
                    modelView.setVisibility(View.VISIBLE);
                }
            }
        });
        textView.startAnimation(animation);
        timeView.startAnimation(animation);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, toolBar.getHeight());
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);
        contentLayout.startAnimation(translateAnimation);
        infoVisible = false;
    }

    /**
     * The tap version of hideControls: it reads the tapped photo view's page tag from getView and
     * fades the caption only when that track has text, hiding it at once otherwise.
     */
    private void hideInfoAnimated(View v) {
        tabBar.startAnimation(hideTopAnimation);
        tabBar.setVisibility(View.GONE);
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {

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
                if (!modelView.getText().toString().isEmpty()) {
                    modelView.setVisibility(View.VISIBLE);
                }
            }
        });
        int position = (int) v.getTag();
        NetTrack track = daysAdapter.getTrack(position);
        if (track.text != null && !track.text.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.startAnimation(animation);
        } else {
            textView.setVisibility(View.GONE);
        }

        timeView.startAnimation(animation);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, toolBar.getHeight());
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);
        contentLayout.startAnimation(translateAnimation);
        infoVisible = false;
    }

    /**
     * Makes the bars, caption and time visible at once; with animation they also slide and fade
     * back in over 400 ms. The model label is hidden because the caption returns.
     */
    private void showControls(boolean animated) {
        tabBar.setVisibility(View.VISIBLE);
        toolBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.VISIBLE);
        if (animated) {
            tabBar.startAnimation(showTopAnimation);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(400);

            textView.startAnimation(animation);
            timeView.startAnimation(animation);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, toolBar.getHeight(), 0);
            translateAnimation.setDuration(400);
            contentLayout.startAnimation(translateAnimation);
        }
        modelView.setVisibility(View.GONE);
        infoVisible = true;
    }

    /**
     * Resets the caption from the tapped page's track before showing it, and hides it when the
     * track has no text. The rest follows showControls.
     */
    private void showInfo(boolean animated, View v) {
        int position = (int) v.getTag();
        NetTrack track = daysAdapter.getTrack(position);
        if (track.text != null && !track.text.isEmpty()) {
            textView.setText(track.text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        tabBar.setVisibility(View.VISIBLE);
        toolBar.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.VISIBLE);
        if (animated) {
            tabBar.startAnimation(showTopAnimation);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(400);
            if (track.text != null && !track.text.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.startAnimation(animation);
            } else {
                textView.setVisibility(View.GONE);
            }
            timeView.startAnimation(animation);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, toolBar.getHeight(), 0);
            translateAnimation.setDuration(400);
            contentLayout.startAnimation(translateAnimation);
        }
        modelView.setVisibility(View.GONE);
        infoVisible = true;
    }

    /**
     * Cancels only the scheduled task and keeps the Timer, then shows the controls without
     * animation and resets the play icon and flags.
     */
    private void stopPlayback() {
        if (playTimerTask != null) {
            playTimerTask.cancel();
            playTimerTask = null;
        }

        showControls(false);
        playButton.setImageResource(R.drawable.btn_browse_mode_play);
        isPlaying = false;
        resumeRequested = false;
    }

    /**
     * Holds the flattened list of tracks that have a photo, across all days. Its public tag ids
     * are the keys under which the activity stores the track id, liked state and page index on the
     * like layout.
     */
    private class NetDaysAdapter extends BasePagerAdapter {

        private List<NetTrack> tracks;
        public final int tagFirstId = R.id.tag_first;
        public final int tagThirdId = R.id.tag_third;
        public final int tagFourthId = R.id.tag_fourth;

        public NetDaysAdapter(Context context) {
            super(context);
        }

        /**
         * Returns the position of trackId in the flattened list. A matching track without a photo
         * is not added, so the index becomes the last photo before it, or 0 if none. For example,
         * with day tracks A (photo) and B (no photo, the target), the list is [A] and the index is
         * 0. Each kept track gets its day value for the title. Null days leave tracks null and
         * return 0.
         */
        public int loadTracks(List<NetDay> days, long trackId) {
            int currentIndex = 0;

            if (days != null) {
                int count = days.size();
                tracks = new ArrayList<NetTrack>();
                for (int i = 0; i < count; i++) {
                    NetDay day = days.get(i);
                    int tracksCount = day.tracks.size();
                    for (int j = 0; j < tracksCount; j++) {
                        NetTrack track = day.tracks.get(j);
                        if (track.photo != null && !track.photo.isEmpty()) {
                            track.day = day.day;
                            tracks.add(track);
                        }
                        if (track.id == trackId) {
                            currentIndex = Math.max(tracks.size() - 1, 0);
                        }
                    }
                }

                // The base adapter's own list is refilled, while getCount and getTrack read the
                // local tracks list.
                clear();
                addAll(tracks);
                notifyDataSetChanged();
            }

            return currentIndex;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (tracks != null) {
                count = tracks.size();
            }

            return count;
        }

        /**
         * Returns null before loading and for any index outside the list, which lets the callers
         * handle stale tags and empty lists.
         */
        public NetTrack getTrack(int index) {
            NetTrack track = null;

            if (tracks != null && index >= 0 && index < tracks.size()) {
                track = tracks.get(index);
            }

            return track;
        }

        /**
         * Reuses pages through a ViewHolder stored as the root view's tag. The photo view is
         * tagged with its position, which the tap handlers use to find the track.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = BrowseModeActivity.this.getLayoutInflater().inflate(R.layout.browse_mode_image, null);
                holder = new ViewHolder();
                holder.photoView = (PhotoDraweeView) convertView.findViewById(R.id.ivDestination);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pbDownloadImg);
                holder.playIcon = (ImageView)convertView.findViewById(R.id.iv_video_play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.photoView.setTag(Integer.valueOf(position));
            holder.photoView.setOnViewTapListener(BrowseModeActivity.this);
            holder.photoView.setOnLongClickListener(BrowseModeActivity.this);

            final NetTrack track = getTrack(position);
            if (track != null) {
                Uri uri = null;
                Log.i("test", "issssoffline = " + isOffline);
                // Offline photos are read only from the trip's offline folder, under a name built
                // from the md5 of the photo URL. If that file is absent, uri stays null and
                // nothing is loaded.
                if(isOffline){
                    File file = new File(PathUtility.getOffTripDir(tripId+""), Utility.md5(track.photo));
                    if(file.exists()){
                        uri = ImageManager.getFileUri(file.getAbsolutePath());
                        Log.i("test", "file.getAbsolutePath()");
                    }
                }else{
                    String uriPath;
                    // A video's local cover takes priority over the photo when present.
                    if (track.videoInfo != null && !TextUtils.isEmpty(track.videoInfo.localCover)) {
                        uriPath = track.videoInfo.localCover;
                    } else {
                        uriPath = track.photo;
                    }

                    // http and https URLs are fetched from the network, other non-content strings are
                    // treated as local paths, and anything else is parsed as given, such as
                    // content URIs.
                    if (!TextUtils.isEmpty(uriPath) && (uriPath.startsWith("http://") || uriPath.startsWith("https://"))) {
                        uri = ImageManager.getRemoteUri(uriPath);
                    } else if (!TextUtils.isEmpty(uriPath) && !uriPath.startsWith("content")) {
                        uri = ImageManager.getFileUri(uriPath);
                    } else {
                        uri = Uri.parse(uriPath);
                    }
                }


                // Opens this track's video when the play icon is tapped; the icon is shown only
                // once the image has finished loading, as decided below.
                holder.playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoActivity.launch(BrowseModeActivity.this, track.videoInfo);
                    }
                });

                if(uri != null) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    final ViewHolder finalHolder = holder;
                    // Decoding is limited to the screen size to bound memory, and auto-rotation
                    // turns the image upright by its EXIF orientation.
                    ImageRequest imageRequest = LocalImageRequestBuilder.fromUri(uri).setResizeOptions(new ResizeOptions(screenWidth, screenHeight)).setAutoRotateEnabled(true).build();
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                    builder.setImageRequest(imageRequest);
                    // Passing the old controller lets Fresco reuse it when a recycled page gets a
                    // new image.
                    builder.setOldController(holder.photoView.getController());
                    builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                            super.onFinalImageSet(id, imageInfo, anim);
                            if (imageInfo != null) {
                                // Hands the decoded width and height to the zoom view once the
                                // final image is set.
                                finalHolder.photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                            }
                        }
                    });

                    holder.photoView.getHierarchy().setProgressBarImage(new DrawweeProgressDrawable() {
                        @Override
                        protected boolean onLevelChange(int level) {
                            // Drawable levels run from 0 to 10000, so 10000 means loading is
                            // complete. The spinner is then hidden, and the play icon is shown
                            // only online and only when the track's video has a local path or a
                            // URL.
                            if (level == 10000) {
                                finalHolder.progressBar.setVisibility(View.GONE);
                                if (isOffline) {
                                    finalHolder.playIcon.setVisibility(View.GONE);
                                }else {
                                    if (track.videoInfo != null && !TextUtils.isEmpty(track.videoInfo.videoPath)) {
                                        finalHolder.playIcon.setVisibility(View.VISIBLE);
                                    } else if (track.videoInfo != null && !TextUtils.isEmpty(track.videoInfo.url)) {
                                        finalHolder.playIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        finalHolder.playIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                            return super.onLevelChange(level);
                        }
                    });
                    holder.photoView.setController(builder.build());
                }
            }

            return convertView;
        }

        private class ViewHolder {
            public PhotoDraweeView photoView;
            public ProgressBar progressBar;
            public ImageView playIcon;
        }
    }

    /**
     * Any long press on a photo opens the save popup. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if(!popDialog.isShowing()){
            popDialog.show();
        }
        return false;
    }

    /**
     * A single tap on the photo toggles the info overlay according to infoVisible.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        if (infoVisible) {
            hideInfoAnimated(view);
        } else {
            showInfo(true, view);
        }
    }

    /**
     * 保存图片
     * @param url 保存图片的地址
     */
    public void savePhoto(final String url){
        // Fetches the bitmap and scales it, then writes it from the main thread as a quality-100
        // JPEG into the DCIM folder, named by the md5 of the URL. The file is then handed to the
        // media scanner, and a toast shows its path. A failed fetch or write shows no message.
        final String photoUrl = url;
        FrescoManager.loadUrl(photoUrl).fetchBitmap(this, new ImageResponseListener(){
            @Override
            public void onSuccess(final Bitmap bitmap) {
                final Bitmap canvasBitmap = OblaRelShare.scaleBitmap(bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(PathUtility.getDcimDir().getPath() + File.separator + Utility.md5(photoUrl) + ".jpg");
                        // The same URL always maps to the same file name, so saving a photo again
                        // deletes and rewrites the earlier copy.
                        if (file.exists()) {
                            file.delete();
                            Logger.e("file is exists");
                        }
                        try {
                            if (file.createNewFile()) {
                                FileOutputStream out = new FileOutputStream(file);
                                if (canvasBitmap != null && !canvasBitmap.isRecycled())
                                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG,
                                            100, out);
                                out.flush();
                                out.close();
                            }

                            String path = file.getAbsolutePath();
                            if (!TextUtils.isEmpty(path)) {
                                scanMediaFile(path);
                                Utility.showToastWithDuration(activity, getString(R.string.tv_save_photo_path, path), Toast.LENGTH_LONG);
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
     * Asks the media scanner to index the new file, so gallery apps list it without a rescan of
     * the whole storage.
     */
    private void scanMediaFile(String path){
        //scan the saved photo
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);

    }
}
