/*
 * Holds video settings in the "bt_video" store behind a lazily created singleton: whether to skip
 * the mobile-data alert, and an upload sign string.
 */
package com.oblarel.sharepreferences;

public class VideoPreference extends PreferencesWriter {
    private static VideoPreference instance;

    public static VideoPreference getInstance() {
        if (instance == null) {
            synchronized (VideoPreference.class) {
                if (instance == null) {
                    instance = new VideoPreference();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "bt_video";
    }

    @Override
    protected void onVersionChanged(int aVersionCode) {

    }

    public boolean getSkipMobileAlert() {
        // Defaults to false until setSkipMobileAlert stores a value.
        return this.readBoolean("key_skip_mobile_alert", false);
    }

    public void setSkipMobileAlert(final boolean skip) {
        this.writeBoolean("key_skip_mobile_alert", skip);
    }

    public String getUploadSign() {
        // Returns "" when no sign has been stored.
        return readString("sign_content", "");
    }

    public void setUploadSign(final String sign) {
        this.writeString("sign_content", sign);
    }
}
