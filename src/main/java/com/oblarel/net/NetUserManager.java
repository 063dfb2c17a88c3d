/*
 * Builds the requests for accounts, sign-in, social links, notifications and messages, and hands
 * each one to the HttpCommCenter created in the constructor. Every method follows one shape. It
 * fixes an endpoint path, fills path or query placeholders with String.format or collects form
 * fields as NameValuePair lists, then calls one of the comm center's add methods with the caller's
 * listener and int id passed on unchanged. Plain reads go through addUrlTask, form posts through
 * addTask, and removals by id through addRequestTask with the id in the path. Uploads put their
 * list in addTask's third argument with null form params. No method reads a response itself.
 */
package com.oblarel.net;

import android.content.Context;

import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.oblarel.net.bean.NetPushNotificationSetting;
import com.oblarel.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance builds its own HttpCommCenter, so two managers made from the same Context still
 * route through two separate comm centers.
 */
public class NetUserManager {
    /**
     * Assigned once in the constructor, and every request method below goes through it.
     */
    private final HttpCommCenter commCenter;
    private Context context;

    public NetUserManager(Context context) {
        this.context = context;
        // The comm center is built from the same Context before any request method can run, which
        // is what allows the field to be final.
        commCenter = new HttpCommCenter(context);
    }

    /**
     * The email is sent under the form key "username". Unlike most methods here, this one takes id
     * before listener and uses the addTask overload with a trailing true. The mobile sign-in,
     * password change and message send calls use that same overload.
     */
    public void login(String email, String password, int id, HttpTask.EventListener listener) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", email));
        params.add(new BasicNameValuePair("password", password));
        String url = "https://api.oblarel.com/accounts/login/";
        commCenter.addTask(url, params, null, listener, id, true);
    }

    /**
     * This method also takes id before listener. mode goes under the key "username", snsId under
     * "password" and snsType under "snstype", all as given.
     */
    public void bindSnsAccount(String mode, String snsId, String snsType, int id, HttpTask.EventListener listener) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", mode));
        params.add(new BasicNameValuePair("password", snsId));
        params.add(new BasicNameValuePair("snstype", snsType));
        String url = "http://api.oblarel.com/accounts/sns/bind/oblarel/";
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * Takes no user data; the request carries only the fixed path.
     */
    public void verifyCredentials(int id, HttpTask.EventListener listener) {
        String url = "http://api.oblarel.com/accounts/verify_credentials/";
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * The uri goes into the third argument, the file list, under the part name "avatar", and the
     * form params are null. uploadUserCover has the same shape with the part name "cover".
     */
    public void uploadAvatar(String uri, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/upload_avatar/";
        List<NameValuePair> files = new java.util.ArrayList<NameValuePair>();
        files.add(new BasicNameValuePair("avatar", uri));
        commCenter.addTask(url, null, files, listener, id);
    }

    public void loadOauthLoginStatus(String oauthId, String accessToken, int type, HttpTask.EventListener listener, int id) {
        Logger.e("get sina user info begin");
        String url = "http://api.oblarel.com/accounts/oauth2_sina/login/status/?id=%s&checksum=%s";
        // type picks the status path. 1 selects the oauth2_tencent path and 2 the oauth2_qq path;
        // 0 or any other value keeps the oauth2_sina default set just above.
        switch (type) {
        case 1:
            url = "http://api.oblarel.com/accounts/oauth2_tencent/login/status/?id=%s&checksum=%s";
            break;
        case 2:
            url = "http://api.oblarel.com/accounts/oauth2_qq/login/status/?id=%s&checksum=%s";
            break;
        default:
            break;
        }
        // Placeholders fill in order, so oauthId becomes id and accessToken becomes checksum. For
        // example, type 2 with "abc" and "xyz" yields
        // .../oauth2_qq/login/status/?id=abc&checksum=xyz.
        url = String.format(url, oauthId, accessToken);
        Logger.e("url is " + url);
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * The value is posted under the key "username", the same key login uses for the email.
     */
    public void changeUsername(String email, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/change_username/";
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", email));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void getUser(long userId, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/v2/users/%s/";
        // %s prints a long as plain decimal digits, so userId 42 gives .../v2/users/42/. This path
        // sits under /v2, unlike most others in this class.
        url = String.format(url, userId);
        commCenter.addUrlTask(url, listener, id);
    }

    public void getPassports(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/passports/";
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * Adding posts user_id as a form field to the collection path, while removeFriend puts the id
     * in the path instead. The following and blacklist pairs below split the same way.
     */
    public void addFriend(long userId, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Concatenating with the empty string turns the long into its decimal text, the same as
        // String.valueOf.
        params.add(new BasicNameValuePair("user_id", "" + userId));
        String url = "http://api.oblarel.com/accounts/friends/";
        commCenter.addTask(url, params, null, listener, id);
    }

    public void removeFriend(long userId, HttpTask.EventListener listener, int id) {
        // userId 42 yields .../accounts/friends/42/. This goes through addRequestTask rather than
        // addTask and carries no form list.
        String url = String.format("http://api.oblarel.com/accounts/friends/%s/", userId);
        commCenter.addRequestTask(url, listener, id);
    }

    public void uploadUserCover(String uri, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/upload_usercover/";
        List<NameValuePair> files = new java.util.ArrayList<NameValuePair>();
        files.add(new BasicNameValuePair("cover", uri));
        commCenter.addTask(url, null, files, listener, id);
    }

    public void getPushNotifications(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/push_notifications/";
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * push must be non-null, since its fields are read directly. Each boolean becomes "1" or "0",
     * and all six are sent on every call.
     */
    public void updatePushNotifications(NetPushNotificationSetting push, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("comment", String.valueOf(push.comment ? 1 : 0)));
        params.add(new BasicNameValuePair("like", String.valueOf(push.like ? 1 : 0)));
        params.add(new BasicNameValuePair("start_trip", String.valueOf(push.startTrip ? 1 : 0)));
        // Several form keys differ from the field names: startTrip is sent as start_trip,
        // addFriend as friend, privateMessage as message and hotContent as system_ad.
        params.add(new BasicNameValuePair("friend", String.valueOf(push.addFriend ? 1 : 0)));
        params.add(new BasicNameValuePair("message", String.valueOf(push.privateMessage ? 1 : 0)));
        params.add(new BasicNameValuePair("system_ad", String.valueOf(push.hotContent ? 1 : 0)));
        String url = "http://api.oblarel.com/accounts/update_push_notifications/";
        commCenter.addTask(url, params, null, listener, id);
    }

    public void checkSync(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/check_sync/";
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * The four removeSyncType methods share this endpoint and differ only in the single "type"
     * value they post: "0", "2", "4" or "6".
     */
    public void removeSyncTypeZero(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/remove_sync/";
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "0"));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void removeSyncTypeTwo(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/remove_sync/";
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "2"));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void removeSyncTypeFour(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/remove_sync/";
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "4"));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void removeSyncTypeSix(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/remove_sync/";
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "6"));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void logout(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/logout/";
        commCenter.addUrlTask(url, listener, id);
    }

    public void searchUsers(String keyword, int pageIndex, int count, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/users/search/?q=%s&start=%s&count=%s";
        // Placeholders fill in order: keyword, then pageIndex as start, then count. For example,
        // "tom", 0, 20 gives ?q=tom&start=0&count=20.
        url = String.format(url, keyword, pageIndex, count);
        commCenter.addUrlTask(url, listener, id);
    }

    public void readNotification(long notificationId, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The notification id is posted as decimal text under the key "id".
        params.add(new BasicNameValuePair("id", "" + notificationId));
        String url = "http://api.oblarel.com/accounts/read_notification/";
        commCenter.addTask(url, params, null, listener, id);
    }

    public void getUnreadNotificationCounts(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/notifications/counts_unread/";
        commCenter.addUrlTask(url, listener, id);
    }

    public void getNotification(long notificationId, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/notifications/%s/";
        // notificationId fills the path, so 15 gives .../accounts/notifications/15/.
        url = String.format(url, notificationId);
        commCenter.addUrlTask(url, listener, id);
    }

    public void getUserNotifications(long userId, int pageIndex, int count, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/notifications/users/%s/?start=%s&count=%s";
        // Same paging pair as the search and follower lists: pageIndex goes under start and count
        // under count, after userId in the path.
        url = String.format(url, userId, pageIndex, count);
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * Sends only count. The since and before variants reuse this template and append a cursor to
     * it.
     */
    public void getMessages(long userId, int count, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/message/%s/?count=%s";
        url = String.format(url, userId, count);
        commCenter.addUrlTask(url, listener, id);
    }

    public void getMessagesSince(long userId, long sinceId, int limit, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/message/%s/?count=%s";
        url = String.format(url, userId, limit);
        // The cursor is appended after formatting, so the template keeps exactly two placeholders.
        // userId 7, limit 20, sinceId 100 gives .../message/7/?count=20&since_id=100.
        url += "&since_id=" + sinceId;
        commCenter.addUrlTask(url, listener, id);
    }

    public void getMessagesBefore(long userId, long beforeId, int limit, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/message/%s/?count=%s";
        url = String.format(url, userId, limit);
        // Works like the since variant but with before_id. Neither method sends both cursors
        // together.
        url += "&before_id=" + beforeId;
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * userId fills the path, while targetId travels only in the form.
     */
    public void sendMessage(long targetId, long userId, int targetType, String text, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("content", text));
        // With targetType 0 or below, both target fields are left out and only content is sent.
        // targetType 3 with targetId 55 adds target_type=3 and target_id=55.
        if (targetType > 0) {
            params.add(new BasicNameValuePair("target_type", "" + targetType));
            params.add(new BasicNameValuePair("target_id", "" + targetId));
        }
        String url = "http://api.oblarel.com/message/%s/send/";
        url = String.format(url, userId);
        commCenter.addTask(url, params, null, listener, id, true);
    }

    public void getWishToGo(long userId, int pageIndex, int count, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/users/%s/wish_to_go/?start=%s&count=%s";
        // userId fills the path, then pageIndex and count fill start and count in that order.
        url = String.format(url, userId, pageIndex, count);
        commCenter.addUrlTask(url, listener, id);
    }

    public void getWechatAccessToken(String appID, String appSecret, String code, HttpTask.EventListener listener, int id) {
        // Unlike every other method here, this request goes to an external host. appID, appSecret
        // and code fill appid, secret and code in order, and grant_type is fixed to
        // authorization_code.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
        url = String.format(url, appID, appSecret, code);
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * The v2 bind calls send the same fields as their connect counterparts plus direct_login.
     */
    public void bindWechatV2(String accessToken, String refreshToken, String openId, String expireIn, String directLogin, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/wechat/v2/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("refresh_token", refreshToken));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("expire_in", expireIn));
        params.add(new BasicNameValuePair("direct_login", directLogin));
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * Same four fields as bindWechatV2, without direct_login, posted to the connect path.
     */
    public void connectWechat(String accessToken, String refreshToken, String openId, String expireIn, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/wechat/connect/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("refresh_token", refreshToken));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("expire_in", expireIn));
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * This pair sends no openid, only access_token and expire_in, plus direct_login on the v2
     * bind.
     */
    public void bindSinaV2(String accessToken, String expireIn, String directLogin, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/sina/v2/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("expire_in", expireIn));
        params.add(new BasicNameValuePair("direct_login", directLogin));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void connectSina(String accessToken, String expireIn, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/sina/connect/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("expire_in", expireIn));
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * Both tencent methods take expireIn as a long and convert it with String.valueOf, so 7200
     * becomes "7200". The other bind and connect methods receive it already as text.
     */
    public void bindTencentV2(String accessToken, String openId, long expireIn, String directLogin, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/tencent/v2/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("expire_in", String.valueOf(expireIn)));
        params.add(new BasicNameValuePair("direct_login", directLogin));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void connectTencent(String accessToken, String openId, long expireIn, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/tencent/connect/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("expire_in", String.valueOf(expireIn)));
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * Same fields as the tencent bind, but expireIn arrives as a String and is sent unchanged.
     */
    public void bindQqV2(String accessToken, String openId, String expireIn, String directLogin, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/qq/v2/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("expire_in", expireIn));
        params.add(new BasicNameValuePair("direct_login", directLogin));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void connectQq(String accessToken, String openId, String expireIn, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/sso/qq/connect/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("expire_in", expireIn));
        commCenter.addTask(url, params, null, listener, id);
    }

    public void getAchievements(long userId, HttpTask.EventListener listener, int id) {
        // userId fills the single placeholder, so 42 gives .../users/42/achievement/.
        String url = "http://api.oblarel.com/users/%s/achievement/";
        url = String.format(url, userId);
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * Posts user_id to the collection path, mirroring addFriend; removeFollowing puts the id in
     * the path instead.
     */
    public void addFollowing(long userId, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", "" + userId));
        String url = "http://api.oblarel.com/accounts/followings/";
        commCenter.addTask(url, params, null, listener, id);
    }

    public void removeFollowing(long userId, HttpTask.EventListener listener, int id) {
        // userId 42 yields .../accounts/followings/42/, sent through addRequestTask with no form
        // list.
        String url = String.format("http://api.oblarel.com/accounts/followings/%s/", userId);
        commCenter.addRequestTask(url, listener, id);
    }

    /**
     * Same add shape as friends and followings, against the blacklist path.
     */
    public void addToBlacklist(long userId, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", "" + userId));
        String url = "http://api.oblarel.com/accounts/blacklist/";
        commCenter.addTask(url, params, null, listener, id);
    }

    public void removeFromBlacklist(long userId, HttpTask.EventListener listener, int id) {
        // userId 42 yields .../accounts/blacklist/42/, sent through addRequestTask.
        String url = String.format("http://api.oblarel.com/accounts/blacklist/%s/", userId);
        commCenter.addRequestTask(url, listener, id);
    }

    public void getFollowers(long userId, int pageIndex, int count, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/users/%s/followers/?start=%s&count=%s";
        // Same paging shape as getFollowingsPaged: userId in the path, then start and count.
        url = String.format(url, userId, pageIndex, count);
        commCenter.addUrlTask(url, listener, id);
    }

    public void getFollowingsPaged(long userId, int pageIndex, int count, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/users/%s/followings/?start=%s&count=%s";
        url = String.format(url, userId, pageIndex, count);
        commCenter.addUrlTask(url, listener, id);
    }

    public void getLikedPhotos(long userId, String lastModified, int count, boolean isCollection, HttpTask.EventListener listener, int id) {
        // A null lastModified becomes the literal text "null" in the query.
        lastModified = lastModified == null ? "null" : lastModified;
        String url = "http://api.oblarel.com/users/%s/photos/liked/?last_modified=%s&count=%s&gallery_mode=%s";
        // isCollection prints as true or false. For example, 42, null, 20, true gives
        // .../users/42/photos/liked/?last_modified=null&count=20&gallery_mode=true.
        url = String.format(url, userId, lastModified, count, isCollection);
        commCenter.addUrlTask(url, listener, id);
    }

    public void setAttentionMode(String mode, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // mode is posted unchanged under the key "mode".
        params.add(new BasicNameValuePair("mode", mode));
        String url = "http://api.oblarel.com/accounts/sns/attention_bt/";
        commCenter.addTask(url, params, null, listener, id);
    }

    public void followSinaSystemAccount(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/follow_system_account/sina/";
        // Both the form list and the file list are null; followTencentSystemAccount differs only
        // in its path.
        commCenter.addTask(url, null, null, listener, id);
    }

    public void followTencentSystemAccount(HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/follow_system_account/tencent/";
        commCenter.addTask(url, null, null, listener, id);
    }

    public void getChangePasswordPage(HttpTask.EventListener listener, int id) {
        // Uses the same path as changePasswordWithOld, but as a plain URL request with no fields.
        String url = "http://api.oblarel.com/accounts/change_password/";
        commCenter.addUrlTask(url, listener, id);
    }

    public void changeUserProfile(String key, String value, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        // The caller chooses the form key, so any single profile field can be sent, with exactly
        // one pair per call.
        params.add(new BasicNameValuePair(key, value));
        String url = "http://api.oblarel.com/accounts/change_userprofile/";
        commCenter.addTask(url, params, null, listener, id, true);
    }

    /**
     * Check if the mail address is available
     */
    public void checkEmail(String email, HttpTask.EventListener listener, int id) {
        String url = "http://api.oblarel.com/accounts/check_email/?email=%s";
        // Unlike changeEmail, which posts the address as a form field, this check puts it in the
        // query string of a plain URL request.
        String _url = String.format(url, email);
        commCenter.addUrlTask(_url, listener, id);
    }

    /**
     * Change mail address
     */
    public void changeEmail(String email, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The address goes under the key "email" through the five-argument addTask.
        params.add(new BasicNameValuePair("email", email));
        String url = "http://api.oblarel.com/accounts/change_email/";
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * Change password
     */
    public void changePasswordWithOld(String oldPwd, String newPwd, String newPwd_confirm, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("old_password", oldPwd));
        params.add(new BasicNameValuePair("new_password", newPwd));
        // Both new-password values are sent as given; this method does not compare them.
        params.add(new BasicNameValuePair("new_password_confirm", newPwd_confirm));
        String url = "http://api.oblarel.com/accounts/change_password/";
        commCenter.addTask(url, params, null, listener, id, true);
    }

    /**
     * send verification code to phone
     */
    public void sendMobileMessageCode(String countryNum, String mobilNum, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        // Sends no code_type. sendMobileResetCode posts to the same path with the same two fields
        // plus code_type "2".
        params.add(new BasicNameValuePair("country_num", countryNum));
        params.add(new BasicNameValuePair("mobile_num", mobilNum));
        String url = "http://api.oblarel.com/phone/send_message_code/";
        commCenter.addTask(url, params, null, listener, id, true);
    }
    
    /**
     * send verification code to phone, with code type 2
     */
    public void sendMobileResetCode(String countryNum, String mobilNum, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("country_num", countryNum));
        params.add(new BasicNameValuePair("mobile_num", mobilNum));
        // This extra field is the only difference from sendMobileMessageCode.
        params.add(new BasicNameValuePair("code_type", "2"));
        String url = "http://api.oblarel.com/phone/send_message_code/";
        commCenter.addTask(url, params, null, listener, id, true);
    }
    
    /**
     * Change mobile phone
     */
    public void changeMobile(String countryNum, String countryCode, String mobileNum,
            String verifyCode, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("country_num", countryNum));
        params.add(new BasicNameValuePair("country_code", countryCode));
        params.add(new BasicNameValuePair("mobile_num", mobileNum));
        params.add(new BasicNameValuePair("verification_code", verifyCode));
        String url = "http://api.oblarel.com/accounts/change_mobile/";
        // Unlike mobileSignup and mobileLogin, this goes through the five-argument addTask without
        // the trailing true.
        commCenter.addTask(url, params, null, listener, id);
    }

    /**
     * Mobile register
     */
    public void mobileSignup(String countryCode, String countryNum, String mobileNum, 
            String verifyCode, String passward, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        // Sends all four phone fields plus the password, the largest form among the mobile calls.
        params.add(new BasicNameValuePair("country_code", countryCode));
        params.add(new BasicNameValuePair("country_num", countryNum));
        params.add(new BasicNameValuePair("mobile_num", mobileNum));
        params.add(new BasicNameValuePair("verification_code", verifyCode));
        params.add(new BasicNameValuePair("password", passward));
        String url = "http://api.oblarel.com/accounts/mobile_signup/";
        commCenter.addTask(url, params, null, listener, id, true);
    }
    public void checkUsername(String username, HttpTask.EventListener listener, int id) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("username", username));
        String url = "http://api.oblarel.com/accounts/username/";
        // The only use of addPostTask in this class. The form list is named data and is followed
        // by null.
        commCenter.addPostTask(url, data, null, listener, id);
    }

    /**
     * Mobile Login
     */
    public void mobileLogin(String countryNum, String mobileNum, String passward,
            HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        // Sends no country_code, unlike the signup and random-password calls.
        params.add(new BasicNameValuePair("country_num", countryNum));
        params.add(new BasicNameValuePair("mobile_num", mobileNum));
        params.add(new BasicNameValuePair("password", passward));
        String url = "http://api.oblarel.com/accounts/mobile_login/";
        commCenter.addTask(url, params, null, listener, id, true);
    }

    /**
     * Mobile auto Register/login
     */
    public void mobileRandomPwdSignup(String countryNum, String mobileNum, String verifyCode,
            String countryCode, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("country_num", countryNum));
        params.add(new BasicNameValuePair("mobile_num", mobileNum));
        params.add(new BasicNameValuePair("country_code", countryCode));
        params.add(new BasicNameValuePair("verification_code", verifyCode));
        // No password field is sent, and the path is under /v2/accounts.
        String url = "http://api.oblarel.com/v2/accounts/mobile_random_pwd_signup/";
        commCenter.addTask(url, params, null, listener, id, true);
    }

    /**
     * Requests the given url as is
     */
    public void loadUrl(String url, HttpTask.EventListener listener, int id) {
        // url is passed on unchanged, so it must already be a complete address including any query
        // string.
        commCenter.addUrlTask(url, listener, id);
    }

    /**
     * Check in
     */
    public void iAmHere(double latitude, double longitude, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // String.valueOf(double) gives text such as "31.2304", and magnitudes below 0.001 print in
        // exponent form, such as "1.0E-4".
        params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
        String url = "http://api.oblarel.com/v5/iamhere/";
        // The only use of addGetTaskWithParams here. iAmHereSite posts site_id to the same
        // /v5/iamhere/ path through addTask with true.
        commCenter.addGetTaskWithParams(url, params, listener, id);
    }
    
    /**
     * Check in
     */
    public void iAmHereSite(String siteId, HttpTask.EventListener listener, int id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("site_id", siteId));
        String url = "http://api.oblarel.com/v5/iamhere/";
        commCenter.addTask(url, params, null, listener, id,true);
    }
    
    public void getPrehandlingCount(HttpTask.EventListener listener, int id) {
        // A plain URL request with no parameters.
        String url = "http://api.oblarel.com/hunter/orders/prehandling_count/";
        commCenter.addUrlTask(url, listener, id);
    }
}
