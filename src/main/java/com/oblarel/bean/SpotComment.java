package com.oblarel.bean;

import java.io.Serializable;

/**
 * A user who liked or commented on a spot, as shown in the avatar rows of a story.
 */
public class SpotComment implements Serializable {
    private long id;
    private String name;
    private String avatarUrl;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
