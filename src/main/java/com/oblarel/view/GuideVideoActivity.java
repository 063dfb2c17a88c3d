/*
 * Plays a guide video bundled in the app's assets and then moves on to OblaRelActivity, either
 * when playback completes or when the experience button is tapped. Playback follows the
 * SurfaceView's lifecycle: the player is built and started in surfaceCreated and released in
 * surfaceDestroyed. onStop closes the asset descriptor and finishes the activity, so leaving the
 * screen ends the guide.
 */
package com.oblarel.view;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.IOException;

/**
 * 引导视频播放页
 * 
 */
public class GuideVideoActivity extends BaseActivity implements SurfaceHolder.Callback {

    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private TextView experienceButton;
    /**
     * Kept as a field so onStop can close it after playback has started.
     */
    private AssetFileDescriptor videoFd = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_video);
        
        setupViews();
    }
    
     private void setupViews() {
         experienceButton = (TextView) findViewById(R.id.tv_immediately_experience);
         surfaceView = (SurfaceView) findViewById(R.id.sfv_guide_video);
         surfaceHolder = surfaceView.getHolder();
         // Player creation waits for the surfaceCreated callback, because setDisplay needs a
         // surface that exists.
         surfaceHolder.addCallback(this);
         surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
         // Stops the screen from dimming while the video view is shown.
         surfaceView.setKeepScreenOn(true);
         experienceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The button and the completion listener both stop playback, open OblaRelActivity
                // and finish this screen.
                mediaPlayer.stop();
                
                Intent intent = new Intent(GuideVideoActivity.this, OblaRelActivity.class);
                startActivity(intent);
                finish();
                
            }
            
        });
     }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.reset();
            // The asset sits inside the app package, so the offset and length pick out the video's
            // bytes within that file.
            videoFd = this.getAssets().openFd("guide_video.mp4");
            mediaPlayer.setDataSource(videoFd.getFileDescriptor(), videoFd.getStartOffset(),
                    videoFd.getLength());
            // prepare blocks until the video is ready, so start can follow directly.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // Any failure in setup is only logged; no navigation happens here.
            e.printStackTrace();
        }
        
        // Finishing playback leads to the same screen as the button.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.stop();
                
                Intent intent = new Intent(GuideVideoActivity.this, OblaRelActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // Set to null after release so onDestroy skips a player that has already been
            // released.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if (videoFd != null) {
            try {
                videoFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Finishing here means returning to the app later does not reopen the guide.
        this.finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Handles the case where the player is still held when the activity is destroyed.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
