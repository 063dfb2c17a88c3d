/*
 * Describes what the profile screen's views need from the screen that hosts them. There are a few
 * read-only queries: home-page mode, whether to use the default content view, the relation state
 * and the block state. The rest are click callbacks and the navigation actions they can lead to.
 * Several dialog callbacks take the position of the chosen item. The views hold only this
 * interface and so depend on no particular host.
 */
package com.oblarel.view;

import android.view.View;

/**
 * What the profile screen's views (UserInfoUi, UserInfoOtherUi, the adapter and its header rows)
 * ask of the screen that hosts them.
 */
public interface IUserInfoUiController {

    boolean isHomePageMode();

    boolean useDefaultContentView();

    int getRelationState();

    /**
     * The relation that decides the block entry: 0 means the user is blocked.
     */
    int getBlockState();

    /**
     * Click callbacks often come paired with an action on the same target, such as onBackClicked
     * with goBack or onMessageClicked with openMessages; the implementation decides whether one
     * calls the other.
     */
    void onBackClicked();

    void goBack();

    void onBeHunterClicked();

    void openBecameHunterPage();

    void onSettingClicked(View v);

    void onHeaderClicked();

    void onUserPhotoClicked(View v);

    void onViewAvatarClicked(View v);

    void onMessageClicked();

    void openMessages();

    void onFansClick();

    void onFollowsClick();

    void onLevelClick();

    void openTripStoryList();

    void openFollowerList();

    void openFollowingList();

    void openTripList();

    void openCommentList();

    void openCoverPicker();

    void onTripMenuClicked(View v);

    void onMoreMenuClicked();

    void showOtherMenu();

    void onLikeMenuClicked();

    void openLikeList();

    void onCommentMenuClicked();

    void openMyTips();

    void onOfflineMenuClicked();

    void openOfflineOrders();

    void onOrderMenuClicked();

    void openPrintOrders();

    void openTravelAchievements();

    void onFollowUserClicked(View v);

    void onFollowedClicked();

    void cancelFriendOrFollow();

    void onPrivateMessageClicked();

    void sendMessageToUser();

    void onBlockItemClicked(int pos);

    void onFollowUserDialogItemClieck(int pos);

    void onCancelFriendDialogItemClicked(int pos);

    void onAddFriendPopDialogItemClicked(int pos);

    void onCoverPopDialogItemClicked(int pos);
}
