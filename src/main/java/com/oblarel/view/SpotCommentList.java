/*
 * Data holder for the comments and likes of a spot or story. getCommentList and getLikeUsers
 * return the same lists as getComments and getLikes. The counts are set apart from the lists and
 * are not derived from their sizes.
 */
package com.oblarel.view;

import com.oblarel.bean.SpotComment;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments and likes of a spot or life story, with the totals the server reports.
 */
public class SpotCommentList {
    private int commentCount;
    private int likeCount;
    /**
     * Both lists start empty; the getters return the stored list itself, so changes through it
     * change this object, and a setter may store null.
     */
    private List<SpotCommentBean> comments = new ArrayList<>();
    private List<SpotComment> likes = new ArrayList<>();

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public List<SpotCommentBean> getComments() {
        return comments;
    }

    public void setComments(List<SpotCommentBean> comments) {
        this.comments = comments;
    }

    public List<SpotCommentBean> getCommentList() {
        return comments;
    }

    public List<SpotComment> getLikes() {
        return likes;
    }

    public void setSpotLikes(List<SpotComment> likes) {
        this.likes = likes;
    }

    public List<SpotComment> getLikeUsers() {
        return likes;
    }
}
