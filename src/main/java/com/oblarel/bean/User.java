package com.oblarel.bean;

/**
 * The signed-in account as stored in the users table, plus the profile fields the account
 * screens read and edit.
 */
public class User {
    /** Row id in the users table. */
    public int id;
    /** Server id of the user (the users table's netId column). */
    public long userId;
    public String account;
    /** Authorization header value, "type token" (the users table's cookie column). */
    public String token;
    public boolean isUsing;

    /** Display name (the users table's userName column). */
    public String name;
    public String avatarNorm;
    public String avatarSmall;
    public String avatarLarge;
    public String userImage;

    public boolean isBindSina;
    public boolean isBindTencent;
    public boolean isBindQq;
    public boolean isBindWechat;
    public int snsType;

    public boolean isHunter;
    public int userCertificate;
    public String phone;
    public String email;
    public boolean emailVerified;
    public String gender;
    public String birthday;
    /** The user's signature line. */
    public String description;
    public String countryCode;
    public String countryNumber;
    public String regionName;
    public String regionCode;

    public User() {
    }

    public User(int id, String account, String token, boolean isUsing, boolean isBindSina) {
        this.id = id;
        this.account = account;
        this.token = token;
        this.isUsing = isUsing;
        this.isBindSina = isBindSina;
    }
}
