package com.oblarel.view;

import com.oblarel.bean.PoiBean;
import com.oblarel.net.bean.NetPoi;

/**
 * poi selected 交互接口
 */

public interface IPoiUiController {
    /**
     * 初始化poi view
     */
    void initPoiView();

    /**
     * 展示历史记录
     */
    void showHistory();

    /**
     * 隐藏历史记录
     */
    void hideHistory();

    /**
     * 清除历史记录
     */
    void clearHistory();

    /**
     * 点击Poi
     */
    void onPoiItemClicked(PoiBean item, int position);

    /**
     * 根据keyword搜索poi
     */
    void onSearchClick(String keyword);

    /**
     * 加载更多poi
     */
    void loadMorePoi();


    /**
     * 刷新poi
     */
    void refreshPoi();

    /**
     * Takes a NetPoi rather than the PoiBean and position used by onPoiItemClicked.
     */
    void onCheckSearchPoi(NetPoi chechedPio);

}
