package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of a trip's comments and the id of the trip's owner.
 */
public class NetTripComments {
    public boolean hasMore;
    public long ownerId;
    public List<NetTripComment> comments;
}
