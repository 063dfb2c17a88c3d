/*
 * Holds two booleans in the "guide_video" store, whether the guide video has played and the
 * gesture-guide flag, behind a lazily created singleton; both read false until written.
 */
package com.oblarel.sharepreferences;

public class GuideVideoPreference extends PreferencesWriter {
    private static GuideVideoPreference instance;

    public static GuideVideoPreference getInstance() {
        if (instance == null) {
            synchronized (GuideVideoPreference.class) {
                if (instance == null) {
                    instance = new GuideVideoPreference();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "guide_video";
    }

    @Override
    protected void onVersionChanged(int version) {

    }

    public void setPlayStatus(boolean isPlay) {
        writeBoolean("is_played", isPlay);
    }

    /**
     * true-播放过 fasle-没播放过
     */
    public boolean getPlayStatus() {
        return readBoolean("is_played", false);
    }

    /**
     * Stored under gesture_guide exactly as given; getGestureGuide returns the last value set
     * here.
     */
    public void setGestureGuide(boolean isCloseGuide) {
        writeBoolean("gesture_guide", isCloseGuide);
    }

    public boolean getGestureGuide() {
        return readBoolean("gesture_guide", false);
    }
}
