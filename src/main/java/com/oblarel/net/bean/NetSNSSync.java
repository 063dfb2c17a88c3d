/*
 * Holds one boolean flag per social platform in a Serializable bean.
 */
package com.oblarel.net.bean;

import java.io.Serializable;

public class NetSNSSync implements Serializable {
    public boolean wechat;
    public boolean sina;
    public boolean qzone;
    public boolean douban;
    public boolean tencent;
    public boolean renren;
}
