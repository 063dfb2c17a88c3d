/*
 * Holds the data behind one list row of the profile, with getters and setters for id, name, cover
 * URL, counts, dates, flags and sync or offline state. Most numeric and flag fields are public, so
 * they can be written directly as well as through the setters, which store values without any
 * checks. getViewType returns 3, which separates this row from the other item types in the list.
 */
package com.oblarel.view;

public class UserItemList implements IUserInfoItem{
    private long id;
    /**
     * Public fields like this one hold the same values the getters return; a direct write skips
     * nothing, since the setters only assign.
     */
    public int privacySettings;
    public int wayPoint;
    /**
     * The count is kept as a String, like the comment, view and like counts below.
     */
    public String spotCount;
    public int recommendations;
    private int version;
    private String name;
    private String coverUrl;
    public boolean isFeaturedTrip;
    public boolean isHotTrip;
    public boolean isDefault;
    public String commentCount;
    public String viewCount;
    public String likeCount;
    private long date;
    private String dateStr;
    private boolean isShowDateStr;
    private int dayCount;
    public long dateComplete;
    public boolean hasSync;
    public boolean isOffline;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPrivacySettings() {
        return privacySettings;
    }

    public void setPrivacySettings(int privacySettings) {
        this.privacySettings = privacySettings;
    }

    public int getWayPoint() {
        return wayPoint;
    }

    public void setWayPoint(int wayPoint) {
        this.wayPoint = wayPoint;
    }

    public String getSpotCount() {
        return spotCount;
    }

    /**
     * The only setter for spotCount, despite the differing name.
     */
    public void setSpot_count(String spotCount) {
        this.spotCount = spotCount;
    }

    public int getRecommendations() {
        return recommendations;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setRecommendations(int recommendations) {
        this.recommendations = recommendations;
    }

    public long getDateComplete() {
        return dateComplete;
    }

    public void setDateComplete(long dateComplete) {
        this.dateComplete = dateComplete;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public boolean isFeaturedTrip() {
        return isFeaturedTrip;
    }

    public void setIsFeaturedTrip(boolean isFeaturedTrip) {
        this.isFeaturedTrip = isFeaturedTrip;
    }

    public boolean isHotTrip() {
        return isHotTrip;
    }

    public void setIsHotTrip(boolean isHotTrip) {
        this.isHotTrip = isHotTrip;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public long getDate() {
        return date;
    }

    /**
     * date is a long, held apart from the dateStr text and the isShowDateStr flag, which are set
     * on their own.
     */
    public void setDate(long xdate) {
        this.date = xdate;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public boolean isShowDateStr() {
        return isShowDateStr;
    }

    public void setIsShowDateStr(boolean isShowDateStr) {
        this.isShowDateStr = isShowDateStr;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public boolean isHasSync() {
        return hasSync;
    }

    public void setHasSync(boolean hasSync) {
        this.hasSync = hasSync;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    @Override
    public int getViewType() {
        // View type 3; the adapter compares this against 0, 1, 2, 4 and 8 returned by the other
        // items.
        return 3;
    }
}
