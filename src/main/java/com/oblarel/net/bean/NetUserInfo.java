/*
 * Collects a user's profile, contact data, counters, trips, passports, comments and seller rates
 * in one serializable object. Most state is in public fields. A few rate, coupon and product
 * fields are private and reached through getters and setters, and the trip paging flag more is
 * exposed as hasMoreTrip. The class only stores values: nothing checks ranges or keeps the fields
 * consistent with each other.
 */
package com.oblarel.net.bean;

import java.io.Serializable;
import java.util.List;

public class NetUserInfo implements Serializable {

    /**
     * Named integer codes 0, 1, 2, 4 and 5 for relationship states; 3 has no name here.
     */
    public static final int relationshipBlock = 0;
    public static final int relationshipNone = 1;
    public static final int relationshipFollowed = 2;
    public static final int relationshipFriend = 4;
    public static final int relationshipBlocked = 5;

    public long id;
    public String name;
    public String userName;
    public String userImage;
    public String avatarSmall;
    public String avatarNorm;
    public String avatarLarge;
    public String becameHunterUrl;
    public String regionCode;
    public String regionName;
    public String countryNumber;
    public String countryCode;
    public String phontNumber;
    public String sex;
    public String sign;
    public String birthday;
    public String profession;
    public String email;
    public boolean emailVerified;
    public String openId;
    public int userCertificate;
    public int wishes;
    public double mileage;
    public int snsType;
    public String bio;
    public String cover;
    public boolean isFriend;
    /**
     * Java serialization of an instance also writes these lists and the nested objects, so each
     * non-null element must itself be serializable, or writeObject throws
     * NotSerializableException.
     */
    public List<NetTrip> netTrips;
    public NetTrip ongoingTrip;
    public List<NetPassport> netPassports;
    public List<NetComment> netComments;
    public NetToken netToken;
    public String myWalletUrl;
    public String orderCenterUrl;
    public String description;
    public int recommendations;
    public String lv;
    public String lvName;
    public int followers_count;
    public int followings_count;
    public int likes;
    public NetSNSSync snsSync;
    public boolean isV;
    public boolean isSelf;
    public String levelName;
    public String levelValue;
    public int total_count;
    public int trips;
    public boolean more;
    public int relationship;
    public int friendshipStatus;
    public int friends;
    public UserInfoComments hunterComments;
    public UserInfoComments clientComments;
	public boolean isHunter;
	/**
	 * Private unlike most fields, so other code reaches it only through its getter and setter.
	 */
	private UserInfoHunterProducts userInfoHunterProducts;
	private String coupons;
	private int replyRate;
	private int receiveRate;
	/**
	 * Kept as an int with its own accessor pair, like replyRate and receiveRate.
	 */
	private int goodcommentRata;
	
	public int getReplyRate() {
		return replyRate;
	}

	public void setReplyRate(int replyRate) {
		this.replyRate = replyRate;
	}

	public int getReceiveRate() {
		return receiveRate;
	}

	public void setReceiveRate(int receiveRate) {
		this.receiveRate = receiveRate;
	}

	public int getGoodcommentRata() {
		return goodcommentRata;
	}

	public void setGoodcommentRata(int goodcommentRata) {
		this.goodcommentRata = goodcommentRata;
	}

	public void setCoupons(String coupons) {
		this.coupons = coupons;
	}
	
	public String getCoupons(){
		return coupons;
	}

	public int getTotal_count() {
		return total_count;
	}

	/**
	 * Stored as given; nothing ties it to the size of netTrips.
	 */
	public void setTotal_count(int total_count) {
		this.total_count = total_count;
	}

	/**
	 * Reads the same more field that setHasMoreTrip writes.
	 */
	public boolean hasMoreTrip() {
		return more;
	}

	public void setHasMoreTrip(boolean more) {
		this.more = more;
	}

	public UserInfoHunterProducts getUserInfoHunterProducts() {
		return userInfoHunterProducts;
	}

	public void setUserInfoHunterProducts(
			UserInfoHunterProducts userInfoHunterProducts) {
		this.userInfoHunterProducts = userInfoHunterProducts;
	}

	public UserInfoComments getClientComments() {
		return clientComments;
	}

	public void setClientComments(UserInfoComments clientComments) {
		this.clientComments = clientComments;
	}

	public UserInfoComments getHunterComments() {
		return hunterComments;
	}

	public void setHunterComments(UserInfoComments hunterComments) {
		this.hunterComments = hunterComments;
	}

}
