package com.oblarel.view;



/**
 * A trip of the new kind ("spot" stories) as the server sends it, and the helpers the life-story
 * tests share.
 */
public final class SpotFixture {

    /** The signed-in user's story trips, the default one for loose stories among them. */
    public static final String TRIP_LIST = "{\"status\":0,\"data\":{\"old_trip_count\":0,\"trip_list\":["
            + "{\"id\":3001,\"name\":\"Lakes\",\"privacy\":0,\"spot_count\":2,\"date_added\":\"2024-10-01T08:00:00+08:00\"},"
            + "{\"id\":3009,\"name\":\"Loose stories\",\"default\":true,\"date_added\":\"2024-09-01T08:00:00+08:00\"},"
            + "{\"id\":3002,\"name\":\"Hills\",\"privacy\":2,\"spot_count\":1,\"date_added\":\"2024-10-02T08:00:00+08:00\"}]}}";

    /**
     * Trip 3001 "Lakes" of the test account as the trip detail answers it: two days with a story
     * each, the first at West Lake with two photos, the second with one.
     */
    public static final String TRIP = "{\"status\":0,\"data\":{\"id\":\"3001\",\"name\":\"Lakes\","
            + "\"cover_image\":\"http://img.example/cover.jpg\",\"share_url\":\"http://web.example/t/3001\","
            + "\"first_day\":\"2024-10-04T08:00:00+08:00\",\"spot_count\":\"2\",\"type\":0,\"privacy\":0,\"is_liked\":false,"
            + "\"comments_count\":3,\"other_comments_count\":1,\"recommendations_count\":5,\"reward_count\":0,"
            + "\"user\":{\"id\":4711,\"name\":\"walker\",\"avatar_m\":\"http://img.example/walker_m.jpg\"},"
            + "\"day_list\":[{\"date\":\"2024-10-04\",\"spot_list\":[{\"spot_id\":\"5001\",\"date_tour\":\"2024-10-04T09:00:00+08:00\","
            + "\"text\":\"Boats at dawn\",\"comments_count\":1,\"recommendations_count\":2,\"share_url\":\"s/5001\","
            + "\"poi\":{\"id\":71,\"name\":\"West Lake\",\"verified\":true},\"detail_list\":["
            + "{\"detail_id\":\"701\",\"text\":\"Mist\",\"photo\":\"http://img.example/d1.jpg\",\"photo_s\":\"http://img.example/d1s.jpg\",\"photo_date_created\":\"2024-10-04T08:50:00+08:00\",\"photo_width\":400,\"photo_height\":300},"
            + "{\"detail_id\":\"702\",\"text\":\"\",\"photo\":\"http://img.example/d2.jpg\",\"photo_s\":\"http://img.example/d2s.jpg\",\"photo_date_created\":\"2024-10-04T08:50:00+08:00\",\"photo_width\":400,\"photo_height\":300}]}]},"
            + "{\"date\":\"2024-10-05\",\"spot_list\":[{\"spot_id\":\"5002\",\"date_tour\":\"2024-10-05T18:00:00+08:00\","
            + "\"text\":\"Sunset over the dam\",\"comments_count\":0,\"recommendations_count\":0,\"share_url\":\"s/5002\",\"detail_list\":["
            + "{\"detail_id\":\"703\",\"text\":\"\",\"photo\":\"http://img.example/d3.jpg\",\"photo_s\":\"http://img.example/d3s.jpg\",\"photo_date_created\":\"2024-10-04T08:50:00+08:00\",\"photo_width\":400,\"photo_height\":300}]}]}]}}";

    private SpotFixture() {
    }

    /** The system's part once a screen has finished: it is stopped and destroyed. */
    public static void closeFinished(android.app.Activity activity) {
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
    }

    /** Lets time pass until the condition holds, at most the given time. */
    public static void waitFor(java.util.function.BooleanSupplier condition, int millis) {
        for (int waited = 0; waited < millis && !condition.getAsBoolean(); waited += 200) {
            com.oblarel.host.AppHost.wait(200);
        }
    }

    /** What the album answers when a photo is picked: a small picture saved under the name. */
    public static android.content.Intent pickedFromAlbum(String name) throws java.io.IOException {
        java.io.File photo = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        com.oblarel.gallery.Image cover = new com.oblarel.gallery.Image();
        cover.setmDataPath(photo.getPath());
        java.util.ArrayList<com.oblarel.gallery.Image> picked = new java.util.ArrayList<>();
        picked.add(cover);
        return new android.content.Intent().putParcelableArrayListExtra("cover_image_data", picked);
    }
}
