/*
 * Actions a spot list screen forwards: load, refresh, avatar and spot clicks.
 */
package com.oblarel.view;

import com.oblarel.net.bean.NetUser;

public interface ISpotListController {
    void loadSpotList();

    void refreshSpotList();

    void onAvatarClicked(NetUser mNetUser);

    void onSpotClicked(long spotId);
}
