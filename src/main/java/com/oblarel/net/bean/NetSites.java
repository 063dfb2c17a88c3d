package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of sites.
 */
public class NetSites {
    public List<NetSite> netSites;
    public boolean hasMore;
    public long next_start;
}
