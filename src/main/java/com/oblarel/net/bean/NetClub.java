package com.oblarel.net.bean;

import java.util.List;

/**
 * The club activities held in one city.
 */
public class NetClub {
    public String city;
    public List<NetClubActivity> clubActivity;
}
