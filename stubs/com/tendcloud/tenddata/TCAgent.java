/*
 * Stand-in for TalkingData's TCAgent analytics entry point: page and event reports are accepted
 * and dropped, so the calling code runs without the analytics service.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

public class TCAgent {

    private TCAgent() {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
