/*
 * Stand-in for the QQ connect SDK's Tencent entry point (QQ sign-in, share to QQ and to Qzone).
 * The QQ services are not rebuilt: every sign-in and share fails at once through its listener,
 * as on a device without the QQ client, and no activity result is ever pending.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    private static final int ERROR_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onError(notInstalled());
    }

    /** Signs the QQ user out; no session is ever held here. */
    public void logout(Context context) {
    }

    /** Shares the content the bundle describes to a QQ chat. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(notInstalled());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(notInstalled());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static UiError notInstalled() {
        return new UiError(ERROR_NOT_INSTALLED, "QQ is not installed");
    }
}
