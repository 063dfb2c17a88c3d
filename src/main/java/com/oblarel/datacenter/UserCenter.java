/*
 * Keeps the signed-in account for the app in a lazily created singleton. The current User is read
 * from UserDBManager's in-use row and cached in currentUser, which the id getters, getNetUser and
 * the bind setters all share. loginUser stores a User as a new or updated row and reloads the
 * cache. It then notifies the registered UserLogin listener, sends a local broadcast and, when
 * crash logging is enabled, sets the crash reporter user name. logout clears the in-use row and
 * the cache, and callers obtain the object through getInstance or getDefaultInstance.
 */
package com.oblarel.datacenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.oblarel.CrashApplication;
import com.oblarel.CrashLogger;
import com.oblarel.bean.User;
import com.oblarel.database.UserDBManager;
import com.oblarel.net.bean.NetSNSUserInfo;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetUserInfo;
import com.oblarel.utility.Logger;
import com.crashlytics.android.Crashlytics;

public class UserCenter {

    /**
     * Callback for login state changes; one listener is held, and setUserLoginListener replaces
     * any earlier one.
     */
    public interface UserLogin {
        public void onUserLogout();

        public void onUserLogin(String newToken);
    }

    private static UserCenter instance;

    private UserDBManager userDbManager;

    /**
     * Cached current user; null means nothing has been loaded yet or the user logged out, and any
     * getter that calls loadCurrentUser refills it from the database.
     */
    private User currentUser;

    private UserLogin userLoginListener;

    private Context appContext;

    /**
     * userDbManager must be assigned before loadCurrentUser runs, because that call queries it;
     * the application context is kept rather than the passed one.
     */
    private UserCenter(Context context) {
        userDbManager = new UserDBManager(context);
        currentUser = loadCurrentUser();
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns the local database row id of the current user, reloading from the database if the
     * cache is empty, or -1 when no user is in use.
     */
    public int getLocalUserId() {
        Logger.e("user is null" + (currentUser == null));
        if (currentUser == null) {
            currentUser = loadCurrentUser();
        }
        int localId = -1;
        if (currentUser != null) {
            localId = currentUser.id;
        }
        return localId;
    }

    /**
     * Same lookup as getLocalUserId but returns the server-side userId, again -1 when no user is
     * in use.
     */
    public long getNetUserId() {
        Logger.e("user is null" + (currentUser == null));
        if (currentUser == null) {
            currentUser = loadCurrentUser();
        }
        long userId = -1;
        if (currentUser != null) {
            userId = currentUser.userId;
        }
        return userId;
    }


    /**
     * Unlike the id getters this does not reload, so it returns an empty string until something
     * has filled currentUser.
     */
    public String getToken() {
        if (currentUser != null) {
            return currentUser.token;
        } else {
            return "";
        }
    }

    /**
     * The four bind setters need a current user, since currentUser is dereferenced without a
     * check; each changes one flag in memory and then writes that flag to the user's database row.
     */
    public void setSinaBind(boolean bindState){
        currentUser.isBindSina = bindState;
        userDbManager.updateBindSina(currentUser);
    }

    public void setTencent(boolean bindState){
        currentUser.isBindTencent = bindState;
        userDbManager.updateBindTencent(currentUser);
    }

    public void setQq(boolean bindState){
        currentUser.isBindQq = bindState;
        userDbManager.updateBindQq(currentUser);
    }

    public void setWechat(boolean bindState){
        currentUser.isBindWechat = bindState;
        userDbManager.updateBindWechat(currentUser);
    }

    /**
     * Queries the database only when the cache is empty, so a cached user is returned as is; a
     * caller that wants the stored row must set currentUser to null first, as loginUser does.
     */
    public User loadCurrentUser() {

        if (currentUser == null) {
            currentUser = userDbManager.getUsingUser();
        }

        return currentUser;
    }

    /**
     * Builds the network-facing view of the current user, or returns null when none is in use; the
     * display name falls back to the account when name is empty, e.g. name "" and account "a1"
     * give "a1".
     */
    public NetUser getNetUser() {
        NetUser netUser = null;
        currentUser = loadCurrentUser();
        if (currentUser != null) {
            netUser = new NetUser();
            netUser.id = currentUser.userId;
            netUser.name = TextUtils.isEmpty(currentUser.name) ? currentUser.account
                    : currentUser.name;
            netUser.avatarNorm = currentUser.avatarNorm;
            netUser.avatarSmall = currentUser.avatarSmall;
        }

        return netUser;
    }

    public boolean loginUser(User user) {
        // Clears the database's in-use mark on the previous account before the new user is stored.
        userDbManager.clearUsingUser();

        // add new user to db or update the db
        User dbUser = userDbManager.getUserByAccount(user.account);
        // A non-zero result from addUser or updateUser counts as success below.
        int success;
        if (dbUser == null) {
            success = userDbManager.addUser(user);
        } else {
            // Reusing the stored row id makes the update hit the existing row for this account
            // instead of adding a duplicate.
            user.id = dbUser.id;
            success = userDbManager.updateUser(user);
        }

        boolean loginSuccess = success != 0;
        Logger.e("LoginUser  return = " + loginSuccess);
        if (loginSuccess) {
            // Drops the cache so loadCurrentUser reads the newly stored user from the database
            // instead of returning the previous account.
            currentUser = null;
            User newUser = loadCurrentUser();
            Logger.e("Loggin user is " + newUser);

            currentUser = newUser;
            SharedPreferences sp = appContext.getSharedPreferences("application",
                    Context.MODE_PRIVATE);
            if (sp.getBoolean("frist_use", true)) {
                sp.edit().putBoolean("frist_use", true).commit();
            }
            // The listener receives the stored token string, which the buildUser methods form as
            // type, a space, then value.
            if (userLoginListener != null) {
                userLoginListener.onUserLogin(newUser.token);
            }
            // Announces the login to receivers registered with LocalBroadcastManager in this
            // process.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            Intent intent = new Intent();
            intent.setAction("baidu_push_login");
            localBroadcastManager.sendBroadcast(intent);
            if (CrashLogger.isEnabled()) {
                Crashlytics.setUserName(newUser.name);
            }
        }

        return loginSuccess;
    }

    /**
     * The listener is told before currentUser is cleared, so during onUserLogout getToken still
     * returns the old token.
     */
    public void logout() {
        userDbManager.clearUsingUser();
        if (userLoginListener != null) {
            userLoginListener.onUserLogout();
        }
        currentUser = null;
    }

    /**
     * Writes the given user without touching the cache; success needs a positive row count,
     * whereas loginUser accepts any non-zero result.
     */
    public boolean updateUser(User user) {
        int result = userDbManager.updateUser(user);
        return (result > 0);
    }

    /**
     * The token is stored as type and value joined by one space, e.g. "Bearer" and "abc" give
     * "Bearer abc". Bind flags keep the User defaults when snsSync is null, and qzone feeds
     * isBindQq.
     */
    public User buildUserFromNetUserInfo(NetUserInfo netUserInfo) {
        User user = new User();

        user.account = netUserInfo.name;
        user.userId = netUserInfo.id;
        // Marks the built user as in use; account and display name both come from the server name
        // field.
        user.isUsing = true;

        if (netUserInfo.snsSync != null) {
            user.isBindSina = netUserInfo.snsSync.sina;
            user.isBindTencent = netUserInfo.snsSync.tencent;
            user.isBindQq = netUserInfo.snsSync.qzone;
            user.isBindWechat = netUserInfo.snsSync.wechat;
        }
        if (netUserInfo.netToken != null) {
            user.token = netUserInfo.netToken.type + " " + netUserInfo.netToken.token;
        }
        user.name = netUserInfo.name;
        user.avatarNorm = netUserInfo.avatarNorm;
        user.avatarSmall = netUserInfo.avatarSmall;
        user.phone = netUserInfo.phontNumber;
        user.email = netUserInfo.email;
        user.gender = netUserInfo.sex;
        user.birthday = netUserInfo.birthday;
        user.description = netUserInfo.sign;
        user.countryCode = netUserInfo.countryCode;
        user.countryNumber = netUserInfo.countryNumber;
        user.emailVerified = netUserInfo.emailVerified;
        user.regionName = netUserInfo.regionName;
        user.regionCode = netUserInfo.regionCode;
        user.isHunter = netUserInfo.isHunter;
        user.userCertificate = netUserInfo.userCertificate;

        return user;
    }

    /**
     * Same mapping as buildUserFromNetUserInfo applied to the nested netUserInfo, plus
     * avatarLarge, but the token comes from the outer NetSNSUserInfo; netUserInfo must be
     * non-null.
     */
    public User buildUserFromSnsInfo(NetSNSUserInfo netSNSUserInfo) {
        User user = new User();
        NetUserInfo netUserInfo = netSNSUserInfo.netUserInfo;
        user.account = netUserInfo.name;
        user.userId = netUserInfo.id;
        user.isUsing = true;

        if (netUserInfo.snsSync != null) {
            user.isBindSina = netUserInfo.snsSync.sina;
            user.isBindTencent = netUserInfo.snsSync.tencent;
            user.isBindQq = netUserInfo.snsSync.qzone;
            user.isBindWechat = netUserInfo.snsSync.wechat;
        }
        if (netSNSUserInfo.netToken != null) {
            user.token = netSNSUserInfo.netToken.type + " " + netSNSUserInfo.netToken.token;
        }
        user.name = netUserInfo.name;
        user.avatarNorm = netUserInfo.avatarNorm;
        user.avatarSmall = netUserInfo.avatarSmall;
        user.avatarLarge = netUserInfo.avatarLarge;
        user.phone = netUserInfo.phontNumber;
        user.email = netUserInfo.email;
        user.gender = netUserInfo.sex;
        user.birthday = netUserInfo.birthday;
        user.description = netUserInfo.sign;
        user.countryCode = netUserInfo.countryCode;
        user.countryNumber = netUserInfo.countryNumber;
        user.emailVerified = netUserInfo.emailVerified;
        user.regionName = netUserInfo.regionName;
        user.regionCode = netUserInfo.regionCode;
        user.isHunter = netUserInfo.isHunter;
        user.userCertificate = netUserInfo.userCertificate;
        return user;
    }

    /**
     * Maps the nested netSSOInfo: account and display name both come from userName, userImage and
     * snsType are copied, and isHunter is left at its default.
     */
    public User buildUserFromSsoInfo(NetSNSUserInfo netSNSUserInfo) {
        User user = new User();
        NetUserInfo netSSOInfo = netSNSUserInfo.netSSOInfo;
        user.account = netSSOInfo.userName;
        user.userId = netSSOInfo.id;
        user.isUsing = true;

        if (netSSOInfo.snsSync != null) {
            user.isBindSina = netSSOInfo.snsSync.sina;
            user.isBindTencent = netSSOInfo.snsSync.tencent;
            user.isBindQq = netSSOInfo.snsSync.qzone;
            user.isBindWechat = netSSOInfo.snsSync.wechat;
        }
        if (netSNSUserInfo.netToken != null) {
            user.token = netSNSUserInfo.netToken.type + " " + netSNSUserInfo.netToken.token;
        }
        user.name = netSSOInfo.userName;
        user.avatarNorm = netSSOInfo.avatarNorm;
        user.avatarSmall = netSSOInfo.avatarSmall;
        user.avatarLarge = netSSOInfo.avatarLarge;
        user.userImage = netSSOInfo.userImage;
        user.snsType = netSSOInfo.snsType;
        user.phone = netSSOInfo.phontNumber;
        user.email = netSSOInfo.email;
        user.gender = netSSOInfo.sex;
        user.birthday = netSSOInfo.birthday;
        user.description = netSSOInfo.sign;
        user.countryCode = netSSOInfo.countryCode;
        user.countryNumber = netSSOInfo.countryNumber;
        user.emailVerified = netSSOInfo.emailVerified;
        user.regionName = netSSOInfo.regionName;
        user.regionCode = netSSOInfo.regionCode;
        user.userCertificate = netSSOInfo.userCertificate;

        return user;
    }

    /**
     * Maps the nested netUser: account comes from name while the display name comes from userName,
     * and isHunter is left at its default as in the SSO variant.
     */
    public User buildUserFromSnsUser(NetSNSUserInfo netSNSUserInfo) {
        User user = new User();
        NetUserInfo netUser = netSNSUserInfo.netUser;
        user.account = netUser.name;
        user.userId = netUser.id;
        user.isUsing = true;

        if (netUser.snsSync != null) {
            user.isBindSina = netUser.snsSync.sina;
            user.isBindTencent = netUser.snsSync.tencent;
            user.isBindQq = netUser.snsSync.qzone;
            user.isBindWechat = netUser.snsSync.wechat;
        }
        if (netSNSUserInfo.netToken != null) {
            user.token = netSNSUserInfo.netToken.type + " " + netSNSUserInfo.netToken.token;
        }
        user.name = netUser.userName;
        user.avatarNorm = netUser.avatarNorm;
        user.avatarSmall = netUser.avatarSmall;
        user.avatarLarge = netUser.avatarLarge;
        user.userImage = netUser.userImage;
        user.snsType = netUser.snsType;
        user.phone = netUser.phontNumber;
        user.email = netUser.email;
        user.gender = netUser.sex;
        user.birthday = netUser.birthday;
        user.description = netUser.sign;
        user.countryCode = netUser.countryCode;
        user.countryNumber = netUser.countryNumber;
        user.emailVerified = netUser.emailVerified;
        user.regionName = netUser.regionName;
        user.regionCode = netUser.regionCode;
        user.userCertificate = netUser.userCertificate;

        return user;
    }

    public void setUserLoginListener(UserLogin userLoginListener) {
        this.userLoginListener = userLoginListener;
    }

    /**
     * Synchronized lazy creation; the instance is built from CrashApplication.getContext(), so the
     * context argument is unused and getDefaultInstance can pass null.
     */
    public synchronized static UserCenter getInstance(Context context) {
        if (instance == null) {
            instance = new UserCenter(CrashApplication.getContext());
        }
        return instance;
    }

    public static UserCenter getDefaultInstance() {
        return getInstance(null);
    }
}
