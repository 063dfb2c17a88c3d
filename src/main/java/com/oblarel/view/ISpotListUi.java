/*
 * View side of a spot list: loading indicator, empty-state icon, spot data, pull-to-load and title
 * visibility.
 */
package com.oblarel.view;

import com.oblarel.net.bean.SpotList;

public interface ISpotListUi {

    void showLoadingView();

    void refreshSpotView();

    void hideLoadingView();

    void setNoDataIconStatus(boolean isFirstShow);

    void setSpotData(SpotList spotList);

    void setPullLoadEnable(boolean isTrue);

    void setTitleStatus(boolean isShow);

}
