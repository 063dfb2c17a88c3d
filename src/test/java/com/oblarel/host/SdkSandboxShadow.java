/*
 * Makes SdkSandboxActivityAuthority.isSdkSandboxActivityIntent answer false for any context and
 * intent, so no intent the app starts is classed as an SDK sandbox activity intent.
 */
package com.oblarel.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class SdkSandboxShadow {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
