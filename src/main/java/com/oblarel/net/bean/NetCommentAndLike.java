package com.oblarel.net.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments and likes of an item, with the id of the item's owner.
 */
public class NetCommentAndLike {
    public int commentCount;
    public int likeCount;
    public boolean liked;
    public long ownerId;
    public ArrayList<NetComment> comments;
    public List<NetUser> likeUsers;
}
