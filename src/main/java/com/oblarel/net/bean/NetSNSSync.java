package com.oblarel.net.bean;

/**
 * Per-platform share flags, all false until set.
 */
public class NetSNSSync {
    public boolean wechat;
    public boolean sina;
    public boolean qzone;
    public boolean douban;
    public boolean tencent;
    public boolean renren;
}
