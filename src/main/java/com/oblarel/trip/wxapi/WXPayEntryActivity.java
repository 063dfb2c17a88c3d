/*
 * Receives WeChat pay results: onCreate and onNewIntent hand each Intent to the SDK, which calls
 * back onResp. A pay response with ERR_OK sets the static paySuccess flag and sends the
 * action_wxpay_callback_msg broadcast. Cancel and communication errors clear the flag, and any
 * other code leaves it unchanged. The activity finishes after every response.
 */
package com.oblarel.trip.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    public static boolean paySuccess = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when the running activity is reused for a new result,
        // before that Intent is passed to the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests coming from WeChat are ignored by this activity.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses that are not pay results change no state; the activity only finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                paySuccess = true;
                Intent intent = new Intent();
                intent.setAction("action_wxpay_callback_msg");
                sendBroadcast(intent);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL || resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                paySuccess = false;
            }

        }
        finish();
    }
}
