/*
 * Shows one switch per platform, indexed by the platform constants 0 to 3, and keeps the switches,
 * the server and the stored user in step. The stored user's flags are shown first, then the
 * server's check answer replaces them. Turning a switch on starts a connect flow; turning it off
 * sends a disconnect request. Every server answer comes through listener, is posted to the UI
 * thread and is dispatched by handleAnswer on its request code, while SNSBindActivity results
 * arrive in onActivityResult. Both paths set a switch back when a change fails and store the new
 * flag with saveBound when it succeeds, while the updating flag keeps these code-driven switch
 * changes from sending new requests.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetSNSSync;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.SwitchButtonView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Connects the account to Weibo, Tencent Weibo, QQ and WeChat for sharing, or disconnects it.
 * Weibo, Tencent Weibo and QQ connect through their web sign-in (SNSBindActivity), WeChat through
 * the WeChat client.
 */
public class SNSSettingsActivity extends Activity {
    /**
     * Platform indices; they index switches and are added to CODE_REMOVE and REQUEST_BIND.
     */
    private static final int SINA = 0;
    private static final int TENCENT = 1;
    private static final int QQ = 2;
    private static final int WECHAT = 3;

    /**
     * Request codes of the server calls; a disconnect uses 10 plus the platform.
     */
    private static final int CODE_CHECK = 100;
    /**
     * Codes for the WeChat steps, in order: exchanging the sign-in code for a token, then
     * connecting the account with that token.
     */
    private static final int CODE_WECHAT_TOKEN = 101;
    private static final int CODE_WECHAT_CONNECT = 102;
    /**
     * Disconnect codes run from 10 to 13, below the 100-range codes, so handleAnswer can tell them
     * apart by range.
     */
    private static final int CODE_REMOVE = 10;

    /**
     * Request codes of SNSBindActivity, 1000 plus the platform.
     */
    private static final int REQUEST_BIND = 1000;

    /**
     * One switch per platform, filled in onCreate in platform order.
     */
    private final SwitchButtonView[] switches = new SwitchButtonView[4];
    private NetUserManager userManager;
    private UserCenter userCenter;
    private LoadAnimationDialog loadingDialog;
    /**
     * Set while the switches are changed from code, so their listener ignores the change.
     */
    private boolean updating;
    /**
     * Makes sure the receiver is registered at most once, on the first WeChat connect, and that
     * onDestroy unregisters it only if it was registered.
     */
    private boolean wechatReceiverRegistered;

    private HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(final String values, final int requestCode, final int responseCode) {
            // The answer is handled on the UI thread and dropped once the activity is finishing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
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

    /**
     * Takes the sign-in code from the WeChat flow started in connect and exchanges it for a token;
     * an empty code is ignored.
     */
    private BroadcastReceiver wechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("wxlogin_callback_code");
            if (!TextUtils.isEmpty(code)) {
                // The answer to this exchange comes back under CODE_WECHAT_TOKEN.
                userManager.getWechatAccessToken(LoginActivity.WECHAT_APP_ID, LoginActivity.WECHAT_APP_SECRET, code, listener, CODE_WECHAT_TOKEN);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_settings_activity);
        userManager = new NetUserManager(this);
        userCenter = UserCenter.getInstance(this);
        loadingDialog = new LoadAnimationDialog(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_title_sns_settings);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        switches[SINA] = (SwitchButtonView) findViewById(R.id.sb_sns_sina);
        switches[TENCENT] = (SwitchButtonView) findViewById(R.id.sb_sns_tencent);
        switches[QQ] = (SwitchButtonView) findViewById(R.id.sb_sns_qq);
        switches[WECHAT] = (SwitchButtonView) findViewById(R.id.sb_sns_wechat);
        for (int i = 0; i < switches.length; i++) {
            final int platform = i;
            // Each listener keeps its own platform index; changes made while updating is set are
            // ignored, so only taps connect or disconnect.
            switches[i].setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(SwitchButtonView view, boolean checked) {
                    if (!updating) {
                        if (checked) {
                            connect(platform);
                        } else {
                            disconnect(platform);
                        }
                    }
                }
            });
        }

        // When a user is stored, the cached flags show at once; the check request below then
        // replaces them with the server's state.
        User user = userCenter.loadCurrentUser();
        if (user != null) {
            showState(user.isBindSina, user.isBindTencent, user.isBindQq, user.isBindWechat);
        }
        userManager.checkSync(listener, CODE_CHECK);
    }

    private void showState(boolean sina, boolean tencent, boolean qq, boolean wechat) {
        updating = true;
        switches[SINA].setChecked(sina);
        switches[TENCENT].setChecked(tencent);
        switches[QQ].setChecked(qq);
        switches[WECHAT].setChecked(wechat);
        updating = false;
    }

    /**
     * Used to set a switch back after a failed or cancelled change without sending a request.
     */
    private void setSwitch(int platform, boolean checked) {
        updating = true;
        switches[platform].setChecked(checked);
        updating = false;
    }

    private void connect(int platform) {
        if (platform == WECHAT) {
            // The receiver is registered before the WeChat request is sent, so the callback
            // broadcast cannot arrive before it exists.
            if (!wechatReceiverRegistered) {
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps do not reach it.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(wechatReceiver, new IntentFilter("wxlogin_broadcast_action"),
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(wechatReceiver, new IntentFilter("wxlogin_broadcast_action"));
                }
                wechatReceiverRegistered = true;
            }
            // If the WeChat request cannot be sent, the switch is turned back off; otherwise it
            // stays on until the connect answer sets it.
            if (!LoginActivity.sendWechatAuth(this)) {
                Utility.showToast(this, R.string.not_install_weixin);
                setSwitch(WECHAT, false);
            }
            return;
        }
        Intent intent = new Intent(this, SNSBindActivity.class);
        // For example, Tencent (1) opens SNSBindActivity with type 1 and request code 1001.
        intent.putExtra("type", platform);
        startActivityForResult(intent, REQUEST_BIND + platform);
    }

    private void disconnect(int platform) {
        // The dialog stays up until the matching disconnect answer in handleAnswer hides it.
        showLoading();
        int code = CODE_REMOVE + platform;
        switch (platform) {
            case SINA:
                userManager.removeSyncTypeZero(listener, code);
                break;
            case TENCENT:
                userManager.removeSyncTypeTwo(listener, code);
                break;
            case QQ:
                userManager.removeSyncTypeFour(listener, code);
                break;
            // The default branch covers WECHAT, the only index left.
            default:
                userManager.removeSyncTypeSix(listener, code);
                break;
        }
    }

    private void handleAnswer(String values, int requestCode, int responseCode) {
        if (requestCode == CODE_CHECK) {
            // A non-200 answer or a null parse leaves the switches showing the stored flags.
            NetSNSSync sync = responseCode == 200 ? BeanFactory.parseSnsSync(values) : null;
            if (sync != null) {
                // The server's qzone flag drives the QQ switch and the stored QQ flag.
                showState(sync.sina, sync.tencent, sync.qzone, sync.wechat);
                saveBound(SINA, sync.sina);
                saveBound(TENCENT, sync.tencent);
                saveBound(QQ, sync.qzone);
                saveBound(WECHAT, sync.wechat);
            }
        } else if (requestCode == CODE_WECHAT_TOKEN) {
            // The first four values of the parsed token are passed to connectWechat; a null token
            // ends the connect and turns the switch off.
            String[] token = responseCode == 200 ? LoginActivity.parseWechatToken(values) : null;
            if (token != null) {
                showLoading();
                userManager.connectWechat(token[0], token[1], token[2], token[3], listener, CODE_WECHAT_CONNECT);
            } else {
                Utility.showToast(this, R.string.toast_login_failed);
                setSwitch(WECHAT, false);
            }
        } else if (requestCode == CODE_WECHAT_CONNECT) {
            hideLoading();
            // The switch ends up on only if the server accepted the connection with a 200.
            setSwitch(WECHAT, responseCode == 200);
            if (responseCode == 200) {
                saveBound(WECHAT, true);
            } else {
                Utility.showToast(this, R.string.toast_login_failed);
            }
        } else if (requestCode >= CODE_REMOVE && requestCode <= CODE_REMOVE + WECHAT) {
            hideLoading();
            int platform = requestCode - CODE_REMOVE;
            if (responseCode == 200) {
                saveBound(platform, false);
            } else {
                // A failed disconnect turns the switch back on and leaves the stored flag
                // unchanged.
                setSwitch(platform, true);
                Utility.showToast(this, R.string.http_error_netfailed);
            }
        }
    }

    /**
     * Keeps the signed-in user's connection flags in step with the server.
     */
    private void saveBound(int platform, boolean bound) {
        // Without a stored user nothing is saved; the switches still show the new state.
        if (userCenter.loadCurrentUser() == null) {
            return;
        }
        switch (platform) {
            case SINA:
                userCenter.setSinaBind(bound);
                break;
            case TENCENT:
                userCenter.setTencent(bound);
                break;
            case QQ:
                userCenter.setQq(bound);
                break;
            default:
                userCenter.setWechat(bound);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subtracting 1000 maps request codes 1000 to 1002 back to Sina, Tencent and QQ; any other
        // code falls outside 0 to 2 and is ignored.
        int platform = requestCode - REQUEST_BIND;
        if (platform >= SINA && platform <= QQ) {
            // Any result other than RESULT_OK, a cancel included, turns the switch off; only a
            // success is stored.
            boolean bound = resultCode == RESULT_OK;
            setSwitch(platform, bound);
            if (bound) {
                saveBound(platform, true);
            }
        }
    }

    private void showLoading() {
        // Skipped while finishing or when the dialog already shows, so a second call leaves the
        // one dialog as it is.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.showAnimated();
        }
    }

    private void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismissAnimated();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws an exception, so the flag is
        // checked first.
        if (wechatReceiverRegistered) {
            unregisterReceiver(wechatReceiver);
        }
        // Dismisses a dialog still shown for a pending request.
        hideLoading();
    }
}
