package com.oblarel.net.bean;

/**
 * The parameters of a WeChat Pay request.
 */
public class NetWxPayInfo {
    public String packageValue;
    public String nonceStr;
    public String partnerId;
    public String prepayId;
    public String sign;
    public String timeStamp;
}
