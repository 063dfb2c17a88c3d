package com.oblarel.bean;

/**
 * The signed-in account as stored in the users table, plus the profile fields the account
 * screens read and edit. Several screens name the same value differently; the database reader
 * fills every name it knows (id/localId, netId/userId and the bind flags).
 */
public class User {
    /** Row id in the users table. */
    public int id;
    public int localId;
    /** Server id of the user. */
    public long netId;
    public long userId;
    public String account;
    public String cookie;
    public String token;
    public boolean isUsing;

    public String name;
    public String userName;
    public String nickName;
    public String avatar;
    public String avatarUrl;
    public String avatarNorm;
    public String avatarSmall;
    public String avatarLarge;
    public String avatarLarger;
    public String userImage;

    public boolean isBindSina;
    public boolean isBindTencent;
    public boolean isBindQq;
    public boolean isBindWechat;
    public boolean bindSina;
    public boolean bindTencent;
    public boolean bindQq;
    public boolean bindWechat;
    public boolean isSinaBind;
    public boolean isTencentBind;
    public boolean isQqBind;
    public boolean sinaBind;
    public boolean sinaShareEnabled;
    public boolean wechatShareEnabled;
    public int snsType;

    public boolean isHunter;
    public int userCertificate;
    public String phone;
    public String phoneNumber;
    public String mobile;
    public String email;
    public boolean emailVerified;
    public String sex;
    public String gender;
    public String birthday;
    public String sign;
    public String signature;
    public String description;
    /** Signature text being edited on the signature screen. */
    public String t;
    public String countryCode;
    public String countryNumber;
    public String region;
    public String regionName;
    public String regionCode;

    public User() {
    }

    public User(int id, String account, String cookie, boolean isUsing, boolean isBindSina) {
        this.id = id;
        this.localId = id;
        this.account = account;
        this.cookie = cookie;
        this.isUsing = isUsing;
        this.isBindSina = isBindSina;
        this.bindSina = isBindSina;
        this.isSinaBind = isBindSina;
        this.sinaBind = isBindSina;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
