/*
 * Loads a user's profile, unread-message count and order count, and sends follow, friend, block
 * and cover requests through NetUserManager. Every reply arrives at one shared HttpTask listener,
 * which branches on the requester code sent with the request. Each request method either stores
 * its callback in a field or relies on the dataCallback set by setDataCallback, and the listener
 * reads that field when the reply arrives. A callback must therefore be in place beforehand, and a
 * newer request of the same kind replaces the older callback. A successful profile load replaces
 * userInfo, refreshes the logged-in user's local record when the ids match, and caches the JSON in
 * the activity's preferences for use when a later load fails.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetCityHunterPreHandlingOrderCount;
import com.oblarel.net.bean.NetUnreadStatusAndMessage;
import com.oblarel.net.bean.NetUserInfo;
import com.oblarel.utility.Utility;

import org.json.JSONObject;

public class UserInfoModel {
    /**
     * Must be an Activity, because both the constructor and the reply handler cast it.
     */
    private Context context;
    private SharedPreferences preferences;
    private UserCenter userCenter;
    private NetUserManager userManager;
    private long userId;
    private UserInfoModelController controller;
    private ModelDataCallback<NetUserInfo> userInfoCallback;
    private ModelDataCallback<Object> dataCallback;
    /**
     * Starts as an empty object, so getRelationship and the relationship updates work before any
     * profile has loaded; replaced on each successful profile reply.
     */
    private NetUserInfo userInfo = new NetUserInfo();
    private ModelDataCallback<NetCityHunterBase<NetCityHunterPreHandlingOrderCount>> preOrderCountCallback;
    private ModelDataCallback<NetUnreadStatusAndMessage> unreadMsgCallback;

    private HttpTask.EventListener httpListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requesterCode) {

        }

        @Override
        public void onReturnValues(String result, int requesterCode, int statusCode) {
            // Replies that arrive after the activity starts finishing are dropped without calling
            // any callback.
            if (context == null || ((Activity) context).isFinishing()) {
                return ;
            }
            // Code 0 is the profile request; requester codes with no branch below are ignored.
            if (requesterCode == 0) {
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json != null) {
                            int status = json.optInt("status");
                            // optInt gives 0 for a missing status field, so a body without one is
                            // handled as a success.
                            if (status == 0) {
                                NetUserInfo info = BeanFactory.parseUserInfoData(result);
                                // The displayed id is taken from the reply, and the logged-in
                                // user's local copy is refreshed only when the two ids match.
                                userId = info.id;
                                if (userId == userCenter.getNetUserId()) {
                                    updateLoginUser(info);
                                }
                                if (controller.isActive()) {
                                    cacheUserInfoJson(result);
                                }
                                // false marks data fresh from the network; the cache fallback
                                // below passes true.
                                userInfoCallback.onSuccess(info, requesterCode, false);
                                userInfo = info;
                            } else {
                                userInfoCallback.onFailure(3, "", requesterCode, status);
                            }
                        }
                    } catch (Exception e) {
                        // Reached on a JSON or parse error, and also on any exception thrown by
                        // the calls above, including the callback itself.
                        userInfoCallback.onFailure(2, "", requesterCode, 0);
                    }
                } else {
                    // Any non-200 status falls back to the last cached profile JSON; with an empty
                    // cache or an inactive controller no callback is made.
                    String cachedResult = loadCachedJson();
                    if (!TextUtils.isEmpty(cachedResult) && controller.isActive()) {
                        userInfoCallback.onSuccess(BeanFactory.parseUserInfoData(cachedResult), requesterCode, true);
                    }
                }
            } else if (requesterCode == 1) {
                if (statusCode == 200) {
                    preOrderCountCallback.onSuccess(BeanFactory.parseCityHunterPreHandling(result), requesterCode, false);
                } else {
                    preOrderCountCallback.onFailure(1, "", requesterCode, -1);
                }
            } else if (requesterCode == 2) { //getUnreadMsg
                if (statusCode == 200) {
                    unreadMsgCallback.onSuccess(BeanFactory.parseUnreadStatus(result), requesterCode, false);
                } else if (statusCode == 401) {
                    UserCenter.getInstance(context).logout();
                } else {
                    unreadMsgCallback.onFailure(1, "", requesterCode, -1);
                }
            } else if (requesterCode == 3 || requesterCode == 6 || requesterCode == 9) {
                if (statusCode == 200) {
                    userInfo.relationship = 1;
                    dataCallback.onSuccess(new Object(), requesterCode, false);
                } else {
                    dataCallback.onFailure(1, Utility.parsePrompt(result), requesterCode, -1);
                }
            } else if (requesterCode == 4) {
                if (statusCode == 200) {
                    userInfo.relationship = 0;
                    dataCallback.onSuccess(new Object(), requesterCode, false);
                } else {
                    dataCallback.onFailure(1, Utility.parsePrompt(result), requesterCode, -1);
                }
            } else if (requesterCode == 5) {
                if (statusCode == 200) {
                    userInfo.relationship = 2;
                    dataCallback.onSuccess(new Object(), requesterCode, false);
                } else {
                    dataCallback.onFailure(1, Utility.parsePrompt(result), requesterCode, -1);
                }
            } else if (requesterCode == 7) {
                if (statusCode == 200) {
                    userInfo.relationship = 4;
                    dataCallback.onSuccess(new Object(), requesterCode, false);
                } else {
                    dataCallback.onFailure(1, Utility.parsePrompt(result), requesterCode, -1);
                }
            } else if (requesterCode == 8) {
                if (statusCode == 200) {
                    userInfo.relationship = 2;
                    dataCallback.onSuccess(new Object(), requesterCode, false);
                } else {
                    dataCallback.onFailure(1, Utility.parsePrompt(result), requesterCode, -1);
                }
            } else if (requesterCode == 10) {
                if (statusCode == 200) {
                    dataCallback.onSuccess(BeanFactory.parseUrl(result), requesterCode, false);
                } else {
                    dataCallback.onFailure(1, Utility.parsePrompt(result), requesterCode, -1);
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] result, int requesterCode, int statusCode) {

        }
    };

    public UserInfoModel(Context context, long userId, UserInfoModelController controller) {
        this.context = context;
        this.controller = controller;
        userCenter = UserCenter.getInstance(context);
        // -1 means the logged-in user is shown.
        if (userId != -1L) {
            this.userId = userId;
        } else {
            this.userId = userCenter.getNetUserId();
        }
        userManager = new NetUserManager(context);
        // Activity.getPreferences keeps one file per activity class, so the cached profile is
        // shared only among instances of that same activity.
        preferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);

    }

    /**
     * Must be called before the follow, block, friend and cover methods, because all of their
     * replies go to this callback.
     */
    public void setDataCallback(ModelDataCallback<Object> dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setDisplayUserId(long userId) {
        this.userId = userId;
    }

    public long getLoginUserId() {
        return userCenter.getNetUserId();
    }

    public String getUserName() {
        return userCenter.getNetUser() != null ? userCenter.getNetUser().name : "";
    }

    public long getDisplayUserId() {
        return userId;
    }

    /**
     * The callback is kept in a field that the listener reads, so a second call made before the
     * reply replaces the first callback.
     */
    public void loadUserInfo(long userId, ModelDataCallback callback) {
        this.userInfoCallback = callback;
        userManager.getUser(userId, httpListener, 0);
    }

    public void requestUnblock(long userId, int requestCode) {
        // Fails before anything is sent, because the reply branch calls dataCallback without a
        // null check.
        if (dataCallback == null) {
            Log.e("oblarel", "you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
            throw new RuntimeException("you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
        }
        userManager.removeFromBlacklist(userId, httpListener, requestCode);
    }

    public void requestBlock(long userId, int requestCode) {
        if (dataCallback == null) {
            Log.e("oblarel", "you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
            throw new RuntimeException("you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
        }
        userManager.addToBlacklist(userId, httpListener, 4);
    }

    public void loadHunterOrderCount(long userId, ModelDataCallback callback) {
        this.preOrderCountCallback = callback;
        // userId only decides whether the request is sent, and the request itself carries no id;
        // with -1 the callback is stored but never called.
        if (userId != -1) {
            userManager.getPrehandlingCount(httpListener, 1);
        }
    }

    public void requestUnreadMsg(ModelDataCallback callback) {
        this.unreadMsgCallback = callback;
        userManager.getUnreadNotificationCounts(httpListener, 2);
    }

    public void requestFollow(long userId, int requestCode) {
        if (dataCallback == null) {
            Log.e("oblarel", "you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
            throw new RuntimeException("you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
        }
        userManager.addFollowing(userId, httpListener, requestCode);
    }

    public void requestUnfollow(long userId, int requestCode) {
        if (dataCallback == null) {
            Log.e("oblarel", "you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
            throw new RuntimeException("you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
        }
        userManager.removeFollowing(userId, httpListener, requestCode);
    }

    public void requestAddFriend(long userId, int requestCode) {
        if (dataCallback == null) {
            Log.e("oblarel", "you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
            throw new RuntimeException("you must first use setDataCallback(ModelDataCallback<Object> dataCallback)");
        }
        userManager.addFriend(userId, httpListener, requestCode);
    }

    /**
     * The reply goes to dataCallback under requestCode, so setDataCallback must be called first.
     */
    public void requestRemoveFriend(long userId, int requestCode) {
        userManager.removeFriend(userId, httpListener, requestCode);
    }

    public void requestRemoveFriendAndUnfollow(long userId, int requestCode) {
        userManager.removeFollowing(userId, httpListener, requestCode);
    }

    public void uploadCover(String coverPath, int requestCode) {
        userManager.uploadUserCover(coverPath, httpListener, requestCode);
    }

    /**
     * copy the fetched name, avatars and hunter fields into the logged-in user
     */
    private void updateLoginUser(NetUserInfo userInfo) {
        User user = userCenter.loadCurrentUser();
        if (user != null) {
            user.name = userInfo.name;
            user.avatarNorm = userInfo.avatarNorm;
            user.avatarSmall = userInfo.avatarSmall;
            user.avatarLarge = userInfo.avatarLarge;
            user.isHunter = userInfo.isHunter;
            user.userCertificate = userInfo.userCertificate;
            // When no current user is stored, nothing is written.
            userCenter.updateUser(user);
        }
    }


    /**
     * Shows a new cover at once: the local file path goes to dataCallback with requestCode, and the
     * file is then uploaded under the same code, whose answer delivers the cover's server URL.
     */
    public void updateCover(String coverPath, int requestCode) {
        dataCallback.onSuccess(coverPath, requestCode, false);
        uploadCover(coverPath, requestCode);
    }

    private void cacheUserInfoJson(String json) {
        // A single key holds the last cached profile, whichever user it belonged to; commit writes
        // synchronously.
        preferences.edit().putString("json", json).commit();
    }

    private String loadCachedJson() {
        return preferences.getString("json", "");
    }

    public String getAvatarLargeUrl() {
        return userInfo != null ? userInfo.avatarLarge : null;
    }

    public String getCoverUrl() {
        return userInfo != null ? userInfo.cover : null;
    }

    public String getNickname() {
        return userInfo != null ? userInfo.name : null;
    }

    /**
     * Reflects the last profile load, as changed by any later action replies; before any load it
     * is the default of the fresh NetUserInfo.
     */
    public int getRelationship() {
        return userInfo.relationship;
    }

    /**
     * isActive gates both writing the cache and reading it back after a failed profile request.
     */
    interface UserInfoModelController {
        boolean isActive();
    }
}
