package com.oblarel.sharepreferences;

import android.content.Context;

/**
 * State of the story upload run by UploadSpotService, kept so screens opened later (or after the
 * process was killed) can show its progress and offer a retry.
 * Upload states: 0 none, 1 running, 3 the story could not be saved, 5 finished (some images may
 * have failed).
 */
public class SpotOfflineCachePreference extends PreferencesWriter {

    public static final int STATE_NONE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SAVE_FAILED = 3;
    public static final int STATE_FINISHED = 5;

    private static SpotOfflineCachePreference instance;

    public static synchronized SpotOfflineCachePreference getInstance(Context context) {
        if (instance == null) {
            instance = new SpotOfflineCachePreference();
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "spot_offline_cache";
    }

    @Override
    protected void onVersionChanged(int aVersionCode) {
    }

    public void setUploadState(int state) {
        writeInt("upload_state", state);
    }

    public int getUploadState() {
        return readInt("upload_state", STATE_NONE);
    }


    /**
     * Whether a story save or its images are still waiting in the local cache.
     */
    public void setOfflineTripFlag(boolean hasCache) {
        writeBoolean("offline_trip_flag", hasCache);
    }

    public boolean hasCache() {
        return readBoolean("offline_trip_flag", false);
    }


    /**
     * Set while an upload runs; still set after a restart means the upload was cut off.
     */
    public void setAbort(boolean abort) {
        writeBoolean("upload_abort", abort);
    }

    public boolean isAbort() {
        return readBoolean("upload_abort", false);
    }

    public void setSpotImageTotal(int total) {
        writeInt("image_total", total);
    }

    public int getTotalCount() {
        return readInt("image_total", 0);
    }

    public void setSpotImageSuccessTotal(int success) {
        writeInt("image_success", success);
    }

    public int getSuccessCount() {
        return readInt("image_success", 0);
    }

    public void setSpotShareUrl(String url) {
        writeString("share_url", url);
    }

    public String getSpotShareUrl() {
        return readString("share_url", "");
    }

    public void setTargetUrl(String url) {
        writeString("target_url", url);
    }

    public String getTargetUrl() {
        return readString("target_url", "");
    }

    public void setTargetTitle(String title) {
        writeString("target_title", title);
    }

    public String getTargetTitle() {
        return readString("target_title", "");
    }
}
