package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetCityHunterPreHandlingOrderCount;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUnreadStatusAndMessage;
import com.oblarel.net.bean.NetUserInfo;
import com.oblarel.net.bean.UserInfoComment;
import com.oblarel.observer.observable.MsgCountCache;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserInfoActivity extends Activity implements IUserInfoUiController,
    UserInfoModel.UserInfoModelController, Observer {
    /**
     * Shared by the camera output, the picked image and the upload step; all three must point at
     * one file.
     */
    private final String coverFileName = "cover.jpg";
    private UserInfoBaseUi baseUi;
    private UserInfoUi myUi;
    private UserInfoOtherUi otherUi;
    private UserInfoModel model;
    private boolean isSelf;
    private boolean isHunter;
    private long userId;
    private boolean isHomePage;
    private String orderCenterUrl;
    private String myWalletUrl;
    private String becameHunterUrl;

    /**
     * The two request codes must stay distinct; onActivityResult tells the camera and gallery
     * results apart by them.
     */
    private final int requestTakePhoto = 0;
    private final int requestPickPhoto = 1;
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_unread_count".equals(intent.getAction())) {
                loadUnreadMessages();
            }
        }
    };
    private BroadcastReceiver syncEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_sync_end".equals(intent.getAction())) {
                loadUserInfo();
            }
        }
    };

    /**
     * Both launchers set isHomePage to false; only the home-page host is expected to pass true.
     */
    public static void startUserInfo(Context context, long userid) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoActivity.class);
        intent.putExtra("user_id", userid);
        intent.putExtra("isHomePage", false);
        context.startActivity(intent);
    }

    public static Intent createUserInfoIntent(Context context, long userid) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoActivity.class);
        intent.putExtra("user_id", userid);
        intent.putExtra("isHomePage", false);
        return intent;
    }

    /**
     * Copies every display field of a trip into a list row; netTrip must be non-null.
     */
    public static UserItemList tripToItem(NetTrip netTrip) {
        UserItemList userItemList = new UserItemList();
        userItemList.setDateComplete(netTrip.getDateComplete());
        userItemList.setCommentCount(netTrip.getCommentCount());
        userItemList.setDate(netTrip.getDateAdded());
        userItemList.setDateStr(netTrip.getLast_modified_text());
        userItemList.setIsShowDateStr(netTrip.isLast_modified_format());
        userItemList.setCoverUrl(netTrip.getCoverImage());
        userItemList.setDayCount(netTrip.getDayCount());
        userItemList.setId(netTrip.getId());
        userItemList.setIsDefault(netTrip.isDefault());
        userItemList.setIsFeaturedTrip(netTrip.isFeaturedTrip());
        userItemList.setIsHotTrip(netTrip.isHotTrip());
        userItemList.setLikeCount(netTrip.getLikeCount());
        userItemList.setName(netTrip.getName());
        userItemList.setPrivacySettings(netTrip.getPrivacySettings());
        userItemList.setRecommendations(netTrip.getRecommendations());
        userItemList.setSpot_count(netTrip.spot_count);
        userItemList.setVersion(netTrip.version);
        userItemList.setViewCount(netTrip.getViewCount());
        userItemList.setWayPoint(netTrip.getWayPoint());

        return  userItemList;
    }

    public static CommentItem commentToItem(UserInfoComment netComment) {
        CommentItem commentItem = new CommentItem();
        commentItem.setComment(netComment.getComment());
        commentItem.setImageUrl(netComment.getUserImage());
        commentItem.setStar(netComment.getStar());
        commentItem.setTime(netComment.getFormatedTime());
        commentItem.setUserId(netComment.getUserId());
        return commentItem;
    }

    /**
     * Like commentToItem, but also carries product and order ids for comments shown on a hunter's
     * page.
     */
    public static CommentItemFromHunter hunterCommentToItem(UserInfoComment netComment) {
        CommentItemFromHunter commentItemFromHunter = new CommentItemFromHunter();
        commentItemFromHunter.setComment(netComment.getComment());
        commentItemFromHunter.setImageUrl(netComment.getUserImage());
        commentItemFromHunter.setStar(netComment.getStar());
        commentItemFromHunter.setTime(netComment.getFormatedTime());
        commentItemFromHunter.setProductTitle(netComment.getProductTitle());
        commentItemFromHunter.setProductId(netComment.getProductId());
        commentItemFromHunter.setOrderId(netComment.getOrderId());
        commentItemFromHunter.setUserId(netComment.getUserId());
        return commentItemFromHunter;
    }

    @Override
    public void openTripStoryList() {
        UserInfoCommonListActivity.launchTripStoryList(UserInfoActivity.this, userId);
    }

    @Override
    public void openCommentList() {
        // The comment list is keyed by the "hunter" or "client" role of the viewed user.
        if (isHunter) { // 猎人的用户
            UserInfoCommonListActivity.launchCommentList(UserInfoActivity.this, "hunter", userId);
        } else {
            UserInfoCommonListActivity.launchCommentList(UserInfoActivity.this, "client", userId);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent != null) {
            userId = intent.getLongExtra("user_id", -1);
            // The login id is -1 when nobody is logged in, so a missing extra (-1) also matches
            // here; onCreate forces the own-page path in that case anyway.
            isSelf = getLoginUserId(this) == userId;
            isHomePage = intent.getBooleanExtra("isHomePage", false);

        }
    }

    private long getLoginUserId(Context context) {
        UserCenter userCenter = UserCenter.getInstance(context);
        return userCenter.getNetUserId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        model = new UserInfoModel(this, userId, this);
        model.setDataCallback(new MyDataCallback());

        // With no user_id extra, or when the extra is the logged-in user, the page falls back to
        // the model's display user and is treated as the user's own page, which picks UserInfoUi
        // below.
        if (userId == -1 || isSelf) {
            userId = model.getDisplayUserId();
            isSelf = true;
        }

        if (isSelf) {
            myUi = new UserInfoUi(this, this);

            myUi.showLoading(true);
            baseUi = myUi;
        } else {
            otherUi = new UserInfoOtherUi(this, this);

            otherUi.showLoading(true);
            baseUi = otherUi;
        }

        // Both receivers and the cache observer are removed in onDestroy; anything added here
        // needs a matching removal there.
        IntentFilter filter = new IntentFilter("action_unread_count");
        registerReceiver(unreadCountReceiver, filter);
        IntentFilter syncEndFilter = new IntentFilter("action_sync_end");
        registerReceiver(syncEndReceiver, syncEndFilter);
        MsgCountCache.getInstance().addObserver(this);
    }

    @Override
    public boolean isHomePageMode() {
        return isHomePage;
    }

    @Override
    public void openFollowerList() {
        Intent intent = new Intent();
        intent.setClass(this, FriendListActivity.class);
        // type 0 opens the own list and 1 another user's; mode 0 is followers, while
        // openFollowingList uses 1.
        if (isSelf) {
            intent.putExtra("type", 0);
        } else {
            intent.putExtra("type", 1);
        }
        intent.putExtra("mode", 0);
        intent.putExtra("userId", userId);
        intent.putExtra("title", getString(R.string.tv_title_follower));
        startActivity(intent);

        TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_follower));
    }

    @Override
    public void onFollowUserClicked(View v) {
        if (getLoginUserId(this) == -1) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        String[] items = {
            getString(R.string.btn_add_friend), getString(R.string.btn_cancel_followed),
        };
        // Only relation states 1, 2, 4 and 5 react; any other value leaves the tap without effect.
        if (getRelationState() == 2) {
            otherUi.showItemDialog(getRelationState(), items);
        } else if (getRelationState() == 4) {
            otherUi.showFriendCancelDialog();
        } else if (getRelationState() == 1) {
            otherUi.showAddFriendDialog();
        } else if (getRelationState() == 5) {
            Utility.showToastText(this, getString(R.string.cannot_follow));
        }
    }

    @Override
    public void cancelFriendOrFollow() {
        if (getLoginUserId(this) == -1) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        String[] items = {
            getString(R.string.btn_canel_friend), getString(R.string.btn_canel_friend_and_follow),
        };
        otherUi.showFriendCancelDialog();
    }

    @Override
    public void openFollowingList() {
        Intent intent = new Intent();
        intent.setClass(this, FriendListActivity.class);
        if (isSelf) {
            intent.putExtra("type", 0);
        } else {
            intent.putExtra("type", 1);
        }
        intent.putExtra("mode", 1);
        intent.putExtra("userId", userId);
        intent.putExtra("title", getString(R.string.tv_title_following));
        startActivity(intent);

        TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_following));
    }

    @Override
    public void openMessages() {
        Intent intent = new Intent();
        // With unread messages, the message tab opens first; otherwise the friends tab.
        if (MsgCountCache.getInstance().getStatus().messageCount > 0) {
            intent.setClass(this, UnreadMessageActivity.class);
            intent.putExtra("current_page", "current_page_message");
            startActivity(intent);

            TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_message));
        } else {
            intent.setClass(this, UnreadMessageActivity.class);
            intent.putExtra("current_page", "current_page_friends");
            startActivity(intent);

            TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_message));
        }
    }

    @Override
    public void sendMessageToUser() {
        if (getLoginUserId(this) == -1) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }

        startPrivateMessage(userId, model.getNickname());
    }

    public void startPrivateMessage(long userId, String userName) {
        Intent intent = new Intent();
        intent.setClass(this, PrivateMessageActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_name", userName);
        startActivity(intent);
    }

    @Override
    public void onTripMenuClicked(View v) {
        myUi.showMoreMenu(true, v);
    }

    @Override
    public void openLikeList() {
        Intent intent = new Intent();
        intent.setClass(this, LikeActivity.class);
        if (isSelf) {
            myUi.showMoreMenu(false, null);
            intent.putExtra("mode", 0);
        } else {
            otherUi.showMenu(false, null);
            intent.putExtra("mode", 1);
        }
        intent.putExtra("type", 1);
        intent.putExtra("userId", userId);
        startActivity(intent);

        TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_like));
    }

    @Override
    public void openMyTips() {
        Intent intent = new Intent(this, MyTipsActivity.class);
        if (isSelf) {
            myUi.showMoreMenu(false, null);
            // MyTipsActivity receives userId as a String, unlike the other screens, which get a
            // long.
            intent.putExtra("userId", userId + "");
            intent.putExtra("mode", 0);
        } else {
            otherUi.showMenu(false, null);
            intent.putExtra("userId", userId + "");
            intent.putExtra("mode", 1);
        }
        startActivity(intent);
    }

    @Override
    public void openOfflineOrders() {
        myUi.showMoreMenu(false, null);
        startActivity(new Intent(UserInfoActivity.this, ShowOffLineActivity.class));

        TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_offline));
    }

    @Override
    public void openPrintOrders() {
        WebViewActivity.start(this, "http://m.tripnotes.example/print/orders");
    }

    @Override
    public void openCoverPicker() {
        myUi.showCoverDialog();
    }

    @Override
    public void openTravelAchievements() {
        startTravelAchievements();
    }

    @Override
    public void openBecameHunterPage() {
        openWebView(true, becameHunterUrl);
    }

    @Override
    public void onSettingClicked(View v) {
        myUi.showMoreMenu(true, v);
    }

    @Override
    public void onUserPhotoClicked(View v) {
        if (isSelf) {
            Intent intent = new Intent();
            intent.setClass(this, PersonInfoActivity.class);
            intent.putExtra("user_name", model.getUserName());
            if (!TextUtils.isEmpty(model.getAvatarLargeUrl())) {
                intent.putExtra("user_avatar_url", model.getAvatarLargeUrl());
            }
            startActivity(intent);

            TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_change_user_avatar));
        } else {
            if (!TextUtils.isEmpty(model.getAvatarLargeUrl())) {
                otherUi.showAvatarPreview(v, model.getAvatarLargeUrl());
            }
        }
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onBackClicked() {
        goBack();
    }

    @Override
    public boolean useDefaultContentView() {
        return !isHomePage;
    }

    @Override
    public int getBlockState() {
        return getRelationState();
    }

    @Override
    public void onBeHunterClicked() {
        openBecameHunterPage();
    }

    @Override
    public void onHeaderClicked() {
        openCoverPicker();
    }

    @Override
    public void onMessageClicked() {
        openMessages();
    }

    @Override
    public void onFansClick() {
        openFollowerList();
    }

    @Override
    public void onFollowsClick() {
        openFollowingList();
    }

    @Override
    public void onLevelClick() {
        openTravelAchievements();
    }

    @Override
    public void openTripList() {
        openTripStoryList();
    }

    @Override
    public void onMoreMenuClicked() {
        showOtherMenu();
    }

    @Override
    public void onLikeMenuClicked() {
        openLikeList();
    }

    @Override
    public void onCommentMenuClicked() {
        openMyTips();
    }

    @Override
    public void onOfflineMenuClicked() {
        openOfflineOrders();
    }

    @Override
    public void onOrderMenuClicked() {
        myUi.showMoreMenu(false, null);
        openPrintOrders();
    }

    @Override
    public void onFollowedClicked() {
        cancelFriendOrFollow();
    }

    @Override
    public void onPrivateMessageClicked() {
        sendMessageToUser();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the menu guide, close the avatar preview, then
        // defer to the hosting activity or finish.
        if (isSelf && myUi.isMenuGuideShown()) {
            OblaRelActivity oblaRelActivity = (OblaRelActivity) getParent();
            myUi.hideMenuGuide(oblaRelActivity, oblaRelActivity.getMainLayout());
        } else if (!isSelf && otherUi.isAvatarVisible()) {
            otherUi.hideAvatarPreview();
        } else {
            // Inside a host activity, back is forwarded so the host decides what it means.
            Activity parentActivity = getParent();
            if (parentActivity != null) {
                parentActivity.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void showOtherMenu() {
        otherUi.showMoreMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSelf) {
            // The logged-in account changed since the last resume, so stale title, hunter flag and
            // unread counts are cleared before the reload.
            if (getLoginUserId(this) != userId) {
                resetUnreadStatus();
                myUi.showLoading(true);
            }
            // The own page always follows the current login, so userId is rebound on every resume.
            model.setDisplayUserId(model.getLoginUserId());
            userId = getLoginUserId(this);
        }
        // No request is made while userId is still -1, which leaves the loading indicator from
        // onCreate showing.
        if (userId != -1) {
            loadUserInfo();
        }
    }

    private void loadUserInfo() {
        model.loadUserInfo(userId, new ModelDataCallback() {
            @Override
            public void onSuccess(@NonNull Object data, int requestType, final boolean fromCache) {
                if (data instanceof NetUserInfo) {
                    final NetUserInfo userInfo = (NetUserInfo)data;
                    // isHunter must be set before buildUserItems runs in the posted runnable,
                    // because the other-user list reads it.
                    isHunter = userInfo.isHunter;

                    // becameHunterUrl is only assigned for non-hunters; for a hunter it keeps
                    // whatever value it had before.
                    if (isSelf) {
                        if (userInfo.isHunter) {
                            loadHunterOrderCount();
                        } else {
                            becameHunterUrl = userInfo.becameHunterUrl;
                        }
                        myWalletUrl = userInfo.myWalletUrl;
                        orderCenterUrl = userInfo.orderCenterUrl;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myUi.showToHunter(userInfo.isHunter);
                                myUi.setData(buildUserItems(userInfo));
                                // A cached result uses the name from the payload; a fresh one uses
                                // the model's nickname in the runnable below, so exactly one of
                                // the two sets the title.
                                if (fromCache) {
                                    myUi.setTitle(userInfo.name);
                                }
                                // Hunters only see the menu guide on the home page; other users
                                // see it on any own page.
                                if (userInfo.isHunter) {
                                    if (isHomePage) {
                                        showFirstGuide();
                                    }
                                } else {
                                    showFirstGuide();
                                }
                            }
                        });
                        loadUnreadMessages();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                otherUi.setData(buildUserItems(userInfo));
                            }
                        });
                    }
                }
                // This runs for any payload type, so loading is hidden even when data is not a
                // NetUserInfo.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!fromCache) {
                            baseUi.setTitle(model.getNickname());
                        }
                        baseUi.showLoading(false);
                        if (baseUi.isHeaderShowing()) {
                            baseUi.setTitleBarColor(0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String message, int requestType, int serverCode) {
                // Only server code 40012 gets a toast; every failure still hides the loading
                // indicator below.
                switch (serverCode) {
                    case 40012: // 用户已被删除

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showToastText(UserInfoActivity.this, "该用户已被删除");
                            }
                        });
                        break;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        baseUi.showLoading(false);
                    }
                });
            }
        });
    }

    public void showFirstGuide() {
        final SharedPreferences preferences = getSharedPreferences("application",
            Context.MODE_PRIVATE);

        // The guide is shown once per install and only when hosted inside OblaRelActivity, which
        // onBackPressed relies on when it casts getParent().
        if (preferences.getBoolean("first_user_menu_guide", true) && getParent() != null
            && getParent() instanceof OblaRelActivity) {
            final OblaRelActivity oblaRelActivity = (OblaRelActivity) getParent();

            if (myUi.findTripMenuAnchor() == null) {
                // The menu anchor may not be laid out yet; this polls every 200 ms until it
                // appears, with no retry limit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (myUi.findTripMenuAnchor() != null) {
                            showMenuGuide(preferences, oblaRelActivity);
                        } else {
                            showFirstGuide();
                        }
                    }
                }, 200);
            } else {
                showMenuGuide(preferences, oblaRelActivity);
            }
        }
    }

    private void showMenuGuide(SharedPreferences preferences, OblaRelActivity oblaRelActivity) {
        // The flag is cleared with a synchronous commit before the guide is shown, so it never
        // shows twice even if showing it fails.
        preferences.edit().putBoolean("first_user_menu_guide", false).commit();
        myUi.showMenuGuide(oblaRelActivity, oblaRelActivity.getMainLayout(), myUi.findTripMenuAnchor());
    }


    private void loadHunterOrderCount() {
        model.loadHunterOrderCount(userId, new ModelDataCallback() {
            @Override
            public void onSuccess(@NonNull final Object data, int requestType, boolean fromCache) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetCityHunterBase base = (NetCityHunterBase)data;
                        // The order dot is only updated on the home page and only for a status of
                        // 0 with a payload present.
                        if (base != null && base.status == 0 && isHomePage && myUi != null && base.data != null) {
                            NetCityHunterPreHandlingOrderCount orderCount
                                = ((NetCityHunterPreHandlingOrderCount) base.data);
                            myUi.showOrderDot(orderCount.count > 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String message, int requestType, int serverCode) {

            }
        });
    }

    private void loadUnreadMessages() {
        model.requestUnreadMsg(new ModelDataCallback() {
            @Override
            public void onSuccess(@NonNull final Object data, int requestType, boolean fromCache) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetUnreadStatusAndMessage unreadStatusAndMessage = (NetUnreadStatusAndMessage) data;
                        // Negative counts from the server are treated as zero before the 99 cap
                        // below.
                        int privateMessages = unreadStatusAndMessage.newMessagesCount >= 0 ? unreadStatusAndMessage.newMessagesCount : 0;
                        OblaRelActivity oblarel = null;
                        try {
                            oblarel = (OblaRelActivity) getParent();
                        } catch (Exception e) {
                        }
                        // The clamp tests the raw count, so the order with the line above holds:
                        // -3 becomes 0, 42 stays 42, 150 becomes 99.
                        privateMessages = unreadStatusAndMessage.newMessagesCount > 99 ? 99 : privateMessages;
                        // This activity observes MsgCountCache, so update() below handles any
                        // notification this triggers.
                        MsgCountCache.MsgStatus msgStatus = new MsgCountCache.MsgStatus(privateMessages, unreadStatusAndMessage.friendsNoiCount);
                        MsgCountCache.getInstance().setNumStatus(msgStatus);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String message, int requestType, int serverCode) {

            }
        });
    }


    /**
     * Own page: header, a menu header only when total_count > 0, then trips or an empty
     * placeholder (view type 10). Other users also get a load-more row (view type 6) when more
     * trips exist.
     */
    private ArrayList<IUserInfoItem> buildUserItems(NetUserInfo data) {
        ArrayList<IUserInfoItem> userItems = new ArrayList<>();
        if (isSelf) {
            userItems.add(buildSelfHeader(data));
            if (data.getTotal_count() > 0) {
                UserItemMenuHeader menuHeader = buildMenuHeader("游记&故事集", data.getTotal_count(), true);
                userItems.add(menuHeader);
            }
            List<NetTrip> netTrips = data.netTrips;
            if (netTrips == null || netTrips.isEmpty()) {
                userItems.add(new IUserInfoItem() {
                    @Override
                    public int getViewType() {
                        return 10;
                    }
                });
            } else {
                for (int i = 0; i < netTrips.size(); i++) {
                    UserItemList userItemTrip = tripToItem(netTrips.get(i));
                    userItems.add(userItemTrip);
                }
            }
        } else {
            UserItemOtherHeader userItem = buildOtherHeader(data);
            userItems.add(userItem);
            if (!isHunter) {
                if (data.getTotal_count() > 0) {
                    UserItemMenuHeader menuHeader = buildMenuHeader("游记&故事集", data.getTotal_count(), false);
                    userItems.add(menuHeader);
                }
                appendTripItems(userItems, data);
            }
            if (isHunter) {
                if (data.getTotal_count() > 0) {
                    UserItemMenuHeader menuHeader = buildMenuHeader("游记&故事集", data.getTotal_count(), false);
                    userItems.add(menuHeader);
                }
                appendTripItems(userItems, data);
            }
        }
        return userItems;
    }

    private void appendTripItems(ArrayList<IUserInfoItem> userItems, NetUserInfo data) {
        List<NetTrip> netTrips = data.netTrips;
        if (netTrips == null || netTrips.isEmpty()) {
            userItems.add(new IUserInfoItem() {
                @Override
                public int getViewType() {
                    return 10;
                }
            });
        } else {
            for (int i = 0; i < netTrips.size(); i++) {
                UserItemList userItemTrip = tripToItem(netTrips.get(i));
                userItems.add(userItemTrip);
            }
        }
        // View type 6 is added only when the server reports more trips; the own-page list never
        // gets it.
        if (data.hasMoreTrip()) {
            userItems.add(new IUserInfoItem() {
                @Override
                public int getViewType() {
                    return 6;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(unreadCountReceiver);
        unregisterReceiver(syncEndReceiver);
        MsgCountCache.getInstance().deleteObserver(this);
    }

    /**
     * An empty or null url opens nothing.
     */
    private void openWebView(boolean isLoadJs, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.setClass(this, WebViewActivity.class);
            intent.putExtra("isLoadJS", isLoadJs);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    private void startTravelAchievements() {
        Intent travelIntent = new Intent();
        travelIntent.setClass(this, TravelAchievementsActivity.class);
        if (isSelf) {
            travelIntent.putExtra("mode", 0);
        } else {
            travelIntent.putExtra("mode", 1);
        }
        travelIntent.putExtra("avator_url", model.getAvatarLargeUrl());
        travelIntent.putExtra("COVER_url", model.getCoverUrl());
        travelIntent.putExtra("avator_name", model.getNickname());
        travelIntent.putExtra("userId", userId);
        startActivity(travelIntent);

        TCAgent.onEvent(this, getString(R.string.talking_data_userinfo), getString(R.string.talking_data_userinfo_achievement));
    }

    private UserItemMyHeader buildSelfHeader(NetUserInfo data) {
        UserItemMyHeader userItem = new UserItemMyHeader();
        userItem.setFansCount(data.followers_count);
        userItem.setFollowsCount(data.followings_count);
        // The activity dot shows only when there are notifications and no unread messages.
        boolean hasActivity = MsgCountCache.getInstance().getStatus().notificationCount > 0
            && MsgCountCache.getInstance().getStatus().messageCount == 0;
        userItem.setHasActivity(hasActivity);
        userItem.setIsShowV(data.isV);
        // For example, lv 3 shows as "Lv.3".
        userItem.setLevel("Lv." + data.lv);
        userItem.setUnreadState(MsgCountCache.getInstance().getStatus().messageCount,
                MsgCountCache.getInstance().getStatus().notificationCount > 0);
        userItem.setPhotoUrl(data.avatarLarge);
        userItem.setCoverUrl(data.cover);
        userItem.setUserDes(data.sign);
        userItem.setUserName(data.name);
        return userItem;
    }

    @Override
    public void onCancelFriendDialogItemClicked(int pos) {
        // The numbers passed to the model are request types echoed back to MyDataCallback; 8 ends
        // in relation 2 and 9 in relation 1. Each type must stay unique.
        switch (pos) {
            case 0:
                model.requestRemoveFriend(userId, 8);
                break;

            case 1:
                model.requestRemoveFriendAndUnfollow(userId, 9);
                break;
        }
    }

    @Override
    public void onFollowUserDialogItemClieck(int pos) {
        switch (pos) {
        // 取消关注
            case 0:
                model.requestAddFriend(userId, 7);
                break;
        // 猎人评价
            case 1:
                model.requestUnfollow(userId, 6);
                break;
        }

    }

    @Override
    public void onBlockItemClicked(int pos) {
        if (getLoginUserId(this) == -1) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }

        if (isSelf) {
            myUi.showMoreMenu(false, null);
        } else {
            otherUi.showMenu(false, null);
        }
        // Position 0 sends type 3, which MyDataCallback maps to relation 1; any other position
        // sends type 4, which maps to relation 0.
        if (pos == 0) {
            model.requestUnblock(userId, 3);
        } else {
            model.requestBlock(userId, 4);
        }
    }

    @Override
    public void onAddFriendPopDialogItemClicked(int pos) {
        switch (pos) {
            case 0: // 取消关注
                model.requestAddFriend(userId, 7);
                break;

            case 1:
                model.requestFollow(userId, 5);
                break;
        }
    }

    @Override
    public void onCoverPopDialogItemClicked(int pos) {
        switch (pos) {
            case 0: // 相机拍摄

                // The camera writes straight to the cover file; onActivityResult then reads that
                // same path.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getCoverImageUri());
                startActivityForResult(intent, requestTakePhoto);
                break;
            case 1: // 相册中选择

                Intent getImage = new Intent();
                getImage.setType("image/*");
                getImage.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(getImage, "选择图片"), requestPickPhoto);
                break;
        }

    }

    @Override
    public void onViewAvatarClicked(View v) {
        otherUi.hideAvatarPreview();
    }

    private UserItemOtherHeader buildOtherHeader(NetUserInfo data) {
        UserItemOtherHeader userItem = new UserItemOtherHeader();
        userItem.setFansCount(data.followers_count);
        userItem.setFollowsCount(data.followings_count);
        userItem.setIsShowV(data.isV);
        userItem.setLevel("Lv." + data.lv);
        userItem.setPhotoUrl(data.avatarLarge);
        userItem.setCoverUrl(data.cover);

        // For example, profession "Designer" and region "Paris" give "Designer / Paris"; with only
        // one of them there is no separator, and with neither the text is empty.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(data.profession)) {
            sb.append(data.profession);
            if (!TextUtils.isEmpty(data.regionName)) {
                sb.append(" / ");
            }
        }
        if (!TextUtils.isEmpty(data.regionName)) {
            sb.append(data.regionName);
        }
        userItem.setUserDes(sb.toString());
        userItem.setUserName(data.name);
        userItem.setRelationShip(data.relationship);
        return userItem;
    }

    private UserItemMenuHeader buildMenuHeader(String title, int count, boolean isShowMenu) {
        UserItemMenuHeader menuHeader = new UserItemMenuHeader();
        menuHeader.setTitleName(title);
        menuHeader.setCount(count);
        menuHeader.setHasMoreMenu(isShowMenu);
        return menuHeader;
    }

    @Override
    public int getRelationState() {
        return model.getRelationship();
    }

    private Uri getCoverImageUri() {
        // A fixed name means each new capture or pick overwrites the previous cover file.
        File file = new File(PathUtility.getUserDir(), coverFileName); // 照片全路径
        Logger.e("ImagePath = " + file.getPath());
        return Uri.fromFile(file);
    }

    class MyDataCallback implements ModelDataCallback {
        @Override
        public void onSuccess(@NonNull final Object data, final int requestType, boolean fromCache) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data == null) {
                        return;
                    }
                    switch (requestType) {
                        case 3:
                            Utility.showToastText(UserInfoActivity.this,
                                getString(R.string.toast_unblock_succeed));
                            otherUi.changeRelationShip(1);
                            break;

                        case 4:
                            Utility.showToastText(UserInfoActivity.this,
                                getString(R.string.toast_blacklist_succeed));
                            otherUi.changeRelationShip(0);
                            break;

                        case 5:
                            otherUi.changeRelationShip(2);
                            break;

                        case 6:
                            otherUi.changeRelationShip(1);
                            break;

                        case 7:
                            otherUi.changeRelationShip(4);
                            break;

                        case 8:
                            otherUi.changeRelationShip(2);
                            break;

                        case 9:
                            otherUi.changeRelationShip(1);
                            break;

                        // For type 10 the payload is the cover file path passed to
                        // updateCover.
                        case 10:
                            String coverPath = (String) data;
                            myUi.setCover(coverPath);
                            myUi.dismissProgressDialog();
                            break;

                        default:
                            break;
                    }

                }
            });
        }

        @Override
        public void onFailure(final int statusCode, final String message, final int requestType, int serverCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only types 3 and 4 surface a failure message, and only when the server sent
                    // a non-empty one; other failures are silent.
                    switch (requestType) {
                        case 3:
                        case 4:
                            if (!TextUtils.isEmpty(message))
                                Utility.showToastText(UserInfoActivity.this, message);
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick does nothing, and the cover loading indicator is never
        // shown.
        if (resultCode != RESULT_OK) {
            return;
        }

        // The camera has already written to the cover file via EXTRA_OUTPUT, so UploadThread works
        // on that file in place.
        if (requestCode == requestTakePhoto) { // 拍照
            new UploadThread().start();

            myUi.showProgressDialog();
        }

        if (requestCode == requestPickPhoto) {
            myUi.showProgressDialog();

            final Uri uri = data.getData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int rotation = 0;
                    // The projection is empty; if the orientation column is absent, getColumnIndex
                    // returns -1 and rotation stays 0.
                    Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri,
                        new String[] {}); // 查询orientation

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                        if (orientationColumnIndex != -1) {
                            rotation = cursor.getInt(orientationColumnIndex);
                        }
                        cursor.close();
                    } else if (cursor != null) {
                        cursor.close();
                    }

                    Matrix m = new Matrix();
                    m.postRotate(rotation);
                    Bitmap bitmap = null;

                    FileInputStream fis = null;
                    try {
                        fis = (FileInputStream) getContentResolver().openInputStream(uri);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        InputStream boundsStream = getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(boundsStream, null, options);
                        boundsStream.close();

                        // Downsampling targets 1280x720, the same size the thumbnail step crops
                        // to.
                        options.inSampleSize = ImageUtility.computeInSampleSize(options, 1280, 720);
                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        options.inPurgeable = true;
                        // A 16 * 1024 = 16384 byte scratch buffer is reused during decoding.
                        options.inTempStorage = new byte[16 * 1024];

                        bitmap = ImageUtility.decodeStream(fis, options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (bitmap != null) {
                        // extractThumbnail center-crops to exactly 1280x720 and, with
                        // OPTIONS_RECYCLE_INPUT, recycles the decoded bitmap, so bitmap must not
                        // be touched after this line. Rotation is applied after the crop, so a
                        // 90-degree rotation yields a 720x1280 result.
                        Bitmap bms = ThumbnailUtils.extractThumbnail(bitmap, 1280, 720, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                        System.gc();
                        Bitmap bmps = Bitmap.createBitmap(bms, 0, 0, bms.getWidth(), bms.getHeight(), m, true);
                        // The picked image is saved over the same cover file the camera path uses,
                        // so both paths end at one file.
                        File file = new File(getCoverImageUri().getPath());
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            long prevTime = System.currentTimeMillis();
                            // JPEG quality 80 is used by both cover paths.
                            bmps.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();

                            Logger.e("saveBitmap time is = " + (System.currentTimeMillis() - prevTime));

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bms.recycle();
                        bmps.recycle();
                        System.gc();

                        // Type 10 reaches MyDataCallback's case 10, which sets the cover and hides
                        // the loading indicator.
                        model.updateCover(getCoverImageUri().getPath(), 10);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myUi.dismissProgressDialog();
                            }
                        });
                    }
                }

            }).start();
        }
    }

    /**
     * Only the own page reports itself as active.
     */
    @Override
    public boolean isActive() {
        return isSelf;
    }

    /**
     * Downsamples the camera output to roughly 1280x720, applies its EXIF rotation and overwrites
     * the same file. It runs off the UI thread, so it touches no views.
     */
    private class UploadThread extends Thread {
        @Override
        public void run() {
            super.run();
            String picPath = getCoverImageUri().getPath();

            int[] size = ImageUtility.getImageSize(picPath);

            Logger.e("image x,y = " + size[0] + "; " + size[1]);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ImageUtility.calculateSampleSize(
                    size[1], size[0], 1280, 720);
            Logger.e("SampleSizeLevel = " + options.inSampleSize);

            Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);

            Matrix m = new Matrix();
            int rotation = ImageUtility.getExifRotation(picPath);
            m.postRotate(rotation);
            // With rotation 0 the matrix is identity and this only copies the bitmap.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                m, true);

            File file = new File(picPath);
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                long prevTime = System.currentTimeMillis();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();

                Logger.e("saveBitmap time is = " + (System.currentTimeMillis() - prevTime));

            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap.recycle();
            rotatedBitmap.recycle();
            System.gc();

            // Same completion path as the picked image: type 10 updates the cover on the UI
            // thread.
            model.updateCover(getCoverImageUri().getPath(), 10);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only the MsgCountCache singleton is expected here, and its payload is cast to MsgStatus.
        if (observable == MsgCountCache.getInstance()) {
            MsgCountCache.MsgStatus msgStatus = (MsgCountCache.MsgStatus) data;
            // myUi is only created for the own page, so other users' pages ignore count changes.
            if (myUi != null) { // user own info page
                myUi.updateHeaderState(msgStatus.messageCount, msgStatus.notificationCount > 0);
            }
        }
    }

    private void resetUnreadStatus() {
        baseUi.clearTitle();
        isHunter = false;
        // Zeroing the counts keeps the previous account's badges from showing while the new user
        // loads.
        MsgCountCache.MsgStatus msgStatus = new MsgCountCache.MsgStatus(0, 0);
        MsgCountCache.getInstance().setNumStatus(msgStatus);
    }
}
