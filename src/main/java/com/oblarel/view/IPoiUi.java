package com.oblarel.view;

import com.oblarel.net.bean.NetPois;
import com.oblarel.sharepreferences.SceneStore;

import java.util.List;

/**
 * poi select 界面要想实现的功能
 */

public interface IPoiUi {
    /**
     * 隐藏普通polist的view
     */
    void showCustomPoiLayout(boolean isShowAnim);

    /**
     * 显示普通polist的view
     */
    void showNormalPoiLayout(boolean isShowAnim);

    /**
     * 控制自定义poi
     */
    void setCustomScene(String scene);

    /**
     * Shows the toast asking for a scene description.
     */
    void showNoSceneToast();

    /**
     * 更新历史记录
     */
    void setCustomHistoryWords(List<SceneStore> historyList);

    /**
     * 显示加载界面
     */
    void showLoading();

    /**
     * Gives the nearby list its places and the current location.
     */
    void setNearbyPoiData(PoiSelectList selectedList,String location);

    /**
     * Returns the trimmed scene description text.
     */
    String getCustomScene();

    /**
     * 处理poi数据
     */
    void setPoiSearchData(NetPois poiSearch);

    /**
     * Shows the toast saying the places could not be loaded.
     */
    void showPoiErrorToast();

    /**
     * Adds the create-new-place footer to the search list.
     */
    void showCreatePoiFooter();

    /**
     * Removes the create-new-place footer from the search list.
     */
    void hideCreatePoiFooter();

    /**
     * Hides the button that switches to the scene description.
     */
    void hideCustomSceneButton();

    /**
     * Shows the toast asking to choose a place first.
     */
    void showNoSelectionToast();

    /**
     * Refreshes the nearby and search lists.
     */
    void refreshPoiLists();

    /**
     * Shows the search results list in place of the nearby list.
     */
    void showSearchPoiLayout();

    /**
     * 上/下拉加载设置是否可用
     */
    void setPullLoadEnable(boolean isTrue);
}
