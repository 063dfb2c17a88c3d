package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of notifications with the unread counts.
 */
public class NetMessages {
    public boolean isMore;
    public int messageCount;
    public int friendsCount;
    public int privateMessageCount;
    public int commentsCount;
    public List<NetMessage> messages;
}
