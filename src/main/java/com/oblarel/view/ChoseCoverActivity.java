/*
 * Reuses ChosePhotoActivity's photo grid in single-choice mode to pick the cover. onCreate
 * preselects the photo that matches the current cover. onConfirm either asks NetTripManager to
 * change the cover and waits for coverListener, or saves locally at once. The listener passes
 * status and prompt through the Handler to the main thread, and on success the same two steps run:
 * saveLocalCover, then finishWithCover. newCover, set in onConfirm, is shared with both paths.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.oblarel.R;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.ProgressDialog;

import java.util.ArrayList;

/**
 * Picks the cover of the trip being recorded or edited from its photos ("data"). The current
 * cover ("cover") starts out chosen. When the trip ("trip_id", its server id) and the chosen
 * photo's way point are on the server, the cover is changed there first. The local trip keeps
 * the new cover, and the caller gets it back under "cover". Mode 2 is the trip being edited.
 */
public class ChoseCoverActivity extends ChosePhotoActivity {

    /**
     * Mode 2 updates the secondary trip; any other mode updates the current trip.
     */
    private static final int MODE_EDIT_TRIP = 2;
    private static final int REQUEST_CHANGE_COVER = 1;

    private int mode;
    private long tripId;
    private String newCover;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        // 0 when absent, which sends onConfirm down the local-only path.
        tripId = intent.getLongExtra("trip_id", 0);
        progressDialog = new ProgressDialog(this);

        String cover = intent.getStringExtra("cover");
        if (!TextUtils.isEmpty(cover)) {
            for (int i = 0; i < photos.size(); i++) {
                PhotoInfo photo = photos.get(i);
                // The cover may be stored as either the full photo or the thumbnail, so both are
                // compared. Only the first match is selected.
                if (cover.equals(photo.getPhoto()) || cover.equals(photo.getThumbnail())) {
                    toggle(i);
                    break;
                }
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.cover_setting;
    }

    @Override
    protected boolean isSingleChoice() {
        return true;
    }

    @Override
    protected void onConfirm(ArrayList<PhotoInfo> chosenPhotos) {
        if (chosenPhotos.isEmpty()) {
            Utility.showToast(this, R.string.toast_choose_cover);
            return;
        }
        PhotoInfo photo = chosenPhotos.get(0);
        // The full photo path becomes the cover, even when the preselection matched a thumbnail.
        newCover = photo.getPhoto();
        long waypointId = photo.getWaypointId();
        // Both ids must be positive; for example, a tripId of 0 means the trip is not on the
        // server.
        if (tripId > 0 && waypointId > 0) {
            progressDialog.show();
            new NetTripManager(this).changeTripCover(tripId, waypointId, REQUEST_CHANGE_COVER,
                    coverListener);
        } else {
            // Not on the server yet: the cover goes up with the trip when it is synced.
            saveLocalCover();
            finishWithCover();
        }
    }

    private void saveLocalCover() {
        CurrentTripCenter tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        Trip trip = mode == MODE_EDIT_TRIP ? tripCenter.getSecondaryTrip()
                : tripCenter.getCurrentTrip();
        if (trip != null) {
            trip.cover = newCover;
            tripCenter.updateTrip(trip);
        }
    }

    private void finishWithCover() {
        Intent data = new Intent();
        data.putExtra("cover", newCover);
        setResult(RESULT_OK, data);
        finish();
    }

    private HttpTask.EventListener coverListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(String value, int requestCode, int statusCode) {
            // Replies to any other request are ignored.
            if (requestCode != REQUEST_CHANGE_COVER) {
                return;
            }
            Message message = handler.obtainMessage();
            message.arg1 = statusCode;
            // A prompt is parsed only for server errors; 0 is treated as a network failure with no
            // body.
            if (statusCode != 200 && statusCode != 0) {
                message.obj = Utility.parsePrompt(value);
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] value, int requestCode, int statusCode) {
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before either outcome.
            progressDialog.dismiss();
            if (msg.arg1 == 200) {
                // The local trip changes only after the server accepts the new cover.
                saveLocalCover();
                finishWithCover();
            } else if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
                Utility.showToastText(ChoseCoverActivity.this, (String) msg.obj);
            } else {
                Utility.showToast(ChoseCoverActivity.this, R.string.toast_error_network);
            }
        }
    };
}
