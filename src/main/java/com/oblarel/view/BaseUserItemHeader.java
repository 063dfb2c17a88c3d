/*
 * Mutable holder for a user header's fields (fan and follow counts, avatar and cover image URLs, a
 * show-V flag, name, description and level), with plain getters and setters that do no checks.
 */
package com.oblarel.view;

/**
 * 用户信息头
 */

public class BaseUserItemHeader {

    protected int fansCount;
    protected int followsCount;
    protected String photoUrl;
    protected String coverUrl;
    /**
     * The getter is isShowV and the setter setIsShowV.
     */
    protected boolean isShowV;
    protected String userName;
    protected String userDes;
    /**
     * Kept as text, not a number.
     */
    protected String level;

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getFollowsCount() {
        return followsCount;
    }

    public void setFollowsCount(int followsCount) {
        this.followsCount = followsCount;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public boolean isShowV() {
        return isShowV;
    }

    public void setIsShowV(boolean isShowV) {
        this.isShowV = isShowV;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDes() {
        return userDes;
    }

    public void setUserDes(String userDes) {
        this.userDes = userDes;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
