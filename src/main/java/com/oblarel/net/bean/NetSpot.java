/*
 * Holds one spot as read from JSON and passed between Android components. Fastjson fills the
 * fields through their @JSONField keys, mapping spot_id, poi, region, user, text, cover_image and
 * the index and location keys onto them. Only part of the state crosses a Parcel: the poi and
 * region objects, the two cover strings, the share URL and the id, in that order. The other fields
 * keep their defaults (null or false) in an instance rebuilt through CREATOR.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.oblarel.tempt.spot.SpotCenterBean;
import com.oblarel.tempt.spot.SpotPoiBean;

public class NetSpot implements Parcelable {

    /**
     * Filled from the "spot_id" key; it is also the last value written to and read from the
     * parcel.
     */
    @JSONField(name = "spot_id")
    private long spotId;

    @JSONField(name = "poi")
    private NetPoi spotPoiBean;

    public SpotCenterBean getSpotCenterBean() {
        return spotCenterBean;
    }

    public void setSpotCenterBean(SpotCenterBean spotCenterBean) {
        this.spotCenterBean = spotCenterBean;
    }

    public NetPoi getSpotPoiBean() {
        return spotPoiBean;
    }

    public void setSpotPoiBean(NetPoi spotPoiBean) {
        this.spotPoiBean = spotPoiBean;
    }

    public NetUser getNetUser() {
        return netUser;
    }

    public void setNetUser(NetUser netUser) {
        this.netUser = netUser;
    }

    /**
     * Filled from the "region" key; in the parcel it comes second, right after the poi object.
     */
    @JSONField(name = "region")
    private SpotCenterBean spotCenterBean;

    @JSONField(name = "user")
    private NetUser netUser;

    /**
     * Has no JSON key and is not parceled, so a copy rebuilt from a parcel always starts with
     * false.
     */
    private boolean isLiked;

    @JSONField(name = "text")
    private String text;

    @JSONField(name = "cover_image")
    public String coverImage;

    /**
     * Has no JSON key, unlike coverImage, but it is parceled right after it.
     */
    public String coverImage640;

    private String shareUrl;

    @JSONField(name = "index_cover")
    private String indexCover;

    @JSONField(name ="index_title")
    private String indexTitle;

    @JSONField(name = "location_alias")
    private String locationAlias;

    public String getIndexTitle() {
        return indexTitle;
    }

    public void setIndexTitle(String indexTitle) {
        this.indexTitle = indexTitle;
    }

    public String getIndexCover() {
        return indexCover;
    }

    public void setIndexCover(String indexCover) {
        this.indexCover = indexCover;
    }

    public NetSpot(){

    }

    /**
     * Reads back in exactly the order writeToParcel writes: poi, region, cover, cover640, share
     * URL, id. Parcel values carry no names, so reordering one side without the other shifts every
     * later value.
     */
    public NetSpot(Parcel in) {
        spotPoiBean = in.readParcelable(SpotPoiBean.class.getClassLoader());
        spotCenterBean = in.readParcelable(SpotCenterBean.class.getClassLoader());
        coverImage = in.readString();
        coverImage640 = in.readString();
        shareUrl = in.readString();
        spotId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on so that nested objects are written with the same options the
        // caller asked for.
        dest.writeParcelable(spotPoiBean, flags);
        dest.writeParcelable(spotCenterBean, flags);
        dest.writeString(coverImage);
        dest.writeString(coverImage640);
        dest.writeString(shareUrl);
        dest.writeLong(spotId);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors among the flattened contents.
        return 0;
    }

    /**
     * Lets Parcel rebuild instances and typed arrays; newArray only allocates, leaving every slot
     * null.
     */
    public static final Creator<NetSpot> CREATOR = new Creator<NetSpot>() {
        @Override
        public NetSpot createFromParcel(Parcel in) {
            return new NetSpot(in);
        }

        @Override
        public NetSpot[] newArray(int size) {
            return new NetSpot[size];
        }
    };

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getCoverImage640() {
        return coverImage640;
    }

    public void setCoverImage640(String coverImage640) {
        this.coverImage640 = coverImage640;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public long getSpotId() {
        return spotId;
    }

    public void setSpotId(long spotId) {
        this.spotId = spotId;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLocationAlias() {
        return locationAlias;
    }

    public void setLocationAlias(String locationAlias) {
        this.locationAlias = locationAlias;
    }
}
