/*
 * Launches WeChat payments through the WeChat open SDK and shows payment errors in one reusable
 * alert dialog. The constructor creates and registers the API handle and builds the dialog once.
 * sendReq copies server-supplied prepay fields into a PayReq.
 */
package com.oblarel.view.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.oblarel.R;
import com.oblarel.net.bean.NetWxPayInfo;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPay {
    private IWXAPI wxApi;
    private AlertDialog dialog;
    private Context context;

    public WXPay(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, "");
        wxApi.registerApp("");
        this.context = context;
        dialog = new AlertDialog.Builder(context, R.style.OblaRelAlerDialogStyle).create();
        dialog.setTitle(R.string.tv_prompt);
    }

    /**
     * The payment outcome is not returned here; it comes back through the SDK's own response
     * callback.
     */
    public void sendReq(NetWxPayInfo wxInfo) {
        PayReq req = new PayReq();
        req.appId = "";
        req.sign = wxInfo.sign;
        req.nonceStr = wxInfo.nonceStr;
        req.packageValue = wxInfo.packageValue;
        req.partnerId = wxInfo.partnerId;
        req.prepayId = wxInfo.prepayId;
        req.timeStamp = wxInfo.timeStamp;
        wxApi.sendReq(req);
    }

    public void showError(String errorInfo) {
        Logger.debug("debug", "errorString = " + errorInfo);
        dialog.setMessage(errorInfo);
        // Repeated errors only replace the text of the open dialog instead of stacking new ones.
        if (!dialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(dialog);
        }
    }

    /**
     * 设置确认按钮事件
     */
    public void setConfirmClickListener(
            DialogInterface.OnClickListener onclicklistener) {
        // Replaces any earlier positive button; call it before showError so the first display
        // already has the handler.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.btn_confirm), onclicklistener);
    }
}
