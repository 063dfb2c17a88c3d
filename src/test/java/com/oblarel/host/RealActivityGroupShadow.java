package com.oblarel.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host setting: Robolectric's own ActivityGroup shadow answers getCurrentActivity() from a field
 * nobody sets; this shadow, with no methods of its own, lets the real ActivityGroup answer with
 * the activity of the current tab, as on a device.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends ShadowActivity {
}
