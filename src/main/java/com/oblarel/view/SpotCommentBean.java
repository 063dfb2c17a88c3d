/*
 * Plain data holder for one comment. getCommentId, getCreatedTime and getUser are second names for
 * getId, getTime and getNetUser and return the same fields.
 */
package com.oblarel.view;

import com.oblarel.net.bean.NetUser;

/**
 * One comment on a spot or life story: id, text, creation time (milliseconds as decimal text) and
 * its author.
 */
public class SpotCommentBean {
    private String id;
    private String content;
    /**
     * Kept as text, as the server sends it; nothing here parses it.
     */
    private String time;
    private NetUser netUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommentId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCreatedTime() {
        return time;
    }

    public NetUser getNetUser() {
        return netUser;
    }

    public void setNetUser(NetUser netUser) {
        this.netUser = netUser;
    }

    public NetUser getUser() {
        return netUser;
    }
}
