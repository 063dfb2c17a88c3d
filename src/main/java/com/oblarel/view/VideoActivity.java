/*
 * Full-screen video player screen that plays a VideoInfo through an Android MediaPlayer into a
 * TextureView, using either a local path or a URL from VideoUtils. A status field moves through
 * INIT, PREPARING, PREPARED, PLAYING, PAUSED and ERROR as prepareVideo, onPrepared, startPlayback,
 * pausePlayback and showError run, and togglePlayback picks the next step from that status and the
 * network flags. One Handler drives a 500 ms progress tick, the show and hide animations of the
 * control bars, and a two-minute timeout on the keep-screen-on flag. Horizontal drags seek, and
 * vertical drags change window brightness on the left half and music volume on the right half.
 * ConnectObservable pushes network changes into the connected and noNetwork flags, and the surface
 * and prepared listener are attached only when the texture becomes available.
 */
package com.oblarel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.observer.Observer;
import com.oblarel.observer.observable.ConnectObservable;
import com.oblarel.sharepreferences.GuideVideoPreference;
import com.oblarel.sharepreferences.VideoPreference;
import com.oblarel.utility.ConnectUtils;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.video.Status;
import com.oblarel.video.VideoUtils;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.VideoMenuPop;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Registers itself as the player's error, info, size, prepared and buffering listener, as the
 * texture listener and as a ConnectObservable observer, so every playback and network event
 * arrives in this one class.
 */
public class VideoActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener, Observer {

    /**
     * Touch target for every gesture; its listener handles press and release itself and passes all
     * events on to the GestureDetector.
     */
    private View parentView;
    private TextureView textureView;

    private ProgressBar loadingBar;
    private ImageView errorImage;

    /**
     * Created by initMediaPlayer, rebuilt in onResume after the surface is lost, and set to null
     * in onDestroy so the progress tick stops.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds, matching the seek bar's scale; it seeds the seekTo in
     * onPrepared and is the target of seek-bar and drag seeks.
     */
    private int currentPosition;

    private ImageButton backButton;
    private LinearLayout controlsLayout;
    private LinearLayout titleBar;
    private ImageView playButton;
    private SeekBar seekBar;
    private ImageView soundButton;
    private TextView durationText;
    private TextView playedText;
    /**
     * Both popups are built on the first vertical drag of their kind and dismissed on the next
     * finger release.
     */
    private VideoMenuPop volumePop;
    private VideoMenuPop brightnessPop;
    private LinearLayout guideLayout;
    private TextView guideKnowText;

    private RelativeLayout videoContainer;

    private AudioManager audioManager;
    private GuideVideoPreference guidePreference;
    /**
     * Music-stream volume at the start of the current touch; the volume drag in onScroll is
     * measured relative to it.
     */
    private int savedVolume;

    private MyVolumeReceiver volumeReceiver;
    /**
     * True when the music stream is at zero; the click handler, the volume receiver and the volume
     * drag all keep it in step with the sound button icon.
     */
    private boolean muted;
    /**
     * Written only by handler cases 2 and 3 and read by a single tap to choose between hiding and
     * showing.
     */
    private boolean controlsVisible = true;

    private VideoInfo videoInfo;

    /**
     * Set when the texture is destroyed and cleared when it comes back; onResume rebuilds the
     * player while it is true.
     */
    private boolean surfaceDestroyed;
    /**
     * Set in onPause so onResume can tell a return from the background from the first resume after
     * onCreate.
     */
    private boolean pausedInBackground;
    /**
     * Set on back press so onPause does not run pausePlayback while the activity is finishing.
     */
    private boolean exiting;
    /**
     * Only a pause made by a double tap may be undone by a double tap; pausePlayback clears it and
     * onDoubleTap sets it again afterwards.
     */
    private boolean pausedByDoubleTap;
    /**
     * Recorded in onPause and used by onResume to resume only what was playing.
     */
    private boolean playingBeforePause;

    /**
     * True while a horizontal drag has moved currentPosition; the release then seeks there and
     * restarts playback.
     */
    private boolean seeking;

    /**
     * State of the player as this class tracks it; togglePlayback and onScroll decide their action
     * from it.
     */
    private Status status = Status.INIT;

    /**
     * Starts true only on Wi-Fi and afterwards follows onChanged; false routes togglePlayback to
     * the mobile-data or no-network dialogs.
     */
    private boolean connected;
    /**
     * True when there is no network at all, so togglePlayback shows only the no-network dialog.
     */
    private boolean noNetwork;

    // 0: progress tick, 1: allow screen off, 2: hide controls, 3: show controls
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Progress tick: reads the position, refreshes the bar and reschedules itself
                // every 500 ms while a player exists; pause, seek start and destroy remove it.
                case 0:
                    if (mediaPlayer != null) {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        updateProgress();
                        handler.sendEmptyMessageDelayed(0, 500);
                    }
                    break;
                // Fires two minutes after keepScreenOnWithTimeout, letting the screen turn off
                // while nothing is playing.
                case 1:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                // Hides both bars with their exit animations; clearing an animation first stops a
                // running one from fighting the new one.
                case 2:
                    controlsLayout.setVisibility(View.GONE);
                    controlsLayout.clearAnimation();
                    controlsLayout.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, R.anim.video_controller_out));

                    titleBar.setVisibility(View.GONE);
                    titleBar.clearAnimation();
                    titleBar.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, R.anim.video_title_out));
                    controlsVisible = false;
                    break;
                // Shows both bars; msg.obj carries the Boolean given to showControls, and true
                // queues a hide three seconds later.
                case 3:
                    controlsLayout.setVisibility(View.VISIBLE);
                    controlsLayout.clearAnimation();
                    controlsLayout.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, R.anim.video_controller_in));

                    titleBar.setVisibility(View.VISIBLE);
                    titleBar.clearAnimation();
                    titleBar.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, R.anim.video_title_in));
                    controlsVisible = true;

                    boolean hide = (Boolean) msg.obj;
                    if (hide) {
                        handler.sendEmptyMessageDelayed(2, 3000);
                    }
                    break;
            }
        }
    };

    /**
     * Starts playback from the beginning.
     */
    public static void launch(Context context, VideoInfo videoInfo) {
        launchAt(context, videoInfo, 0);
    }

    /**
     * The position is in milliseconds; loadExtras reads it into currentPosition, and onPrepared
     * seeks there before starting.
     */
    public static void launchAt(Context context, VideoInfo videoInfo, int position) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("tag_video_info", videoInfo);
        intent.putExtra("tag_current_position", position);
        context.startActivity(intent);
    }

    /**
     * Order matters: the extras come before the views because initViews reads the duration and
     * size from videoInfo, and the player must exist before updateViewState can call prepareVideo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        guidePreference = GuideVideoPreference.getInstance();

        loadExtras();
        initViews();
        initMediaPlayer();
        registerVolumeReceiver();

        // Only Wi-Fi counts as connected here, so mobile data leaves playback waiting for a tap
        // that goes through the mobile-data alert.
        setConnected(ConnectUtils.isWifiConnected());
        noNetwork = !ConnectUtils.isNetworkConnected();

        updateViewState();
        ConnectObservable.getInstance().registerObserver(this);
    }

    /**
     * Reads the two extras written by launchAt under the same keys.
     */
    private void loadExtras() {
        videoInfo = (VideoInfo) getIntent().getExtras().get("tag_video_info");
        currentPosition = getIntent().getExtras().getInt("tag_current_position");
    }

    private void initViews() {
        titleBar = (LinearLayout) findViewById(R.id.ll_titlebar);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        guideKnowText = (TextView) findViewById(R.id.tv_video_guide_know);
        guideLayout = (LinearLayout) findViewById(R.id.layout_video_guide);

        // The detector is final so the touch listener below can reach it; its listener is the
        // inner GestureListener.
        final GestureDetector detector = new GestureDetector(this, new GestureListener());
        parentView = findViewById(R.id.rl_video_parent);
        parentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The detector reports no end of a drag, so the release is handled here: a pending
                // horizontal seek is applied and playback restarted, popups close, and savedVolume
                // is refreshed so the next drag starts from the new volume.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (seeking) {
                        mediaPlayer.seekTo(currentPosition);
                        startPlayback();
                    }
                    if (brightnessPop != null) {
                        brightnessPop.dismiss();
                    }
                    if (volumePop != null) {
                        volumePop.dismiss();
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Captures the volume at the start of a touch as the base for a volume drag.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                // Handled events still go to the detector; because onDown returns true, the whole
                // touch sequence keeps arriving here.
                return detector.onTouchEvent(event);
            }
        });

        textureView = (TextureView) findViewById(R.id.sv_video_view);
        textureView.setSurfaceTextureListener(this);
        loadingBar = (ProgressBar) findViewById(R.id.pb_vidoe_loading);
        errorImage = (ImageView) findViewById(R.id.iv_video_error);

        videoContainer = (RelativeLayout) findViewById(R.id.rl_video_container);

        controlsLayout = (LinearLayout) findViewById(R.id.ll_video_controller);
        playButton = (ImageView) findViewById(R.id.iv_video_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                togglePlayback();
            }
        });

        seekBar = (SeekBar) findViewById(R.id.sb_video_progress);
        // Duration is in seconds and the bar counts milliseconds, so a 90 s video gives a maximum
        // of 90000, matching currentPosition.
        seekBar.setMax(videoInfo.duration * 1000);
        seekBar.setOnSeekBarChangeListener(new ProgressChangeListener());

        soundButton = (ImageView) findViewById(R.id.iv_video_sound);
        durationText = (TextView) findViewById(R.id.tv_video_duration);
        playedText = (TextView) findViewById(R.id.tv_play_duration);

        // Initial icon follows the stream volume: video_voice while the stream is at zero and
        // video_no_voice otherwise, the same rule the volume receiver and the volume drag apply.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            muted = true;
            soundButton.setImageResource(R.drawable.video_voice);
        } else {
            muted = false;
            soundButton.setImageResource(R.drawable.video_no_voice);
        }

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Unmuting restores 80% of the stream maximum, truncated by the int cast; with a
                // maximum of 15 that is 12. Flag 0 shows no system volume UI.
                if (muted) {
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.8), 0);
                    soundButton.setImageResource(R.drawable.video_no_voice);
                    muted = false;
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    soundButton.setImageResource(R.drawable.video_voice);
                    muted = true;
                }
            }
        });

        guideKnowText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                guideLayout.setVisibility(View.GONE);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });

        // Sizes the video area before the first frame and shows the start position passed in
        // through launchAt.
        updateVideoLayout();
        updateProgress();
    }

    /**
     * The bar and the played text come from currentPosition in milliseconds, while the total comes
     * from the duration in seconds.
     */
    private void updateProgress() {
        seekBar.setProgress(currentPosition);
        durationText.setText(formatSeconds(videoInfo.duration));
        playedText.setText(formatMillis(currentPosition));
    }

    /**
     * Truncates to whole seconds, so 61999 ms shows as 01:01.
     */
    private String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * Gives zero-padded mm:ss, e.g. 125 gives 02:05; from 3600 seconds on, minutes reach 60 and
     * the result is null, which TextView.setText shows as empty text.
     */
    private String formatSeconds(int seconds) {
        int minutes = seconds / 60;
        int secondsLeft = seconds % 60;
        String minutesPart = minutes >= 10 ? "" + minutes : "0" + minutes;
        String secondsPart = secondsLeft >= 10 ? "" + secondsLeft : "0" + secondsLeft;
        return minutes < 60 ? minutesPart + ":" + secondsPart : null;
    }

    /**
     * A non-empty local path takes priority over the remote URL in prepareVideo.
     */
    private boolean hasLocalVideo() {
        return !TextUtils.isEmpty(videoInfo.videoPath);
    }

    /**
     * Acts only while the bar is on screen; clearing pending show and hide messages leaves exactly
     * one hide queued, and a delay of 0 hides at once.
     */
    private void hideControlsDelayed(long delay) {
        if (controlsLayout.isShown()) {
            handler.removeMessages(3);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, delay);
        }
    }

    /**
     * Acts only while the bar is hidden; the delayed flag travels in msg.obj to case 3, where true
     * schedules an automatic hide after three seconds.
     */
    private void showControls(boolean delayed) {
        if (!controlsLayout.isShown()) {
            handler.removeMessages(2);
            handler.removeMessages(3);

            Message message = Message.obtain();
            message.what = 3;
            message.obj = delayed;
            handler.sendMessage(message);
        }
    }

    /**
     * Resets to INIT and prepares immediately only when connected; otherwise the play image waits
     * for a tap, which goes through togglePlayback and its dialogs.
     */
    private void updateViewState() {
        status = Status.INIT;
        if (connected) {
            loadingBar.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.GONE);
            prepareVideo();
        } else {
            loadingBar.setVisibility(View.GONE);
            errorImage.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.video_play_blue);
            errorImage.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View arg0) {
                    VdsAgent.onClick(this, arg0);
                    togglePlayback();
                }
            });
        }
    }


    /**
     * When not connected: with no network only a dialog appears; in INIT the mobile-data alert is
     * shown unless the user already chose to continue; otherwise it pauses or resumes. When
     * connected, INIT prepares and other states pause or resume.
     */
    private void togglePlayback() {
        if (!connected) {
            if (noNetwork) {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle)
                        .setMessage(getString(R.string.toast_no_network)).setTitle(R.string.tv_prompt)
                        .setIcon(0).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirmed),
                        new DialogInterface.OnClickListener() {

                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialogInterface, int i) {
                                VdsAgent.onClick(this, dialogInterface, i);
                                dialogInterface.cancel();
                            }
                        });
                Utility.showDialogWithOblaRelStyle(dialog);
            } else if (status == Status.INIT) {
                // The skip flag is kept in VideoPreference, so once the user picks continue, later
                // taps prepare without asking.
                if (!VideoPreference.getInstance().getSkipMobileAlert()) {
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle)
                            .setMessage(getString(R.string.video_mobile_alert_msg))
                            .setTitle(R.string.video_mobile_alert_title).setIcon(0).create();
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.stop_string),
                            new DialogInterface.OnClickListener() {

                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialogInterface, int i) {
                            VdsAgent.onClick(this, dialogInterface, i);
                            dialogInterface.cancel();
                        }
                    });
                    // The negative button is the continue choice: it stores the skip flag and then
                    // starts preparing.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.continue_string),
                            new DialogInterface.OnClickListener() {

                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    VdsAgent.onClick(this, dialogInterface, i);
                                    VideoPreference.getInstance().setSkipMobileAlert(true);
                                    prepareVideo();
                                    dialogInterface.cancel();
                                }
                            });
                    Utility.showDialogWithOblaRelStyle(dialog);
                } else {
                    prepareVideo();
                }
            } else if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        } else {
            if (status == Status.INIT) {
                prepareVideo();
            } else if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Looping makes the end of the video restart at 0. The surface and the prepared listener are
     * set later in onSurfaceTextureAvailable; onResume calls this again to replace a player lost
     * with its surface.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setLooping(true);
    }

    /**
     * Marks PREPARING, shows the loader and disables the play button until startPlayback
     * re-enables it; prepareAsync returns at once and the result arrives through onPrepared or
     * onError.
     */
    private void prepareVideo() {
        status = Status.PREPARING;
        loadingBar.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.GONE);
        playButton.setClickable(false);

        try {
            if (hasLocalVideo()) {
                mediaPlayer.setDataSource(videoInfo.videoPath);
            } else {
                String url = VideoUtils.getPlayUrl(videoInfo);
                mediaPlayer.setDataSource(url);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            status = Status.ERROR;
            mediaPlayer.stop();
            mediaPlayer.reset();
            showError();
        }
    }

    /**
     * Removing the tick first leaves a single 500 ms chain even when called repeatedly, for
     * example after each buffering end.
     */
    private void startPlayback() {
        status = Status.PLAYING;
        hideLoading();
        mediaPlayer.start();

        handler.removeMessages(0);
        handler.sendEmptyMessage(0);

        playButton.setImageResource(R.drawable.video_pause_blue);
        playButton.setClickable(true);

        // Playback auto-hides the controls after three seconds and keeps the screen on with no
        // timeout.
        hideControlsDelayed(3000);
        keepScreenOn();
    }

    /**
     * Stops the progress tick and keeps the screen on for two more minutes, after which handler
     * case 1 lets it turn off.
     */
    private void pausePlayback() {
        status = Status.PAUSED;
        pausedByDoubleTap = false;
        showPausedUi();
        mediaPlayer.pause();

        handler.removeMessages(0);

        keepScreenOnWithTimeout();
    }

    private void showError() {
        status = Status.ERROR;
        loadingBar.setVisibility(View.GONE);
        errorImage.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.video_error);
        playButton.setImageResource(R.drawable.video_play_blue);
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.GONE);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
    }

    /**
     * The error image gets the play icon but stays hidden; only the play button shows it.
     */
    private void showPausedUi() {
        loadingBar.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        errorImage.setImageResource(R.drawable.video_play_blue);
        playButton.setImageResource(R.drawable.video_play_blue);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * The UI change is posted to the handler so it runs on the main looper; returning false means
     * the error is not marked as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showError();
            }
        });
        return false;
    }

    /**
     * Buffering start shows the loader only while playing; buffering end calls startPlayback,
     * which hides the loader, sets PLAYING and restarts the tick.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (mediaPlayer.isPlaying()) {
                    showLoading();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                startPlayback();
                break;
        }
        return false;
    }

    /**
     * Seeks to the start position before starting; PREPARED is replaced by PLAYING at once inside
     * startPlayback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.seekTo(currentPosition);
        status = Status.PREPARED;
        startPlayback();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * On the first landscape turn the gesture guide is shown and a stored flag keeps it from
     * appearing again; the video area is then refitted to the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!guidePreference.getGestureGuide()) {
                guideLayout.setVisibility(View.VISIBLE);
                guidePreference.setGestureGuide(true);
            }
        }
        updateVideoLayout();
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. With a 1920x1080 screen
     * (ratio 1.78), a 640x480 video (1.33) is limited by height: 1080 high and 1440 wide; a
     * 1280x720 video fills 1920x1080. A zero width or height returns early and keeps the layout's
     * size.
     */
    private void updateVideoLayout() {
        int screenWidth = DisplayUtils.getScreenWidth(this);
        int screenHeight = DisplayUtils.getScreenHeight(this);

        int videoWidth = videoInfo.width;
        int videoHeight = videoInfo.height;

        if (videoWidth * videoHeight == 0) {
            return;
        }

        float videoRatio = videoWidth * 1F / videoHeight;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        if (videoRatio >= screenWidth * 1F / screenHeight) {
            params.width = screenWidth;
            params.height = (int) (screenWidth / videoRatio);
        } else {
            params.height = screenHeight;
            params.width = (int) (screenHeight * videoRatio);
        }
        videoContainer.setLayoutParams(params);
    }

    /**
     * The flag is set before the later onPause, which then skips pausing the player.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exiting = true;
    }

    /**
     * The player is stopped, reset, released and nulled, so a tick already queued sees null and
     * stops; the receiver and the observer are removed too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(0);
        if (volumeReceiver != null) {
            unregisterReceiver(volumeReceiver);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        allowScreenOff();
        ConnectObservable.getInstance().removeObserver(this);
    }

    /**
     * Records whether playback was running so onResume resumes only in that case; a finishing
     * activity is not paused again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pausedInBackground = true;
        playingBeforePause = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying() && !exiting) {
            pausePlayback();
            playingBeforePause = true;
        }
        allowScreenOff();
    }

    /**
     * On the first resume after onCreate only the screen timeout starts. After a background stay,
     * a surviving surface resumes what was playing; a lost surface means the old player was reset,
     * so it is released and a fresh one waits in INIT for a play tap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOnWithTimeout();
        if (pausedInBackground) {
            pausedInBackground = false;
            if (mediaPlayer != null && !surfaceDestroyed) {
                if (playingBeforePause) {
                    startPlayback();
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                initMediaPlayer();
                status = Status.INIT;
            }
        }
    }

    /**
     * An Integer argument carries the network state: 1 sets connected, 0 clears it and offers the
     * mobile-data alert unless skipped, -1 clears it and sets noNetwork. noNetwork is cleared
     * first so only -1 leaves it set.
     */
    @Override
    public void onChanged(Class<?> clazz, Object arg) {
        if (clazz == Integer.class) {
            int status = (Integer) arg;
            noNetwork = false;
            if (status == 1) {
                setConnected(true);
            } else if (status == 0) {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle)
                        .setMessage(getString(R.string.video_mobile_alert_msg))
                        .setTitle(R.string.video_mobile_alert_title).setIcon(0).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.stop_string),
                        new DialogInterface.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        // Choosing stop in the mobile-data alert pauses playback; continue only
                        // stores the skip flag and lets playback go on.
                        pausePlayback();
                        dialogInterface.cancel();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.continue_string),
                        new DialogInterface.OnClickListener() {

                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialogInterface, int i) {
                                VdsAgent.onClick(this, dialogInterface, i);
                                VideoPreference.getInstance().setSkipMobileAlert(true);
                                dialogInterface.cancel();
                            }
                        });
                // The dialog is always built but shown only until the user has once chosen
                // continue.
                if (!VideoPreference.getInstance().getSkipMobileAlert()) {
                    Utility.showDialogWithOblaRelStyle(dialog);
                }

                setConnected(false);
            } else if (status == -1) {
                noNetwork = true;
                setConnected(false);
            }
        }
    }

    /**
     * Binds the player to the new texture and attaches the prepared listener, then clears
     * surfaceDestroyed so onResume keeps this player.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mediaPlayer.setSurface(new Surface(surface));
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        surfaceDestroyed = false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Stopping and resetting here leaves the player idle without a surface; surfaceDestroyed makes
     * onResume rebuild it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        surfaceDestroyed = true;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Cancels any pending timeout and clears the flag at once.
     */
    private void allowScreenOff() {
        handler.removeMessages(1);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 2 * 60 * 1000 is 120000 ms; any earlier timeout is removed first so each call restarts the
     * full two minutes.
     */
    private void keepScreenOnWithTimeout() {
        handler.removeMessages(1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.sendEmptyMessageDelayed(1, 2 * 60 * 1000);
    }

    /**
     * Used while playing: removing message 1 keeps a pending timeout from clearing the flag
     * mid-playback.
     */
    private void keepScreenOn() {
        handler.removeMessages(1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Every touch while the player is not playing restarts the two-minute screen-on window.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            keepScreenOnWithTimeout();
        }
    }

    /**
     * Listens for volume-change broadcasts so the sound button also follows volume changes made
     * outside this screen.
     */
    private void registerVolumeReceiver() {
        volumeReceiver = new MyVolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
    }

    /**
     * Applies the same zero-volume rule as initViews each time the volume changes.
     */
    private class MyVolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    muted = true;
                    soundButton.setImageResource(R.drawable.video_voice);
                } else {
                    muted = false;
                    soundButton.setImageResource(R.drawable.video_no_voice);
                }
            }
        }
    }

    /**
     * Only writes the flag; it does not start or stop playback itself.
     */
    private void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Dragging the seek bar pauses playback and stops the tick so the tick cannot overwrite
     * currentPosition during the drag; on release it seeks, starts and restarts the tick after 500
     * ms.
     */
    class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            // Only user changes are copied, since the progress tick also sets the bar through
            // updateProgress.
            if (fromUser) {
                currentPosition = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
            mediaPlayer.pause();
            handler.removeMessages(0);
        }

        @Override
        @Instrumented
        public void onStopTrackingTouch(SeekBar seekbar) {
            VdsAgent.onStopTrackingTouch(this, seekbar);
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(currentPosition);
                mediaPlayer.start();
                status = Status.PLAYING;
                playButton.setImageResource(R.drawable.video_pause_blue);
                updateProgress();
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Turns gestures on the player into tap, double-tap, seek, brightness and volume actions; the
     * per-drag direction state is reset in onDown.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private int touchSlop;
        private int seekRange;
        private int adjustRange;
        private boolean scrolling;
        private boolean horizontalSeek;
        private boolean brightnessSide;

        private AudioManager audioManager;
        private int initialVolume;

        public GestureListener() {
            // Doubling the system touch slop makes a drag travel further before its direction is
            // fixed. A quarter of the screen width is the seek scale, and a quarter of the height
            // is the brightness and volume scale.
            touchSlop = ViewConfiguration.get(VideoActivity.this).getScaledTouchSlop() * 2;
            seekRange = (int) (DisplayUtils.getScreenWidth(VideoActivity.this) * 0.25F);
            adjustRange = (int) (DisplayUtils.getScreenHeight(VideoActivity.this) * 0.25F);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The starting volume also seeds the activity's savedVolume for a drag before any
            // ACTION_DOWN has updated it.
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedVolume = initialVolume;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            scrolling = false;
            seeking = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (controlsVisible) {
                hideControlsDelayed(0);
            } else {
                showControls(true);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mediaPlayer.isPlaying()) {
                showControls(false);
                pausePlayback();
                pausedByDoubleTap = true;
            } else {
                if (pausedByDoubleTap) {
                    startPlayback();
                    pausedByDoubleTap = false;
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            float upwardDiffY = e1.getY() - e2.getY();
            if (!scrolling) {
                if (Math.abs(diffX) > touchSlop) {
                    scrolling = true;
                    horizontalSeek = true;
                } else if (Math.abs(diffY) > touchSlop) {
                    scrolling = true;
                    horizontalSeek = false;
                    brightnessSide = e1.getX() < DisplayUtils.getScreenWidth(VideoActivity.this) / 2;
                }
            }
            if (scrolling) {
                if (horizontalSeek) {
                    // Seeking is ignored until the video is prepared, i.e. only in PLAYING or
                    // PAUSED.
                    if (status != Status.PLAYING && status != Status.PAUSED) {
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }
                    mediaPlayer.pause();
                    handler.removeMessages(0);
                    // A drag of one seekRange moves up to 60 s, or the whole length of shorter
                    // videos. With a 40 s video on a 1080 px wide screen, seekRange is 270 and a
                    // 135 px drag adds 20000 ms; the paused player keeps the base fixed, so each
                    // event recomputes from it rather than adding up.
                    int range = Math.min(60, videoInfo.duration) * 1000;
                    currentPosition = (int) (range * (1F * diffX / seekRange) + mediaPlayer.getCurrentPosition());

                    // ensure current position within bounds
                    if (currentPosition > videoInfo.duration * 1000) {
                        currentPosition = videoInfo.duration * 1000;
                    } else if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                    seeking = true;
                } else {
                    if (brightnessSide) {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // distanceY is the movement since the previous scroll event, positive when
                        // moving up, so brightness builds up event by event rather than from the
                        // gesture start. It is clamped to 0.1..1, so the window is never set fully
                        // dark. Until the window has its own brightness (-1), it starts from the
                        // system's, which runs from 0 to 255.
                        float start = lp.screenBrightness < 0 ? Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, 255) / 255F : lp.screenBrightness;
                        float brightness = start + (1F * distanceY / adjustRange);
                        if (brightness > 1) {
                            brightness = 1;
                        } else if (brightness < 0.1F) {
                            brightness = 0.1F;
                        }
                        lp.screenBrightness = brightness;
                        getWindow().setAttributes(lp);
                        if (brightnessPop == null) {
                            brightnessPop = new VideoMenuPop(VideoActivity.this);
                            brightnessPop.setTitle(R.string.video_brightness_adjust);
                            brightnessPop.setFlagIcon(R.drawable.min_brightness);
                        }
                        // Brightness from 0.1 to 1 becomes 10 to 100 on the popup, and the icon
                        // switches above 0.5.
                        brightnessPop.setProgress((int) (brightness * 100));
                        if (brightness > 0.5) {
                            brightnessPop.setFlagIcon(R.drawable.max_brightness);
                        } else {
                            brightnessPop.setFlagIcon(R.drawable.min_brightness);
                        }
                        brightnessPop.show();
                    } else {
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // The volume change is relative to savedVolume, which is read on
                        // ACTION_DOWN, and upwardDiffY is positive when the finger moves up. Example: a
                        // 1920 px tall screen gives adjustRange 480; with max 15 and savedVolume
                        // 5, an upward drag of 240 px gives 5 + 7.5, and the int cast makes it 12.
                        // The result is then clamped to 0..max.
                        int volume = (int) (savedVolume + (upwardDiffY * 1F / adjustRange) * max);
                        if (volume > max) {
                            volume = max;
                        } else if (volume < 0) {
                            volume = 0;
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        if (volumePop == null) {
                            volumePop = new VideoMenuPop(VideoActivity.this);
                            volumePop.setTitle(R.string.video_voice_adjust);
                            volumePop.setFlagIcon(R.drawable.video_voice_tips);
                            volumePop.setMaxProgress(max);
                        }
                        // The popup shows its silence state exactly when the volume reaches zero,
                        // and the sound button and muted flag follow.
                        volumePop.showsilence((volume == 0) ? true : false);
                        if (volume == 0) {
                            volumePop.setFlagIcon(R.drawable.video_pop_silence);
                            muted = true;
                            soundButton.setImageResource(R.drawable.video_voice);
                        } else {
                            volumePop.setFlagIcon(R.drawable.video_voice_tips);
                            muted = false;
                            soundButton.setImageResource(R.drawable.video_no_voice);
                        }
                        volumePop.setProgress(volume);
                        volumePop.show();
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
