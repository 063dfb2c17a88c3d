/*
 * Handles the QQ login response: reads access_token, openid and expires_in, stores them joined by
 * LoginActivity's separator in qqToken, shows loading, sends them to bindQqV2 with action 4, then
 * logs out of the Tencent session.
 */
package com.oblarel.view;

import org.json.JSONObject;

class QqLoginListener extends LoginActivity.BaseUiListener {

  LoginActivity loginActivity;

  @Override protected void handleJsonResult(JSONObject response) {
    String token = response.optString("access_token");
    String openId = response.optString("openid");
    String expires = response.optString("expires_in");
    StringBuffer sb = new StringBuffer();
    sb.append(token).append(loginActivity.separator).append(openId)
        .append(loginActivity.separator).append(expires);
    loginActivity.qqToken = sb.toString();

    loginActivity.showLoading();
    loginActivity.netUserManager.bindQqV2(token, openId, expires, "0", loginActivity.requestListener, 4);
    loginActivity.tencent.logout(loginActivity);
  }
}
