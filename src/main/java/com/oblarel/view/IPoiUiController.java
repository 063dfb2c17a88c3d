package com.oblarel.view;

import com.oblarel.bean.PoiBean;
import com.oblarel.net.bean.NetPoi;

/**
 * poi selected 交互接口
 */

public interface IPoiUiController {
    /**
     * Returns the current selection to the caller, or shows why it can't.
     */
    void saveSelection();

    /**
     * Switches to the scene description layout.
     */
    void showCustomPoi();

    /**
     * Switches to the nearby places list, loading it on first use.
     */
    void showNormalPoi();

    /**
     * Requests the next page of the keyword search.
     */
    void loadMorePoi();

    /**
     * 点击Poi
     */
    void onPoiItemClicked(PoiBean item, int infoType);

    /**
     * 根据keyword搜索poi
     */
    void onSearchClick(String keyword);

    /**
     * Opens the add-place screen for the current keyword.
     */
    void addNewPoi();


    /**
     * Finishes without a selection.
     */
    void cancelSelection();

    /**
     * Takes a NetPoi rather than the PoiBean and position used by onPoiItemClicked.
     */
    void onCheckSearchPoi(NetPoi chechedPio);

}
