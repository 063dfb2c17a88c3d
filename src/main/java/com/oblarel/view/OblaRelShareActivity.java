/*
 * Shares content to Sina Weibo from a screen with no content of its own except a loading spinner,
 * then closes itself. The one request type acted on, set by launch, picks a path in
 * dispatchRequest: with the Weibo app installed the SDK share runs and its result comes back
 * through onNewIntent or onCreate into onResponse. Otherwise the spinner shows and either a
 * server-stored token is fetched or authorization runs, and then the post goes through the
 * statuses API. The three server calls share one listener, told apart by request codes 100, 101
 * and 102, and each reply is posted onto the Handler created in initViews. Most outcomes,
 * including loss of network, end in closeActivity.
 */
package com.oblarel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetShareManager;
import com.oblarel.net.NetUserManager;
import com.oblarel.sina.ErrorInfo;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description 过渡页，处理sina授权
 */

public class OblaRelShareActivity extends BaseActivity implements IWeiboHandler.Response{
    private RelativeLayout rootLayout;
    private LoadAnimationView loadView;
    private NetUserManager userManager;
    private NetShareManager shareManager;
    private Handler handler;
    private UserCenter userCenter;
    private User user;
    /**
     * Read from the "request_type" extra, or -1 when it is missing; 11 is the only value that
     * starts any work.
     */
    public int requestType;
    private AlertDialog dialog;
    private OblaRelShare share;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    /**
     * Registered at the end of initViews and unregistered in onDestroy; it closes the page when
     * connectivity drops.
     */
    private NetCheckBroadCast netCheckReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("test", "OblaRelShareActivity");
        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);
        initRequestType();
        initViews();
        // A non-null saved state means the activity was recreated, so the Weibo share response
        // carried by the launching intent is handled here instead of in onNewIntent.
        if (savedInstanceState != null) {
            share.getWeiboShareApi().handleWeiboResponse(getIntent(), this);
        }
    }

    /**
     * Lets the first onResume pass; any later resume means the user came back to this page from
     * another screen.
     */
    private boolean isFirstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            // Closes the page 500 ms after such a return, unless a callback has already started
            // finishing it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        closeActivity();
                    }
                }
            }, 500);
        }
    }

    private void initRequestType() {
        requestType = getIntent().getIntExtra("request_type", -1);
        // finish does not stop onCreate, so initViews still runs afterwards; dispatchRequest then
        // does nothing, because -1 matches no case.
        if (-1 == requestType) {
            finish();
        }
    }

    private void closeActivity() {
        // Stops the spinner animation before finishing, so it is not left running.
        hideLoading();//借此消除
        finish();
    }

    /**
     * Always sends request type 11, the only value dispatchRequest acts on.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, OblaRelShareActivity.class);
        intent.putExtra("request_type", 11);
        context.startActivity(intent);
    }

    private void initViews() {
        loadView = new LoadAnimationView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadView.setLayoutParams(params);
        loadView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(loadView);
        loadView.setVisibility(View.INVISIBLE);
        handler = new Handler();
        userManager = new NetUserManager(this);
        shareManager = new NetShareManager(this);
        userCenter = UserCenter.getInstance(this);
        user = userCenter.loadCurrentUser();
        share = OblaRelShare.getInstance();
        // The SDK is initialised before dispatchRequest because every branch there goes through
        // share.
        share.initSianSdk(this);
        dispatchRequest();
        netCheckReceiver = new NetCheckBroadCast();
        registerReceiver(netCheckReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void showLoading() {
        loadView.startLoading();
        loadView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadView.stopLoading();
        loadView.setVisibility(View.GONE);
    }

    private void dispatchRequest() {
        switch (requestType) {
            case 11:
                // With the app installed, the SDK handles the share and no spinner is shown;
                // without it, the share is posted through the web API, with a spinner.
                if (share.isSinaWeiboInstalled(getApplicationContext())) {//如果用户安装了sina微博
                    share.sinaShare(this);
                } else {//如果用户没有安装sina微博
                    showLoading();
                    // With no saved user, or a user not bound to Weibo, authorization runs; a
                    // bound user first asks the server for the stored token (request 101).
                    if (user != null) {
                        if (user.isBindSina) {//如果用户绑定了新浪微博
                            fetchShareAccessToken();
                        } else {//如果用户没有绑定新浪微博
                            sinaAuthorize();
                        }
                    } else {
                        sinaAuthorize();
                    }
                }
                break;
            default:
                break;

        }
    }


    /**
     * sina授权
     */
    private void sinaAuthorize() {
        // On success the new token is sent to the server (request 100) and the share starts at
        // once, without waiting for that reply; an error shows a toast and closes the page, and
        // cancelling also closes it.
        share.sinaAuthor(new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException exception) {
                Utility.showToastText(getApplicationContext(), "授权失败");
                closeActivity();
            }

            @Override
            public void onComplete(Bundle values) {
                // Reads the token and expiry from the authorization bundle under these two keys.
                String accessToken = values.getString("access_token");
                String expires_in = values.getString("expires_in");
                Oauth2AccessToken oauthToken = new Oauth2AccessToken();
                oauthToken.setToken(accessToken);
                oauthToken.setExpiresIn(expires_in);
                bindSinaToken(accessToken, expires_in);
                shareToSina(oauthToken);
            }

            @Override
            public void onCancel() {
                closeActivity();
            }
        });
    }

    /**
     * Request 100: a 200 reply marks the user as bound locally; any other status closes the page.
     */
    private void bindSinaToken(String accessToken, String expires_in) {
        userManager.connectSina(accessToken,
                expires_in, eventListener,
                100);
    }

    /**
     * Request 102, sent after the user acknowledges the rebind dialog; a 200 reply starts
     * authorization again, any other status closes the page.
     */
    private void checkSinaBind() {
        userManager.removeSyncTypeZero(eventListener, 102);
    }

    private void fetchShareAccessToken() {
        // Request 101: a 200 reply is passed to handleTokenResponse, any other status closes the
        // page.
        shareManager.getSnsTokens(101, eventListener);
    }


    /**
     * 弹出alertDialog
     */
    private void showAlertDialog(String tips) {
        // The dialog is built once and cached, so its message is set only when it is built;
        // clicking the button clears the cache.
        if (null == dialog) {
            dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
            dialog.setTitle(R.string.tv_prompt);
            dialog.setMessage(tips);
            dialog.setIcon(0);
            // Not cancelable, so the page can only move on through the button, which starts
            // request 102.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "知道了", new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    OblaRelShareActivity.this.dialog.dismiss();
                    // Cleared so the next call builds a fresh dialog with its own message.
                    OblaRelShareActivity.this.dialog = null;
                    checkSinaBind();
                }
            });
        }
        Utility.showDialogWithOblaRelStyle(dialog);
    }


    /**
     * Expects a JSON object with a "sina" object holding "access_token". When that object is
     * present its token is used for the share (only the token is set, no expiry); a missing "sina"
     * object or invalid JSON falls back to authorization.
     */
    private void handleTokenResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json != null) {
                JSONObject sinaJson = json.optJSONObject("sina");
                if (sinaJson != null) {
                    String sinaAccessToken = sinaJson.optString("access_token");
                    Oauth2AccessToken oauthToken = new Oauth2AccessToken();
                    oauthToken.setToken(sinaAccessToken);
                    shareToSina(oauthToken);
                } else {
                    sinaAuthorize();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sinaAuthorize();
        }
    }

    /**
     * The statuses API must be set up with the token before sinaShareNotApp uses it.
     */
    private void shareToSina(Oauth2AccessToken oauthToken) {
        share.initStatusesApi(this, oauthToken);
        share.sinaShareNotApp(weiboRequestListener);
    }

    /**
     * Both callbacks post their work to handler so that the toasts, dialog and closing run through
     * the main-thread Handler.
     */
    private RequestListener weiboRequestListener = new RequestListener() {
        @Override
        public void onWeiboException(final WeiboException exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ErrorInfo errorInfo = ErrorInfo.parse(exception.getMessage());
                    // These two error codes show the rebind dialog and keep the page open; every
                    // other error closes it.
                    if ("21314".equals(errorInfo.errorCode)
                            || "21315".equals(errorInfo.errorCode)) {//若分享到sina的bind失效，则需重新授权
                        showAlertDialog("分享到新浪微博的绑定失效，需要重新绑定");
                    } else {
                        closeActivity();
                    }
                }
            });

        }

        @Override
        public void onComplete(final String content) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Success is judged only by whether the reply starts with {"created_at";
                    // anything else, including an empty reply, gives a failure toast, and the page
                    // closes in every case.
                    if (!TextUtils.isEmpty(content)) {//若分享成功sina会返回相应json信息
                        Logger.debug("test", content);
                        if (content.startsWith("{\"created_at\"")) {//http请求成功
                            Utility.showToastText(getApplicationContext(), "分享成功");
                        } else {
                            Utility.showToastText(getApplicationContext(), "分享失败");
                        }
                    } else {
                        Utility.showToastText(getApplicationContext(), "分享失败");
                    }
                    closeActivity();
                }
            });
        }
    };
    /**
     * Shared by requestbindSinaToken, fetchShareAccessToken and checkSinaBind; onStart and
     * onReturnBytes do nothing.
     */
    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int state) {

        }

        @Override
        public void onReturnValues(final String str, final int requestCode, final int statusCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (requestCode) {
                        case 100:
                            if (statusCode == 200) {
                                // A successful bind does not close the page; the share started in
                                // parallel closes it through weiboRequestListener.
                                userCenter.setSinaBind(true);
                            } else {
                                closeActivity(); //绑定失败就直接关闭
                            }
                            break;
                        case 102:
                            if (statusCode == 200) {
                                sinaAuthorize();
                            } else {
                                closeActivity();
                            }
                            break;
                        case 101:
                            if (statusCode == 200) {
                                Logger.i("test", "getaccesstoken");
                                handleTokenResponse(str);
                            } else {
                                closeActivity();
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
        }

        @Override
        public void onReturnBytes(byte[] bytes, int type, int what) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the SSO handler, which completes authorization when it came back
        // through another activity; it is null when no such authorization was started.
        if (share.getSsoHandler() != null) {
            share.getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // The Weibo app returns the share result as a new intent to this activity, and
        // handleWeiboResponse routes it to onResponse.
        share.getWeiboShareApi().handleWeiboResponse(intent, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked against null so the unregister only runs when a receiver was created in
        // initViews.
        if (netCheckReceiver != null) {
            unregisterReceiver(netCheckReceiver);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        Logger.debug("test", "errcode " + baseResponse.errCode);
        // Code 0 is success and 2 is failure; both are recorded as a share event with their own
        // label. Code 1 is cancel, which only shows a toast. The page closes whatever the code.
        switch (baseResponse.errCode) {
            case 0:
                Utility.showToastText(getApplicationContext(), "分享成功");
                TCAgent.onEvent(this, getString(R.string.tc_event_state_sharetoweibo), getString(R.string.tc_label_sharesuccess));
                break;
            case 1:
                Utility.showToastText(getApplicationContext(), "分享取消");
                break;
            case 2:
                Utility.showToastText(getApplicationContext(), "分享失败");
                TCAgent.onEvent(this, getString(R.string.tc_event_state_sharetoweibo), getString(R.string.tc_label_sharefail));
                break;
            default:
                break;
        }
        closeActivity();
    }

    private class NetCheckBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action before reading connectivity, so any other broadcast is ignored.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();
                // No active network, or one reported as unavailable, closes the page.
                if (networkInfo == null || !networkInfo.isAvailable()) {
                    // 无网络连接时关闭页面
                    closeActivity();
                }
            }
        }
    }
}
