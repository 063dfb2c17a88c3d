package com.oblarel.net.bean;

/**
 * The push channel's access token and how long it stays valid, in seconds.
 */
public class NetAccessToken {
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
}
