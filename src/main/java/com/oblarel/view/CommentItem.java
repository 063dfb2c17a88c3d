/*
 * Holds the data for one comment row: the author's user id and name, the comment text, avatar URL,
 * star rating, time string and a private comment, all reached through getters and setters.
 * getViewType returns a fixed code, 5, which the two subclasses override with 11 and 12 so that a
 * list can tell the three kinds apart.
 */
package com.oblarel.view;

public class CommentItem implements IUserInfoItem {
    private long userId;
    private String name;
    private String comment;
    private String imageUrl;
    /**
     * The rating is stored as a float, so fractional values such as 3.5 are kept.
     */
    private float star;
    private String time;
    private String privateComment;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getStar() {
        return star;
    }

    public void setStar(float star) {
        this.star = star;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPrivateComment() {
        return privateComment;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    /**
     * userId and privateComment are not included in this text.
     */
    @Override
    public String toString() {
        return "CommentItemList{" +
                "name='" + name + '\'' +
                ", comment='" + comment + '\'' +
                ", ImageUrl='" + imageUrl + '\'' +
                ", star=" + star +
                ", time='" + time + '\'' +
                '}';
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
