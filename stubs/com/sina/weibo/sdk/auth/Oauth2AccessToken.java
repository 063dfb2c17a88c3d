/*
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken: an access token and its lifetime in
 * seconds as the authorization gave them.
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {

    private String token;
    private String expiresIn;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
}
