package com.oblarel.net.bean;

/**
 * A club activity, as shown in the featured feed and in the club list.
 */
public class NetClubActivity {
    public String htmlUrl;
    public String text;
    public String coverUrl;
    public String title;
    public String place;
    public int attendanceCount;
    public String categoryTitle;
    public String subTitle;
    public int coverMask;
    public String name;
}
