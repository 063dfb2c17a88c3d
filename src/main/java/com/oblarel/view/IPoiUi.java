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
    void showCustomPoiLayout(boolean isFirstShow);

    /**
     * 显示普通polist的view
     */
    void showNormalPoiLayout(boolean isFirstShow);

    /**
     * 控制自定义poi
     */
    void setCustomScene(String scene);

    /**
     * 清除搜索输入框
     */
    void clearSearchInput();

    /**
     * 更新历史记录
     */
    void setCustomHistoryWords(List<SceneStore> historyList);

    /**
     * 显示加载界面
     */
    void showLoading();

    /**
     * poi选择后
     * keyWords --- 该poi所对应的keyword
     */
    void onPoiSelected(PoiSelectList selectedList,String keyWords);

    /**
     * 获取搜索输入框输入的内容
     */
    String getKeyword();

    /**
     * 处理poi数据
     */
    void setPoiSearchData(NetPois poiSearch);

    /**
     * 重置poi
     */
    void resetPoiList();

    /**
     * 数据列表为空->网络错误
     */
    void showErrorView();

    /**
     * 隐藏
     */
    void hideErrorView();

    /**
     * 不空，但是搜索结果为0 -> 无结果
     */
    void showNoResultView();

    /**
     * 隐藏
     */
    void hideNoResultView();

    /**
     * 隐藏load loayout
     */
    void hideLoading();

    /**
     * 搜索历史展示
     */
    void showEmptyView();

    /**
     * 上/下拉加载设置是否可用
     */
    void setPullLoadEnable(boolean isTrue);
}
