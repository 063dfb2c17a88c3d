package com.oblarel.view.display;

/**
 * Function bar closing a spot: comment and favorite counts, and the image shared with the spot.
 */
public class DisplayItemFunc extends BaseDisplayItem {
    private int commentsCount;
    private int favoriteCount;

    @Override
    public int getType() {
        return TYPE_FUNC;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getCommentCount() {
        return commentsCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public int getCollectionCount() {
        return favoriteCount;
    }
}
