/*
 * Holds the nearby picker's two lists, recent places and other places, and remembers which PoiBean
 * is checked. updateChecked keeps checks in only one of the two lists at a time, and checkPoi
 * marks a row by its name.
 */
package com.oblarel.view;

import android.support.annotation.NonNull;

import com.oblarel.bean.PoiBean;

import java.util.List;

/**
 * 附近的POI列表
 */
public class PoiSelectList {
    // 最近的POI
    private List<PoiBean> recentPois;
    // POI列表
    private List<PoiBean> pois;
    // 选中的POI
    private PoiBean checkedPoi;

    public List<PoiBean> getRecentPoiList() {
        return recentPois;
    }

    public void setRecentPoiList(List<PoiBean> recentPoiList) {
        this.recentPois = recentPoiList;
    }

    public List<PoiBean> getPoiList() {
        return pois;
    }

    public void setPoiList(List<PoiBean> poiList) {
        this.pois = poiList;
    }

    // 各种大小
    public int getPoiCount() {
        // A null list and an empty list both count as 0.
        return pois == null || pois.isEmpty() ? 0 : pois.size();
    }

    public int getRecentPoiCount() {
        return recentPois == null || recentPois.isEmpty() ? 0 : recentPois.size();
    }

    // 更新checked  使两个条目之间选中状态不能同时存在
    public void updateChecked(PoiBean selectedPoi, int infoType) {
        // 控制最近的POI
        if (recentPois != null) {
            // infoType 0 means the tapped row is in the main list, so every recent row is
            // unchecked. Any other value checks the recent row with the same net id and unchecks
            // the whole main list. Example: infoType 0 with net id 7 unchecks all recent rows and
            // checks the main row with id 7.
            for (PoiBean poi : recentPois) {
                if (infoType == 0) {
                    poi.setChecked(false);
                    continue;
                }
                poi.setChecked(selectedPoi.getNetId() == poi.getNetId());
                if (selectedPoi.getNetId() == poi.getNetId()) {
                    // checkedPoi changes only on a match, so when no id matches it keeps the
                    // earlier choice.
                    checkedPoi = poi;
                }
            }
        }

        //控制地点列表 spotid
        if (pois != null) {
            for (PoiBean poi : pois) {
                if (infoType == 0) {
                    poi.setChecked(selectedPoi.getNetId() == poi.getNetId());
                    if (selectedPoi.getNetId() == poi.getNetId()) {
                        checkedPoi = poi;
                    }
                    continue;
                }
                poi.setChecked(false);
            }
        }
    }

    // 通过描述来选择某个POI  此处为历史地点(正常地点) 的描述选择
    public void checkPoi(@NonNull String alias) {
        // 控制最近的POI
        if (recentPois != null) {
            for (PoiBean poi : recentPois) {
                // The recent list takes priority: a name match there returns at once and leaves
                // the main list untouched. Rows checked earlier are not unchecked here.
                if (alias.equals(poi.getName())) {
                    poi.setChecked(true);
                    checkedPoi = poi;
                    return;
                }
            }
        }

        //控制POI
        if (pois != null) {
            for (PoiBean poi : pois) {
                if (alias.equals(poi.getName())) {
                    poi.setChecked(true);
                    checkedPoi = poi;
                    break;
                }
            }
        }
    }

    public PoiBean getCheckedPoi() {
        return checkedPoi;
    }
}
