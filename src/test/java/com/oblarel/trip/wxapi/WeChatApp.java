package com.oblarel.trip.wxapi;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The WeChat app on the test device, as the WeChat open SDK sees it: installed, it takes the
 * requests the app sends, and it answers through the app's WXEntryActivity with an intent built
 * by the SDK's own message channel.
 */
public final class WeChatApp {

    private static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /** Installs WeChat on the device. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        // signed with the certificate the SDK checks WeChat for
        String certificate = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(WeChatApp.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"),
                "WX_APP_SIGNATURE");
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The last request the app handed to WeChat, or null when it handed none. */
    public static Intent takeRequest() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && PACKAGE.equals(next.getComponent().getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /** The intent WeChat sends to the app's entry activity with an answer. */
    public static Intent answer(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return toEntry(bundle);
    }

    /** The intent WeChat sends to the app's entry activity with a request of its own. */
    public static Intent ask(BaseReq req) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return toEntry(bundle);
    }

    private static Intent toEntry(Bundle bundle) {
        Application app = RuntimeEnvironment.getApplication();
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }
}
