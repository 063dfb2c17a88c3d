package com.oblarel.net.bean;

import java.util.List;

/**
 * The featured feed: its sections, the search blocks and the start of the next page.
 */
public class NetFeaturedAll {
    public List<NetFeatured> netFeatured;
    public List<NetDestinationSearchData> netDestinationSearchDatas;
    public long start;
}
