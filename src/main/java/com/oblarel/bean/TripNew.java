/*
 * Parses a server trip object into fields, then builds its author and its days, each day building
 * its own spots from a nested array. Empty input leaves every default: spotCount "0", an empty day
 * list, a null user. A parse failure is caught and printed, so fields read before the failure keep
 * their values and later ones keep defaults. toNetTrip turns the parsed header back into the
 * object the story editor takes, and the class is Serializable so a whole trip with its days can
 * be stored.
 */
package com.oblarel.bean;

import android.text.TextUtils;

import com.oblarel.net.bean.NetTrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip as the story screens show it: the trip fields, its author and its days, each day holding
 * the spots (stories) of that date. Built from the "trip" JSON object of the server.
 */
public class TripNew implements Serializable {

    private String id;
    private String name;
    private String coverImage;
    private boolean localCoverImage;
    private String shareUrl;
    private String firstDay;
    private String story;
    /**
     * Kept as text; it stays "0" both for empty input and when the JSON has no spot_count.
     */
    private String spotCount = "0";
    private int type;
    private int privacy;
    private boolean wifiSync;
    private boolean isDefault;
    private String dateCreate;
    private boolean readOnly;
    private boolean liked;
    private int commentsCount;
    private int spotCommentsCount;
    private int photoCommentsCount;
    private int otherCommentsCount;
    private int recommendationsCount;
    private int rewardCount;
    private NetUser user;
    /**
     * Starts empty, so a trip whose JSON has no day_list gives an empty list, not null.
     */
    private List<DayList> dayList = new ArrayList<DayList>();

    public TripNew() {
    }

    public TripNew(String json) {
        // True for null as well as "", so both leave the object as the default constructor would.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // Text that is not a JSON object throws here, and the catch below leaves every field
            // at its default.
            JSONObject object = new JSONObject(json);
            // Missing keys give "" for strings, 0 for ints and false for booleans; opt methods do
            // not throw.
            id = object.optString("id");
            name = object.optString("name");
            coverImage = object.optString("cover_image");
            shareUrl = object.optString("share_url");
            firstDay = object.optString("first_day");
            story = object.optString("story");
            // A numeric count is turned into text, e.g. 12 becomes "12".
            spotCount = object.optString("spot_count", "0");
            type = object.optInt("type");
            privacy = object.optInt("privacy");
            wifiSync = object.optBoolean("wifi_sync");
            isDefault = object.optBoolean("default");
            dateCreate = object.optString("date_create");
            readOnly = object.optBoolean("read_only");
            liked = object.optBoolean("is_liked");
            commentsCount = object.optInt("comments_count");
            spotCommentsCount = object.optInt("spot_comments_count");
            photoCommentsCount = object.optInt("photo_comments_count");
            otherCommentsCount = object.optInt("other_comments_count");
            recommendationsCount = object.optInt("recommendations_count");
            rewardCount = object.optInt("reward_count");

            // Null when the key is missing or its value is not an object, so user then stays null.
            JSONObject userJson = object.optJSONObject("user");
            if (userJson != null) {
                user = new NetUser(userJson);
            }

            JSONArray days = object.optJSONArray("day_list");
            if (days != null) {
                // Entries that are not objects are skipped, so [{...}, null, {...}] gives two days
                // and list positions no longer match array positions.
                for (int i = 0; i < days.length(); i++) {
                    JSONObject dayJson = days.optJSONObject(i);
                    if (dayJson != null) {
                        dayList.add(new DayList(dayJson));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The trip header in the form the story editor takes.
     */
    public NetTrip toNetTrip() {
        // Copies only id, name, cover, privacy, wifiSync and default; counts, user and days are
        // not carried over.
        NetTrip netTrip = new NetTrip();
        if (!TextUtils.isEmpty(id)) {
            // An empty id leaves the NetTrip id unset, while a non-numeric one makes parseLong
            // throw NumberFormatException out of this method.
            netTrip.setId(Long.parseLong(id));
        }
        netTrip.setName(name);
        netTrip.setCoverImage(coverImage);
        netTrip.setPrivacySettings(privacy);
        netTrip.setWifiSync(wifiSync);
        netTrip.isDefault = isDefault;
        return netTrip;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCover_image(String coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * Never set by JSON parsing; it is only what setLocalCoverImage last stored, false by default.
     */
    public boolean isLocalCover() {
        return localCoverImage;
    }

    public void setLocalCoverImage(boolean localCoverImage) {
        this.localCoverImage = localCoverImage;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getFirstDay() {
        return firstDay;
    }

    public String getStory() {
        return story;
    }

    public String getSpotCount() {
        return spotCount;
    }

    /**
     * Returns the JSON "type" value, 0 when it was missing.
     */
    public int getTripType() {
        return type;
    }

    public int getPrivacySettings() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setWifi_sync(boolean wifiSync) {
        this.wifiSync = wifiSync;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /** The creation date of the trip, as ISO text. */
    public void setDateCreate(String dateCreate) {
        this.dateCreate = dateCreate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getSpotCommentsCount() {
        return spotCommentsCount;
    }

    public int getPhotoCommentsCount() {
        return photoCommentsCount;
    }

    public int getOtherCommentsCount() {
        return otherCommentsCount;
    }

    public int getRecommendationsCount() {
        return recommendationsCount;
    }

    public void setRecommendationsCount(int recommendationsCount) {
        this.recommendationsCount = recommendationsCount;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }

    public NetUser getUser() {
        return user;
    }

    public void setUser(NetUser user) {
        this.user = user;
    }

    /**
     * Returns the list itself, so callers that add or remove days change this trip.
     */
    public List<DayList> getDayList() {
        return dayList;
    }

    /**
     * Replaces the list reference; a later getDayList returns exactly this object.
     */
    public void setDay_list(List<DayList> dayList) {
        this.dayList = dayList;
    }

    /**
     * One day of the trip and its spots.
     */
    public static class DayList implements Serializable {
        /**
         * "" when the day JSON has no date.
         */
        private String date;
        private List<SpotList> spots = new ArrayList<SpotList>();

        /**
         * Same skipping rule as the day array: non-object spot entries are dropped. json must not
         * be null; the trip parser passes only non-null objects.
         */
        public DayList(JSONObject json) {
            date = json.optString("date");
            JSONArray spotArray = json.optJSONArray("spot_list");
            if (spotArray != null) {
                for (int i = 0; i < spotArray.length(); i++) {
                    JSONObject spotJson = spotArray.optJSONObject(i);
                    if (spotJson != null) {
                        spots.add(new SpotList(spotJson));
                    }
                }
            }
        }

        public String getDate() {
            return date;
        }

        public List<SpotList> getSpots() {
            return spots;
        }

    }

    /**
     * The author of the trip.
     */
    public static class NetUser implements Serializable {
        /**
         * Filled from "id", "name", "avatar_s" and "avatar_m"; a missing id gives 0.
         */
        public long id;
        public String name;
        public String avatarSmall;
        public String avatarNorm;

        public NetUser() {
        }

        public NetUser(JSONObject json) {
            id = json.optLong("id");
            name = json.optString("name");
            avatarSmall = json.optString("avatar_s");
            avatarNorm = json.optString("avatar_m");
        }

        /**
         * A null argument still returns a user, with id 0 and null strings, rather than null.
         */
        public static NetUser fromNetUser(com.oblarel.net.bean.NetUser netUser) {
            NetUser user = new NetUser();
            if (netUser != null) {
                user.id = netUser.id;
                user.name = netUser.name;
                user.avatarSmall = netUser.avatarSmall;
                user.avatarNorm = netUser.avatarNorm;
            }
            return user;
        }

        /**
         * Copies the four fields into a new net user; the reverse of fromNetUser.
         */
        public com.oblarel.net.bean.NetUser toNetUser() {
            com.oblarel.net.bean.NetUser netUser = new com.oblarel.net.bean.NetUser();
            netUser.id = id;
            netUser.name = name;
            netUser.avatarSmall = avatarSmall;
            netUser.avatarNorm = avatarNorm;
            return netUser;
        }

        /**
         * Returns the normal-size avatar; avatarSmall is not consulted.
         */
        public String getAvatar() {
            return avatarNorm;
        }
    }
}
