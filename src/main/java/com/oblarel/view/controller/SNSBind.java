/*
 * Keeps three share toggles (Sina Weibo, Tencent Weibo, QQ Zone) on a host activity in step with
 * the user's linked accounts. A tap turns sharing off, turns it on when the stored user already
 * has that service linked, or starts authorization: SDK single sign-on, or SNSBindActivity started
 * for result with request codes 1001, 1002 and 1003. Tokens from SDK callbacks go to the server
 * through NetUserManager with eventListener. Its replies are posted to handler, which updates
 * UserCenter and the icon. The host activity must forward onActivityResult here so both SDK
 * callbacks and SNSBindActivity results arrive.
 */
package com.oblarel.view.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.AddAndEditTipsActivity;
import com.oblarel.view.LoginActivity;
import com.oblarel.view.SNSBindActivity;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

import org.json.JSONObject;

public class SNSBind {
    private Activity activity;
    private ImageView sinaImage;
    private ImageView tencentImage;
    private ImageView qzoneImage;
    /**
     * Decides whether the Qzone view is looked up and wired; when false, qzoneImage stays null, so
     * setQzoneBind and the 1003 result branch must not run.
     */
    public boolean hasQzone;       //是否有qq
    /**
     * Selects the alternate "_for_tripsetting" drawables for the Sina and Tencent icons; Qzone has
     * no such variant.
     */
    public boolean tripSetting;
    private SsoHandler ssoHandler;
    private AuthInfo authInfo;
    private Tencent tencent;

    private ProgressDialog progressDialog;
    NetUserManager netUserManager;
    private UserCenter userCenter;

    /**
     * These codes serve both as request codes passed to NetUserManager and as msg.arg1 values read
     * by handler, so they must stay distinct.
     */
    private final int networkErrorCode = -1;
    private final int sinaType = 0;
    private final int tencentType = 1;
    private final int qzoneType = 2;

    private final int statusIdle = 0;
    private final int statusBusy = 1;

    /**
     * These track whether each icon is currently selected for sharing, which can differ from
     * whether the account is linked in UserCenter.
     */
    public boolean sinaBound = false;
    public boolean tencentBound = false;
    public boolean qzoneBound = false;
    /**
     * While set, only Sina tapping is blocked; Tencent and Qzone ignore it.
     */
    private boolean privacy = false;

    /**
     * On success the token and expiry from the SSO bundle are sent to the server under sinaType;
     * the progress dialog shown by sinaClick stays up until handler gets the reply, while errors
     * and cancel close it here.
     */
    WeiboAuthListener weiboListener = new WeiboAuthListener() {
        @Override
        public void onWeiboException(WeiboException arg0) {
            dismissProgress();
        }
        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expire = values.getString("expires_in");
            netUserManager.connectSina(token, expire, eventListener, sinaType);
        }
        @Override
        public void onCancel() {
            dismissProgress();
        }

    };


    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs SNSBind. arg1 picks the service and arg2 is 1 only for a 200 reply; e.g. arg1 0,
     * arg2 1 marks Sina linked in UserCenter and selects its icon.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Logger.debug("debug", "msg.arg1 = " + msg.arg1 + "; msg.arg2 = " + msg.arg2);

            // The error message only toasts: -1 matches no service branch, and the progress is
            // closed by the second message eventListener sends right after.
            if (msg.arg1 == networkErrorCode) {
                Utility.showToast(activity, R.string.toast_error_network);
            }

            if (msg.arg1 == sinaType) {
                dismissProgress();
                if (msg.arg2 == 1) {
                    userCenter.setSinaBind(true);
                    setSinaBind(true);
                }
            }
            if (msg.arg1 == tencentType) {
                dismissProgress();
                if (msg.arg2 == 1) {
                    userCenter.setTencent(true);
                    setTencentBind(true);
                }
            }
            if (msg.arg1 == qzoneType) {
                dismissProgress();
                if (msg.arg2 == 1) {
                    userCenter.setQq(true);
                    setQzoneBind(true);
                }
            }
        }
    };

    /**
     * A returnCode of 0 is treated as a network failure. Example: returnCode 0, requestCode 2
     * posts a toast message, then arg1 2 with arg2 0, so the progress closes and Qzone stays
     * unselected.
     */
    HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onReturnValues(String values, int requestCode, int returnCode) {

            Message msg = new Message();
            Logger.debug("debug", "requestCode = " + requestCode + "; returnCode = " + returnCode + "; values = " + values);
            if (returnCode == 0) {
                msg.arg1 = networkErrorCode;
                handler.sendMessage(msg);
                // A Message handed to sendMessage belongs to the queue and must not be changed
                // afterwards, so a fresh one carries the service result.
                msg = new Message();
            }

            msg.arg1 = requestCode;
            // Any other request code leaves arg2 at its default 0.
            if (requestCode == sinaType || requestCode == tencentType || requestCode == qzoneType) {
                if (returnCode == 200) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = 0;
                }
            }

            handler.sendMessage(msg);
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {
        }

        @Override
        public void onStart(int requestCode) {
        }
    };

    /**
     * initViews uses findViewById, so the activity's layout must already be set before
     * construction; tripSetting stays false here.
     */
    public SNSBind(Activity activity, boolean hasQzone) {
        this.activity = activity;
        this.hasQzone = hasQzone;
        initViews();
        bindClickListeners();
    }

    public SNSBind(Activity activity, boolean hasQzone, boolean tripSetting) {
        this.activity = activity;
        this.hasQzone = hasQzone;
        this.tripSetting = tripSetting;
        initViews();
        bindClickListeners();
    }

    /**
     * Besides flipping the flag and drawable, this pushes the new state to AddAndEditTipsActivity
     * when that is the host.
     */
    public void setSinaBind(boolean isBind) {
        this.sinaBound = isBind;
        if (isBind) {
            if (tripSetting) {
                this.sinaImage.setImageResource(R.drawable.sina_round_selected_for_tripsetting);
            } else {
                this.sinaImage.setImageResource(R.drawable.sina_round_selected);
            }
        } else {
            if (tripSetting) {
                this.sinaImage.setImageResource(R.drawable.sina_round_unselected_for_tripsetting);
            } else {
                this.sinaImage.setImageResource(R.drawable.sina_round_unselected);
            }
        }
        notifySinaChanged(sinaBound);
    }

    public void setTencentBind(boolean isBind) {
        this.tencentBound = isBind;
        if (isBind) {
            if (tripSetting) {
                this.tencentImage.setImageResource(R.drawable.tencent_round_selected_for_tripsetting);
            } else {
                this.tencentImage.setImageResource(R.drawable.tencent_round_selected);
            }

        } else {
            if (tripSetting) {
                this.tencentImage.setImageResource(R.drawable.tencent_round_unselected_for_tripsetting);
            } else {
                this.tencentImage.setImageResource(R.drawable.tencent_round_unselected);
            }

        }
        notifyTencentChanged(tencentBound);

    }

    /**
     * Unlike the Sina and Tencent setters, this neither uses tripSetting drawables nor notifies
     * the host.
     */
    public void setQzoneBind(boolean isBind) {
        this.qzoneBound = isBind;
        if (isBind) {

            this.qzoneImage.setImageResource(R.drawable.qzone_round_selected);
        } else {

            this.qzoneImage.setImageResource(R.drawable.qzone_round_unselected);
        }
    }

    /**
     * While true, sinaClick only shows a toast.
     */
    public void setPrivacy(boolean isPrivacy) {
        privacy = isPrivacy;
    }

    private void initViews() {
        sinaImage = (ImageView) activity.findViewById(R.id.ivShareSina);
        tencentImage = (ImageView) activity.findViewById(R.id.ivShareTencent);
        // The Tencent icon is hidden, but its click listener is still attached and TencentClick
        // can still be called by the host.
        tencentImage.setVisibility(View.INVISIBLE);

        if (hasQzone) {
            qzoneImage = (ImageView) activity.findViewById(R.id.ivShareQzone);
        }

        // The SsoHandler is created once and reused, because onActivityResult must hand results to
        // the same instance that started authorization.
        authInfo = new AuthInfo(activity, "", "http://travel.example/accounts/sina_oauth2_callback/", null);
        ssoHandler = new SsoHandler(activity, authInfo);
        progressDialog = new ProgressDialog(activity);
        netUserManager = new NetUserManager(activity);
        userCenter = UserCenter.getInstance(activity);
    }

    private void bindClickListeners() {
        sinaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // The analytics agent is told of each click before the real handler runs.
                VdsAgent.onClick(this, v);
                sinaClick(v);
            }
        });

        tencentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                TencentClick(v);
            }
        });


        if (hasQzone) {
            qzoneImage.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Three outcomes: deselect, select directly when the stored user already has
                    // QQ linked, or authorize through the QQ app if installed or SNSBindActivity
                    // otherwise.
                    if (qzoneBound) {
                        ((ImageView) v).setImageResource(R.drawable.qzone_round_unselected);
                        qzoneBound = false;
                    } else {
                        if (!UserCenter.getInstance(activity).loadCurrentUser().isBindQq) {
                            if (LoginActivity.isQQInstalled(activity)) {
                                showProgress();
                                loginQzone();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(activity, SNSBindActivity.class);
                                intent.putExtra("type", 2);
                                activity.startActivityForResult(intent, 1003);
                            }

                        } else {
                            ((ImageView) v).setImageResource(R.drawable.qzone_round_selected);
                            qzoneBound = true;
                        }
                    }

                }
            });
        }

    }

    /**
     * A null view means a call from code, which falls back to sinaImage so the same drawable logic
     * applies.
     */
    public void sinaClick(View v) {
        if (v == null) {
            v = sinaImage;
        }
        if (privacy) {
            Utility.showToast(activity, R.string.toast_trip_private_no_share);
        } else if (sinaBound) {
            if (tripSetting) {
                ((ImageView) v).setImageResource(R.drawable.sina_round_unselected_for_tripsetting);
            } else {
                ((ImageView) v).setImageResource(R.drawable.sina_round_unselected);
            }
            this.sinaBound = false;
            notifySinaChanged(sinaBound);
        } else {
            // The stored user is reloaded on each tap; only an unlinked account triggers SSO, or
            // SNSBindActivity with request 1001 when SSO is unavailable.
            if (!UserCenter.getInstance(activity).loadCurrentUser().isBindSina) {
                if (LoginActivity.isSinaSsoAvailable(activity)) {
                    showProgress();
                    ssoHandler.authorize(weiboListener);

                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, SNSBindActivity.class);
                    intent.putExtra("type", 0);
                    activity.startActivityForResult(intent, 1001);
                }
            } else {
                if (tripSetting) {
                    ((ImageView) v).setImageResource(R.drawable.sina_round_selected_for_tripsetting);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.sina_round_selected);
                }
                this.sinaBound = true;
                notifySinaChanged(sinaBound);
            }
        }
    }


    /**
     * Same null-view fallback as sinaClick, but with no privacy check.
     */
    public void TencentClick(View v) {
        if (v == null) {
            v = tencentImage;
        }

        if (tencentBound) {
            if (tripSetting)
                ((ImageView) v).setImageResource(R.drawable.tencent_round_unselected_for_tripsetting);
            else
                ((ImageView) v).setImageResource(R.drawable.tencent_round_unselected);
            tencentBound = false;
            notifyTencentChanged(tencentBound);
        } else {
            if (!UserCenter.getInstance(activity).loadCurrentUser().isBindTencent) {
                // Returns early so the icon stays unselected until authorization succeeds and
                // handler selects it.
                loginTencentWeibo();
                return;
            }

            if (tripSetting) {
                ((ImageView) v).setImageResource(R.drawable.tencent_round_selected_for_tripsetting);

            } else {
                ((ImageView) v).setImageResource(R.drawable.tencent_round_selected);
            }
            tencentBound = true;
            notifyTencentChanged(tencentBound);
        }

    }

    private void showProgress() {


        // Skipping a finishing activity avoids showing a dialog on a closing window; the isShowing
        // check prevents showing it twice.
        if (!activity.isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (!activity.isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 通知分享帖子界面改变状态
     */
    private void notifySinaChanged(boolean isBider) {
        // Matches the exact simple class name, so only that host class receives the state change.
        if ("AddAndEditTipsActivity".equals(activity.getClass().getSimpleName())) {
            ((AddAndEditTipsActivity) activity).clickSian(isBider);
        }
    }

    private void notifyTencentChanged(boolean isBider) {
        if ("AddAndEditTipsActivity".equals(activity.getClass().getSimpleName())) {
            ((AddAndEditTipsActivity) activity).clickTencent(isBider);
        }
    }

    /**
     * Casts the SDK response to JSONObject and hands it to onJsonResult for subclasses; error and
     * cancel close the progress, while success leaves that to handler.
     */
    class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            onJsonResult((JSONObject) response);
        }

        protected void onJsonResult(JSONObject jsonObject) {
        }

        @Override
        public void onError(UiError e) {
            dismissProgress();
        }

        @Override
        public void onCancel() {
            dismissProgress();
        }

    }

    private void loginQzone() {

        // Kept in a field so onActivityResult can forward the QQ login result to this instance.
        tencent = Tencent.createInstance("", activity);

        tencent.login(activity, "all", new BaseUiListener() {
            @Override
            protected void onJsonResult(JSONObject jsonObject) {


                // optString does not throw on a missing key, so a malformed response still reaches
                // the server call.
                String token = jsonObject.optString("access_token");
                String openid = jsonObject.optString("openid");
                String expire = jsonObject.optString("expires_in");
                netUserManager.connectQq(token, openid, expire, eventListener,
                        qzoneType);
            }
        });

    }

    /**
     * Two outcomes open SNSBindActivity with request 1002: no Tencent Weibo app and a version
     * mismatch. On success the progress is shown and three token fields go to the server under
     * tencentType.
     */
    private void loginTencentWeibo() {

        AuthHelper.register(activity, Long.valueOf("")
                .longValue(), "", new OnAuthListener() {
            @Override
            public void onWeiBoNotInstalled() {
                Intent intent = new Intent();
                intent.setClass(activity, SNSBindActivity.class);
                intent.putExtra("type", 1);
                activity.startActivityForResult(intent, 1002);
            }

            @Override
            public void onAuthFail(int arg0, String arg1) {
                Utility.showToast(activity, R.string.toast_login_failed);
            }

            @Override
            public void onWeiboVersionMisMatch() {
                Intent intent = new Intent();
                intent.setClass(activity, SNSBindActivity.class);
                intent.putExtra("type", 1);
                activity.startActivityForResult(intent, 1002);
            }

            @Override
            public void onAuthPassed(String arg0, WeiboToken arg1) {
                showProgress();
                netUserManager.getWechatAccessToken(arg1.a, arg1.d, arg1.b,
                        eventListener, tencentType);

            }
        });
        // The listener must be registered before auth starts, because every outcome of
        // authorization is delivered only through it.
        AuthHelper.auth(activity, "");

    }

    /**
     * SDK forwarding runs before the request-code checks. The Qzone SDK gets results only after
     * loginQzone has created tencent. For SNSBindActivity results, RESULT_OK selects the icon, and
     * any other code, including a back press, unselects it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);

        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                sinaBound = true;

                if (tripSetting) {
                    sinaImage.setImageResource(R.drawable.sina_round_selected_for_tripsetting);
                } else {
                    sinaImage.setImageResource(R.drawable.sina_round_selected);
                }

            } else {
                sinaBound = false;
                if (tripSetting) {
                    sinaImage.setImageResource(R.drawable.sina_round_unselected_for_tripsetting);
                } else {
                    sinaImage.setImageResource(R.drawable.sina_round_unselected);
                }

            }
            // Only the Sina and Tencent branches notify the host; the 1003 branch below does not.
            notifySinaChanged(sinaBound);
        }

        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                tencentBound = true;
                if (tripSetting) {
                    tencentImage.setImageResource(R.drawable.tencent_round_selected_for_tripsetting);
                } else {
                    tencentImage.setImageResource(R.drawable.tencent_round_selected);
                }
            } else {
                tencentBound = false;
                if (tripSetting) {
                    tencentImage.setImageResource(R.drawable.tencent_round_unselected_for_tripsetting);
                } else {
                    tencentImage.setImageResource(R.drawable.tencent_round_unselected);
                }
            }
            notifyTencentChanged(tencentBound);
        }

        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                qzoneBound = true;
                qzoneImage.setImageResource(R.drawable.qzone_round_selected);
            } else {
                qzoneBound = false;
                qzoneImage.setImageResource(R.drawable.qzone_round_unselected);
            }
        }
    }

}
