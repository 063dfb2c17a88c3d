package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of the private messages with one user, oldest_id being the oldest message on the page.
 */
public class NetPrivateMessages {
    public NetUser sender;
    public long oldest_id;
    public List<NetPrivateMessage> privateLetters;
}
