package com.oblarel.net.bean;

/**
 * Which push notifications the user wants.
 */
public class NetPushNotificationSetting {
    public boolean comment;
    public boolean like;
    public boolean startTrip;
    public boolean addFriend;
    public boolean privateMessage;
    public boolean hotContent;
}
