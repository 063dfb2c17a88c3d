package com.oblarel.net.bean;

/**
 * A private message between two users.
 */
public class NetPrivateMessage {
    public long id;
    public String content;
    public double dateAdded;
    public long sneder_id;
    public boolean has_readed;
    public boolean show_time;
}
