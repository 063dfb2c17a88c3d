package com.oblarel.net.bean;

import java.util.List;

/**
 * The current club activity and the clubs of earlier activities.
 */
public class NetClubs {
    public NetClubActivity currnetNetClubActivity;
    public List<NetClub> mNetClubs;
}
