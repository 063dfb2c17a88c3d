/*
 * Receives callbacks from the WeChat SDK. A message opened from WeChat becomes in-app navigation.
 * A successful login returns its auth code through a package-limited broadcast. Share results
 * update the static shareSuccess flag and record an analytics event. onCreate registers the app
 * and passes the launching Intent to handleIntent, which calls back onReq or onResp on this
 * activity.
 */
package com.oblarel.trip.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.oblarel.trip.R;
import com.oblarel.utility.IntentUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.DestinationPoiDetailActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    /**
     * Static so other screens can read the outcome of the last share after this activity has
     * finished; it is set true only for ERR_OK.
     */
    public static boolean shareSuccess = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // handleIntent needs the api created and registered just above; it parses the launching
        // Intent and calls back onReq or onResp.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("TAG", "req" + req.getType());
        switch (req.getType()) {
            // Only the show-message command is handled; any other request is ignored and the
            // activity is not finished here.
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                if (req != null && req instanceof ShowMessageFromWX.Req) {
                    ShowMessageFromWX.Req showMessageReq = (ShowMessageFromWX.Req) req;
                    WXMediaMessage wxMsg = showMessageReq.message;
                    if (wxMsg != null) {
                        // The media object is cast to WXAppExtendObject, whose extInfo carries a
                        // URL-encoded link.
                        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
                        if (obj != null) {
                            String extInfo = obj.extInfo;
                            if (!TextUtils.isEmpty(extInfo)) {
                                Log.d("TAG", "extInfo = " + extInfo);
                                String decodeString = null;
                                try {
                                    // A malformed percent sequence makes decode throw
                                    // IllegalArgumentException, which finishes the activity
                                    // without navigating anywhere.
                                    decodeString = URLDecoder.decode(extInfo, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Logger.e(e.toString());
                                } catch (IllegalArgumentException e) {
                                    Logger.e(e.toString());
                                    finish();
                                    return;
                                }
                                // Links without the custom scheme get it prepended so that
                                // Uri.parse sees a host and a query. For example,
                                // "destination?type=5&id=42" becomes a link with host destination,
                                // type 5 and id 42.
                                if (!decodeString.startsWith("breadtravel://")) {
                                    decodeString = "breadtravel://" + decodeString;
                                }
                                Uri uri = Uri.parse(decodeString);
                                // Destination links of type 5 open the POI detail screen directly,
                                // passing their type and id. Any other link becomes an ACTION_VIEW
                                // Intent, which is started only when IntentUtils reports it
                                // available.
                                if (uri != null && "destination".equals(uri.getHost())
                                        && "5".equals(uri.getQueryParameter("type"))) {
                                    Intent intent = new Intent(this, DestinationPoiDetailActivity.class);
                                    intent.putExtra("type", uri.getQueryParameter("type"));
                                    intent.putExtra("id", uri.getQueryParameter("id"));
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    if (IntentUtils.isIntentAvailable(this, intent)) {
                                        startActivity(intent);
                                    }
                                }
                                finish();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Login responses go to handleAuthResp; every other response is treated as a share result.
        if (resp instanceof SendAuth.Resp) {
            handleAuthResp(resp);
        } else {
            // User cancel, auth denied and any unlisted code all count as a failed share; only
            // ERR_OK shows the success toast.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL: // 分享取消
                    shareSuccess = false;
                    TCAgent.onEvent(this, getString(R.string.tc_event_state_sharetowechat), getString(R.string.tc_label_sharefail));  // 分享成功率
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED: // 分享拒绝
                    shareSuccess = false;
                    TCAgent.onEvent(this, getString(R.string.tc_event_state_sharetowechat), getString(R.string.tc_label_sharefail));  // 分享成功率
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    Utility.showToast(getApplicationContext(), R.string.toast_share_success);
                    shareSuccess = true;
                    TCAgent.onEvent(this, getString(R.string.tc_event_state_sharetowechat), getString(R.string.tc_label_sharesuccess));  // 分享成功率
                    break;
                default:
                    shareSuccess = false;
                    TCAgent.onEvent(this, getString(R.string.tc_event_state_sharetowechat), getString(R.string.tc_label_sharefail));  // 分享成功率
                    break;
            }
        }
        // Closes the activity after every response, whether it came from a login or a share.
        finish();
    }

    private void handleAuthResp(BaseResp resp) {
        // Failed logins send nothing, so the broadcast only ever carries a success code.
        // setPackage limits delivery to this app, and the code travels under the
        // wxlogin_callback_code extra.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = ((SendAuth.Resp) resp).code;
            Intent intent = new Intent();
            intent.putExtra("wxlogin_callback_code", code);
            intent.setAction("wxlogin_broadcast_action");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }
}
