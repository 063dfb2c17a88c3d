package com.oblarel.net.bean;

/**
 * The answer to a login: the user, the SNS account info, the token and whether the user is new.
 */
public class NetSNSUserInfo {
    public boolean newUser;
    public boolean needChangeUser;
    public NetUserInfo netUserInfo;
    public NetUserInfo netSSOInfo;
    public NetUserInfo netUser;
    public NetToken netToken;
}
