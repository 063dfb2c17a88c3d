/*
 * Records spot-editor hints in the "spot_editor" store behind a lazily created singleton: four
 * boolean flags with setters only, and the name of the last photo taken, with nothing cleared on
 * version change.
 */
package com.oblarel.sharepreferences;

public class SpotEditorPreviewPreferences extends PreferencesWriter {
    private static SpotEditorPreviewPreferences instance;

    @Override
    protected void onVersionChanged(int version) {

    }

    public static SpotEditorPreviewPreferences getInstance() {
        if (instance == null) {
            synchronized (SpotEditorPreviewPreferences.class) {
                if (instance == null) {
                    instance = new SpotEditorPreviewPreferences();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "spot_editor";
    }

    /**
     * spot editor preview add image tips Flag
     *
     * @param newFlag true-has shown； false-never show
     */
    public void setAddImageTipsFlag(boolean newFlag) {
        writeBoolean("add_image_tips", newFlag);
    }

    public void setHideImageTipsFlag(boolean newFlag) {
        writeBoolean("hide_image_tips", newFlag);
    }

    /**
     * Each flag setter writes under its own key; no getter in this class reads the four flags
     * back.
     */
    public void setGuidePoiFlage(final boolean newFlag) {
        writeBoolean("guide_poi", newFlag);
    }

    public void setGuideTripFlage(final boolean newFlag) {
        writeBoolean("guide_trip", newFlag);
    }

    public void setTakePhoto(final String file) {
        writeString("take_photo_name", file);
    }

    public String getTakePhotoName() {
        // Empty string, not null, is the default before setTakePhoto runs.
        return readString("take_photo_name", "");
    }
}
