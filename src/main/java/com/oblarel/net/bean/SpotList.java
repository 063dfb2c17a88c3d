/*
 * One page of spots from JSON: the "more" key sets hasMore and the "hot_spot_list" key fills
 * spots.
 */
package com.oblarel.net.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class SpotList {

    @JSONField(name = "more")
    public boolean hasMore;

    @JSONField(name = "hot_spot_list")
    private List<NetSpot> spots = new ArrayList<NetSpot>();
    private int spotCount;
    /**
     * Stored as given; no method here advances it.
     */
    private int nextStart;

    public List<NetSpot> getSpots() {
        return spots;
    }

    public void setSpots(List<NetSpot> spots) {
        this.spots = spots;
    }

    public int getSpotCount() {
        return spotCount;
    }

    public void setSpotCount(int spotCount) {
        this.spotCount = spotCount;
    }

    public int getNextStart() {
        return nextStart;
    }

    public void setNextStart(int nextStart) {
        this.nextStart = nextStart;
    }
}
