/*
 * Runs the sign-in flows of this screen. Every server call answers through requestListener, which
 * hands the answer to handleAnswer on the UI thread, where the request code picks the step. WeChat
 * takes two calls: its code arrives by broadcast, is exchanged for a token, and the token is then
 * bound. Weibo and QQ hand over tokens through their SDK listeners, which get their results
 * through onActivityResult. The phone and registration screens close this one by returning
 * RESULT_OK. The static currentActivity lets other screens reach this one while it runs.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetSNSUserInfo;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in hub: phone sign-in, registration, and sign-in through WeChat, QQ or Weibo. A social
 * sign-in sends the platform's token to the server, which answers with the user and its session
 * token. On success the result is RESULT_OK and, when the "tripId" extra names a trip, that trip
 * opens.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * The running sign-in screen, so that screens opened from it (registration, profile
     * completion) can close it when they finish the sign-in.
     */
    public static LoginActivity currentActivity;

    /**
     * Package-visible because the static sendWechatAuth and the token request both use them.
     */
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    private static final String SINA_REDIRECT_URL = "http://app.example/accounts/sina_oauth2_callback/";

    /**
     * Activity request codes, kept apart from the CODE_ values that tag server calls.
     */
    private static final int REQUEST_PHONE_LOGIN = 10;
    private static final int REQUEST_REGIST = 11;

    /**
     * Request codes of the server calls; the answers are told apart by them.
     */
    private static final int CODE_SINA_LOGIN = 1;
    /**
     * CODE_WECHAT_TOKEN gets the token, and its answer starts the CODE_WECHAT_LOGIN bind call.
     */
    private static final int CODE_WECHAT_TOKEN = 2;
    private static final int CODE_WECHAT_LOGIN = 3;
    private static final int CODE_QQ_LOGIN = 4;
    private static final int CODE_RENAME = 5;

    /**
     * Joins token, open id and expiry in qqToken.
     */
    final String separator = "|";
    String qqToken;
    NetUserManager netUserManager;
    Tencent tencent;

    private UserCenter userCenter;
    private SsoHandler ssoHandler;
    private LoadAnimationDialog loadingDialog;
    private Dialog renameDialog;
    /**
     * Both stay -1 when the extra is missing; openTrip only acts on positive values.
     */
    private long tripId;
    private long waypointId;
    /**
     * Makes sure the WeChat receiver is registered at most once, and that onDestroy unregisters it
     * only if it was registered.
     */
    private boolean wechatReceiverRegistered;

    /**
     * Server answers of every sign-in call; each is handled on the UI thread.
     */
    HttpTask.EventListener requestListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(final String values, final int requestCode, final int responseCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An answer that arrives once the screen is finishing is dropped, so no dialog
                    // or toast is shown on a closing screen.
                    if (!isFinishing()) {
                        handleAnswer(values, requestCode, responseCode);
                    }
                }
            });
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int responseCode) {
        }
    };

    private BroadcastReceiver wechatLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An answer with no code, as from a refused or cancelled WeChat sign-in, starts
            // nothing and shows no loading dialog.
            String code = intent.getStringExtra("wxlogin_callback_code");
            if (!TextUtils.isEmpty(code)) {
                showLoading();
                // Its answer reaches handleAnswer as CODE_WECHAT_TOKEN, which goes on to
                // bindWechatV2.
                netUserManager.getWechatAccessToken(WECHAT_APP_ID, WECHAT_APP_SECRET, code,
                        requestListener, CODE_WECHAT_TOKEN);
            }
        }
    };

    private WeiboAuthListener weiboListener = new WeiboAuthListener() {
        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires = values.getString("expires_in");
            showLoading();
            // The loading dialog shown just above stays up until handleAnswer deals with the bind
            // answer.
            netUserManager.bindSinaV2(token, expires, "0", requestListener, CODE_SINA_LOGIN);
        }

        @Override
        public void onWeiboException(WeiboException exception) {
            hideLoading();
            Utility.showToast(LoginActivity.this, R.string.toast_login_failed);
        }

        @Override
        public void onCancel() {
            hideLoading();
        }
    };

    /**
     * Opens the sign-in screen for a result under requestCode.
     */
    public static void start(Activity activity, int requestCode) {
        // The caller's onActivityResult gets RESULT_OK only when a sign-in path calls setResult;
        // otherwise Android reports RESULT_CANCELED.
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean isQQInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mobileqq");
    }

    /**
     * Whether Weibo can sign in through its own client.
     */
    public static boolean isSinaSsoAvailable(Activity activity) {
        return isPackageInstalled(activity, "com.sina.weibo");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException counts as not installed; any returned package info counts
            // as installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the WeChat sign-in request; WXEntryActivity broadcasts the code it answers with as
     * "wxlogin_broadcast_action". Returns false when WeChat is not installed.
     */
    static boolean sendWechatAuth(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false);
        if (!api.isWXAppInstalled()) {
            return false;
        }
        // The app is registered only after the install check, so when WeChat is missing, nothing
        // is sent.
        api.registerApp(WECHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "oblarel_login";
        api.sendReq(req);
        return true;
    }

    /**
     * Reads the answer of the WeChat token request: access token, refresh token, open id and
     * expiry, in this order, or null when the answer lacks a token.
     */
    static String[] parseWechatToken(String values) {
        try {
            // Example: {"access_token":"a","openid":"o","expires_in":7200} gives ["a", "", "o",
            // "7200"], because optString turns a missing field into "" and a number into its text.
            // An answer that is not JSON gives null.
            JSONObject json = new JSONObject(values);
            String accessToken = json.optString("access_token");
            if (TextUtils.isEmpty(accessToken)) {
                return null;
            }
            return new String[]{accessToken, json.optString("refresh_token"), json.optString("openid"),
                    json.optString("expires_in")};
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        currentActivity = this;
        // Carried to the phone and registration screens by withTripExtras and used by openTrip
        // after a social sign-in.
        tripId = getIntent().getLongExtra("tripId", -1);
        waypointId = getIntent().getLongExtra("waypointId", -1);
        userCenter = UserCenter.getInstance(this);
        netUserManager = new NetUserManager(this);
        // Both SDK objects are created before any button can be pressed, because onActivityResult
        // calls them on every result.
        tencent = Tencent.createInstance(QQ_APP_ID, this);
        ssoHandler = new SsoHandler(this, new AuthInfo(this, SINA_APP_KEY, SINA_REDIRECT_URL, null));

        findViewById(R.id.ib_login_back).setOnClickListener(this);
        findViewById(R.id.btn_login_phone).setOnClickListener(this);
        findViewById(R.id.btn_login_regist).setOnClickListener(this);
        findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        findViewById(R.id.btn_login_qq).setOnClickListener(this);
        findViewById(R.id.btn_login_sina).setOnClickListener(this);
        Utility.setStatusBarColor(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.ib_login_back:
                finish();
                break;
            case R.id.btn_login_phone:
                // The phone screen's RESULT_OK reaches onActivityResult, which closes this screen
                // with the same result.
                startActivityForResult(withTripExtras(new Intent(this, PhoneLoginActivity.class)), REQUEST_PHONE_LOGIN);
                break;
            case R.id.btn_login_regist:
                startActivityForResult(withTripExtras(new Intent(this, RegistActivity.class)), REQUEST_REGIST);
                break;
            case R.id.btn_login_wechat:
                loginWechat();
                break;
            case R.id.btn_login_qq:
                loginQq();
                break;
            case R.id.btn_login_sina:
                // The Weibo answer comes back through onActivityResult's authorizeCallBack and
                // then reaches weiboListener.
                ssoHandler.authorize(weiboListener);
                break;
            default:
                break;
        }
    }

    private Intent withTripExtras(Intent intent) {
        intent.putExtra("tripId", tripId);
        intent.putExtra("waypointId", waypointId);
        return intent;
    }

    private void loginWechat() {
        if (!wechatReceiverRegistered) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(wechatLoginReceiver, new IntentFilter("wxlogin_broadcast_action"),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(wechatLoginReceiver, new IntentFilter("wxlogin_broadcast_action"));
            }
            wechatReceiverRegistered = true;
        }
        // The receiver stays registered even when WeChat is missing; onDestroy removes it.
        if (!sendWechatAuth(this)) {
            Utility.showToast(this, R.string.not_install_weixin);
        }
    }

    private void loginQq() {
        // Shown before the QQ SDK opens; the error and cancel callbacks below hide it again.
        showLoading();
        QqLoginListener listener = new QqLoginListener() {
            @Override
            public void onError(UiError error) {
                hideLoading();
                Utility.showToast(LoginActivity.this, R.string.toast_login_failed);
            }

            @Override
            public void onCancel() {
                hideLoading();
            }
        };
        listener.loginActivity = this;
        tencent.login(this, "all", listener);
    }

    private void handleAnswer(String values, int requestCode, int responseCode) {
        // The token step does not hide the loading dialog, because the bind call that follows
        // keeps it on screen. A 200 answer without access_token fails here just like a non-200
        // answer.
        if (requestCode == CODE_WECHAT_TOKEN) {
            String[] token = responseCode == 200 ? parseWechatToken(values) : null;
            if (token != null) {
                netUserManager.bindWechatV2(token[0], token[1], token[2], token[3], "0",
                        requestListener, CODE_WECHAT_LOGIN);
            } else {
                hideLoading();
                Utility.showToast(this, R.string.toast_login_failed);
            }
            return;
        }
        // Every other call ends the loading here: the Weibo, WeChat and QQ binds, and the rename.
        hideLoading();
        if (responseCode != 200) {
            // A failed call shows the server's prompt when the body has one, or else the generic
            // login failure text.
            String message = Utility.parsePrompt(values);
            if (TextUtils.isEmpty(message)) {
                Utility.showToast(this, R.string.toast_login_failed);
            } else {
                Utility.showToastText(this, message);
            }
            return;
        }
        NetSNSUserInfo snsUserInfo = BeanFactory.parseSnsUser(values);
        // The server may ask for a new user name first; the rename answer comes back here too.
        if (snsUserInfo.needChangeUser) {
            // The dialog's submit sends the new name as CODE_RENAME, so the rename answer comes
            // back through this method. If the server still asks for a new name, the open dialog
            // is left as it is.
            showRenameDialog();
            return;
        }
        // Reached after a rename the server accepted, or after a sign-in that needed none.
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }
        if (snsUserInfo.netUserInfo == null) {
            Utility.showToast(this, R.string.toast_login_failed);
            return;
        }
        User user = userCenter.buildUserFromSnsInfo(snsUserInfo);
        // The sign-in fails when the built user has no token or UserCenter refuses it; the result
        // stays unset then.
        if (TextUtils.isEmpty(user.token) || !userCenter.loginUser(user)) {
            Utility.showToast(this, R.string.toast_login_failed);
            return;
        }
        // Tells listeners that a sign-in happened before this screen sets its result and leaves.
        Intent loginIntent = new Intent("com.oblarel.view.TripHomeFragment.LoginAndLogOutBroadCasetReceiver");
        loginIntent.putExtra("isLogin", true);
        sendBroadcast(loginIntent);
        setResult(RESULT_OK);
        // An answer to a rename skips profile completion even for a new account: a new user who
        // had to rename goes straight to openTrip and finish.
        if (snsUserInfo.newUser && requestCode != CODE_RENAME) {
            // A new account completes its profile first; that screen closes this one.
            ImproveUserDataActivity.start(this, tripId, waypointId);
            return;
        }
        openTrip();
        finish();
    }

    private void openTrip() {
        // With the -1 default nothing opens. The waypoint is passed under the key "trackId", and
        // only when it is positive.
        if (tripId > 0) {
            Intent intent = new Intent(this, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            if (waypointId > 0) {
                intent.putExtra("trackId", waypointId);
            }
            startActivity(intent);
        }
    }

    private void showRenameDialog() {
        // Built once and then reused, so its listeners are bound only once and keep reading the
        // same name field.
        if (renameDialog == null) {
            renameDialog = new Dialog(this);
            renameDialog.setContentView(R.layout.rename_dialog);
            // A fully transparent window background, so only the dialog's own layout is drawn.
            renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            final EditText nameInput = (EditText) renameDialog.findViewById(R.id.etUserName);
            Button closeButton = (Button) renameDialog.findViewById(R.id.btnClose);
            Button submitButton = (Button) renameDialog.findViewById(R.id.btnSubmit);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    renameDialog.dismiss();
                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    String newName = nameInput.getText().toString().trim();
                    // A name that is empty after trimming is ignored, with no message.
                    if (!TextUtils.isEmpty(newName)) {
                        showLoading();
                        netUserManager.changeUsername(newName, requestListener, CODE_RENAME);
                    }
                }
            });
        }
        if (!renameDialog.isShowing()) {
            renameDialog.show();
        }
    }

    void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadAnimationDialog(this);
        }
        // Nothing is shown once the screen is finishing, and a second call while the dialog is
        // showing does nothing.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.showAnimated();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissAnimated();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Weibo and QQ handlers first, because their sign-in screens also
        // answer here.
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        tencent.onActivityResult(requestCode, resultCode, data);
        // Passes the phone or registration screen's success on to this screen's caller.
        if ((requestCode == REQUEST_PHONE_LOGIN || requestCode == REQUEST_REGIST) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag.
        if (wechatReceiverRegistered) {
            unregisterReceiver(wechatLoginReceiver);
        }
        hideLoading();
        // Cleared only while it still points here, so a newer sign-in screen that set itself is
        // left alone.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    /**
     * Answer of a QQ sign-in; a successful one carries the token data as a JSON object.
     */
    static class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // Answers that are not JSON objects are ignored.
            if (response instanceof JSONObject) {
                handleJsonResult((JSONObject) response);
            }
        }

        /**
         * Does nothing here; a subclass overrides it to read the token data.
         */
        protected void handleJsonResult(JSONObject response) {
        }

        @Override
        public void onError(UiError error) {
        }

        @Override
        public void onCancel() {
        }
    }
}
