/*
 * Turns server response text in JSON into bean objects, with one static parse method per response
 * shape. The class has no fields, so calls share no state and need no particular order. Keys are
 * mostly read with org.json's opt getters, which give defaults for missing keys, and JSONException
 * is caught inside each method. Malformed input therefore usually ends in a partly filled object,
 * an empty list or null rather than a thrown error. Larger parsers hand nested objects to smaller
 * ones as JSON text, and a few methods use fastjson's JSON.parseObject with a TypeReference
 * instead of org.json.
 */
package com.oblarel.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.OneSpot;
import com.oblarel.bean.SpotComment;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.Track;
import com.oblarel.bean.TripNew;
import com.oblarel.net.bean.HomeSplashBean;
import com.oblarel.net.bean.NetAccessToken;
import com.oblarel.net.bean.NetAchievement;
import com.oblarel.net.bean.NetAd;
import com.oblarel.net.bean.NetAppDocument;
import com.oblarel.net.bean.NetChannelMessage;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetCityHunterPhoto;
import com.oblarel.net.bean.NetCityHunterPreHandlingOrderCount;
import com.oblarel.net.bean.NetClub;
import com.oblarel.net.bean.NetClubActivity;
import com.oblarel.net.bean.NetClubs;
import com.oblarel.net.bean.NetComment;
import com.oblarel.net.bean.NetCommentAndLike;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetDestination;
import com.oblarel.net.bean.NetDestinationOverview;
import com.oblarel.net.bean.NetDestinationSearchData;
import com.oblarel.net.bean.NetDestinationV2;
import com.oblarel.net.bean.NetFeatured;
import com.oblarel.net.bean.NetFeaturedAll;
import com.oblarel.net.bean.NetJourneyLine;
import com.oblarel.net.bean.NetLastModified;
import com.oblarel.net.bean.NetLikesPhotos;
import com.oblarel.net.bean.NetMessage;
import com.oblarel.net.bean.NetMessages;
import com.oblarel.net.bean.NetMsgWaypointsData;
import com.oblarel.net.bean.NetPassport;
import com.oblarel.net.bean.NetPlace;
import com.oblarel.net.bean.NetPlaces;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetPoint;
import com.oblarel.net.bean.NetPois;
import com.oblarel.net.bean.NetPrivateMessage;
import com.oblarel.net.bean.NetPrivateMessages;
import com.oblarel.net.bean.NetPushNotificationSetting;
import com.oblarel.net.bean.NetRecommendDestination;
import com.oblarel.net.bean.NetResumableTrip;
import com.oblarel.net.bean.NetRouteMap;
import com.oblarel.net.bean.NetRouteMapLastModified;
import com.oblarel.net.bean.NetSNSSync;
import com.oblarel.net.bean.NetSNSUserInfo;
import com.oblarel.net.bean.NetSearchSpotAndTrips;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetSites;
import com.oblarel.net.bean.NetSpot;
import com.oblarel.net.bean.NetSpotTools;
import com.oblarel.net.bean.NetSystemMessage;
import com.oblarel.net.bean.NetTag;
import com.oblarel.net.bean.NetTip;
import com.oblarel.net.bean.NetTodayTheme;
import com.oblarel.net.bean.NetToken;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetTripComment;
import com.oblarel.net.bean.NetTripComments;
import com.oblarel.net.bean.NetTrips;
import com.oblarel.net.bean.NetUnreadStatusAndMessage;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetUserInfo;
import com.oblarel.net.bean.NetUsers;
import com.oblarel.net.bean.NetVersion;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.net.bean.NetWebListObject;
import com.oblarel.net.bean.NetWxPayInfo;
import com.oblarel.net.bean.SearchDataItem;
import com.oblarel.net.bean.TransferVideoInfo;
import com.oblarel.net.bean.UserInfoComment;
import com.oblarel.net.bean.UserInfoComments;
import com.oblarel.net.bean.UserInfoHunterProduct;
import com.oblarel.net.bean.UserInfoHunterProducts;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.tempt.spot.SpotCenterBean;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.SpotCommentBean;
import com.oblarel.view.SpotCommentList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeanFactory {

    /**
     * Parses the featured feed. When status is 0, each element of data.elements becomes a
     * NetFeatured whose data object is chosen by its numeric type, and next_start and the search
     * blocks are copied onto the result. The result and its netFeatured list exist before parsing
     * starts, so unparseable text, a non-zero status or a missing data object all return an object
     * with an empty list. A JSONException, such as getJSONArray(0) throws for a bad type 1 or 3
     * block, ends the loop and keeps the elements already added.
     */
    public static final NetFeaturedAll parseFeaturedAll(String respJson) {
        NetFeaturedAll netFeaturedAll = new NetFeaturedAll();
        netFeaturedAll.netFeatured = new ArrayList<NetFeatured>();
        JSONObject root;
        try {
            root = new JSONObject(respJson);
            if (root != null) {
                int status = root.optInt("status");
                // A missing status reads as 0 through optInt, so a response without it is parsed
                // like a successful one.
                if (status == 0) {
                    NetFeatured netFeatured = null;
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        JSONArray elements = data.optJSONArray("elements");
                        // parseSearchDataList parses the whole response text a second time and
                        // takes data.search_data from it, so this list does not depend on the
                        // elements loop below; it is null if that second parse fails.
                        netFeaturedAll.netDestinationSearchDatas = parseSearchDataList(respJson);
                        netFeaturedAll.start = data.optLong("next_start");
                        if (elements != null) {
                            int length = elements.length();
                            for (int i = 0; i < length; i++) {
                                netFeatured = new NetFeatured();
                                // Each element is expected to be an object, because optJSONObject
                                // gives null for anything else and the next line reads from it. A
                                // missing type reads as 0, which matches no case below and so
                                // leaves data unset.
                                JSONObject netJson = elements.optJSONObject(i);
                                netFeatured.type = netJson.optInt("type");
                                JSONArray array = null;
                                switch (netFeatured.type) {
                                case 1:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        netFeatured.data = new ArrayList<NetAd>();
                                        // Type 1 data is an array of arrays, and only its first
                                        // inner array is read; each object there becomes a NetAd
                                        // with the html and image URLs. For data [[ad, ad], [ad]]
                                        // the list gets two ads. If the first element is not an
                                        // array, getJSONArray throws and the whole feed parse
                                        // stops there.
                                        array = array.getJSONArray(0);
                                        int size = array.length();
                                        for (int j = 0; j < size; j++) {
                                            JSONObject adJson = array.optJSONObject(j);
                                            NetAd netAd = new NetAd();
                                            netAd.htmlUrl = adJson.optString("html_url");
                                            netAd.imageUrl = adJson.optString("image_url");
                                            ((List<NetAd>) netFeatured.data).add(netAd);
                                        }
                                    }
                                    break;
                                case 4:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        // Types 4 and 12 give each element to parseTrip. Every
                                        // pass replaces data, so after the loop data holds the
                                        // trip built from the last element, and an empty array
                                        // leaves the blank NetTrip set just before the loop.
                                        netFeatured.data = new NetTrip();
                                        int size = array.length();
                                        for(int j = 0; j < size; j ++) {
                                            JSONObject json = array.optJSONObject(j);
                                            NetTrip netTrip = parseTrip(json);
                                            netFeatured.data = netTrip;
                                        }
                                    }
                                    break;
                                case 2:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        // Type 2 follows the same replace-on-each-pass pattern as
                                        // type 4, building a NetDestinationOverview from url,
                                        // name, the zh and en names, id, type and cover; data ends
                                        // as the overview of the last element.
                                        netFeatured.data = new NetDestinationOverview();
                                        int size = array.length();
                                        for(int j = 0; j < size; j ++) {
                                            NetDestinationOverview netDestinationOverview = new NetDestinationOverview();
                                            JSONObject json = array.optJSONObject(j);
                                            netDestinationOverview.url = json.optString("url");
                                            netDestinationOverview.name = json.optString("name");
                                            netDestinationOverview.nameZH = json.optString("name_zh");
                                            netDestinationOverview.nameEN = json.optString("name_en");
                                            netDestinationOverview.id = json.optString("id");
                                            netDestinationOverview.type = json.optString("type");
                                            netDestinationOverview.cover = json.optString("cover");
                                            netFeatured.data = netDestinationOverview;
                                        }
                                    }
                                    break;
                                case 3:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        netFeatured.data = new ArrayList<NetDestinationOverview>();
                                        // Type 3, like type 1, reads only the first inner array,
                                        // but keeps every entry of it: each object becomes a
                                        // NetDestinationOverview in a list, so [[a, b, c]] yields
                                        // three covers in that order.
                                        array = array.getJSONArray(0);
                                        int size = array.length();
                                        for (int j = 0; j < size; j++) {
                                            JSONObject coverJson = array.optJSONObject(j);
                                            NetDestinationOverview netCover = new NetDestinationOverview();
                                            netCover.cover = coverJson.optString("cover");
                                            netCover.url = coverJson.optString("url");
                                            netCover.name = coverJson.optString("name");
                                            netCover.nameZH = coverJson.optString("name_zh");
                                            netCover.nameEN = coverJson.optString("name_en");
                                            netCover.id = coverJson.optString("id");
                                            netCover.type = coverJson.optString("type");
                                            ((List<NetDestinationOverview>) netFeatured.data).add(netCover);
                                        }
                                    }
                                    break;
                                case 5:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        netFeatured.data = new NetTodayTheme();
                                        int size = array.length();
                                        for(int j = 0; j < size; j ++) {
                                            JSONObject json = array.optJSONObject(j);
                                            // Type 5 builds a NetTodayTheme per element with its
                                            // text, counts, cover mask and cover titles; as in the
                                            // other single-object types, data is replaced on each
                                            // pass and ends as the last element's theme.
                                            NetTodayTheme todayTheme = new NetTodayTheme();
                                            todayTheme.url = json.optString("url");
                                            todayTheme.text = json.optString("text");
                                            todayTheme.coverUrl = json.optString("cover");
                                            todayTheme.commentCount = json.optInt("comment_count");
                                            todayTheme.likedCount = json.optInt("liked_count");
                                            todayTheme.id = json.optInt("id");
                                            todayTheme.coverMask = json.optInt("cover_mask");
                                            todayTheme.coverTitle = json.optString("cover_title");
                                            todayTheme.coverSubTitle = json.optString("cover_sub_title");
                                            // only the first item carries the section title
                                            if(j == 0) {
                                                todayTheme.title = json.optString("title");
                                            }
                                            netFeatured.data = todayTheme;
                                        }
                                    }
                                    break;
                                case 6:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        // Type 6 builds a NetClubActivity per element: url fills
                                        // htmlUrl, and title fills title and, for index 0 only,
                                        // categoryTitle as well. data ends as the activity built
                                        // from the last element.
                                        netFeatured.data = new NetClubActivity();
                                        int size = array.length();
                                        for(int j = 0; j < size; j ++) {
                                            JSONObject json = array.optJSONObject(j);
                                            NetClubActivity netClubActivity = new NetClubActivity();
                                            netClubActivity.htmlUrl = json.optString("url");
                                            netClubActivity.text = json.optString("text");
                                            netClubActivity.coverUrl = json.optString("cover");
                                            netClubActivity.title = json.optString("title");
                                            netClubActivity.place = json.optString("place");
                                            netClubActivity.attendanceCount = json.optInt("attendance_count");
                                            if(j == 0){
                                                netClubActivity.categoryTitle = json.optString("title");
                                            }
                                            netClubActivity.subTitle = json.optString("sub_title");
                                            netClubActivity.coverMask = json.optInt("cover_mask");
                                            netFeatured.data = netClubActivity;
                                        }
                                    }
                                    break;
                                case 8:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        // Type 8 keeps only url and cover of each element, again
                                        // leaving data as the theme built from the last element.
                                        netFeatured.data = new NetTodayTheme();
                                        int size = array.length();
                                        for(int j = 0; j < size; j ++) {
                                            JSONObject json = array.optJSONObject(j);
                                            NetTodayTheme todayTheme = new NetTodayTheme();
                                            todayTheme.url = json.optString("url");
                                            todayTheme.coverUrl = json.optString("cover");
                                            netFeatured.data = todayTheme;
                                        }
                                    }
                                    break;
                                case 12:
                                    array = netJson.optJSONArray("data");
                                    if (array != null) {
                                        // Type 12 repeats type 4: each element goes through
                                        // parseTrip and data ends as the last trip.
                                        netFeatured.data = new NetTrip();
                                        int size = array.length();
                                        for(int j = 0; j < size;j ++) {
                                            JSONObject json = array.optJSONObject(j);
                                            NetTrip netTrip = parseTrip(json);
                                            netFeatured.data = netTrip;
                                        }
                                    }
                                    break;
                                // Types with no case here, including 0 from a missing type, leave
                                // data unset yet still reach the add step below.
                                default:
                                    break;
                                }
                                // types 7, 9, 10 and 11 are not added to the featured list
                                if (netFeatured.type != 7 && netFeatured.type != 9 && netFeatured.type != 10
                                        && netFeatured.type != 11) {
                                    netFeaturedAll.netFeatured.add(netFeatured);
                                }
                            }
                        }
                    }
                } else {
                    root.optString("message");
                }
            }
        } catch (JSONException e) {
            // The catch wraps the whole body, so any JSONException returns netFeaturedAll as it
            // stood, with the elements added before the failure and whatever start and search data
            // were already set.
            e.printStackTrace();
        }
        return netFeaturedAll;
    }

    /**
     * Builds a NetTrip from one trip object of the featured feed, for types 4 and 12. Creation
     * time goes through Utility.secondsToMs, while date_complete and last_modified fall back to -1
     * when absent and keep -1 rather than being converted. A user object, when present, fills a
     * NetUser with id, name and the small and medium avatars; view_count and spot_count are kept
     * as text.
     */
    private static NetTrip parseTrip(JSONObject json) {
        NetTrip netTrip = new NetTrip();
        if (netTrip != null) {
            netTrip.id = json.optLong("id");
            netTrip.name = json.optString("name");
            netTrip.coverImage = json.optString("cover_image");
            netTrip.description = json.optString("description");
            netTrip.dateAdded = Utility.secondsToMs(json.optDouble("date_added"));
            netTrip.dayCount = json.optInt("day_count");
            netTrip.viewCount = json.optString("view_count");
            // optDouble with fallback -1 lets a missing or non-numeric date_complete be told
            // apart: -1 is stored unchanged, and any other value is converted by
            // Utility.secondsToMs.
            double dateComplete = json.optDouble("date_complete", -1);
            netTrip.dateComplete = dateComplete == -1 ? -1 : Utility
                    .secondsToMs(dateComplete);
            double lastModified = json.optDouble("last_modified", -1);
            netTrip.lastModified = lastModified == -1 ? -1 : Utility
                    .secondsToMs(lastModified);
            netTrip.recommendations = json.optInt("recommendations");
            netTrip.comments = json.optInt("comments");
            netTrip.mileage = json.optDouble("mileage");
            netTrip.device = json.optInt("device");
            netTrip.country = json.optString("country");
            netTrip.province = json.optString("province");
            netTrip.city = json.optString("city");
            netTrip.wifiSync = json.optBoolean("wifi_sync");
            netTrip.popularPlaceStr = json.optString("popular_place_str");
            netTrip.isFeaturedTrip = json.optBoolean("is_featured_trip");
            netTrip.indexTitle = json.optString("index_title");
            netTrip.spot_count = json.optString("spot_count");
            // get start point
            JSONObject startPointJson = json.optJSONObject("start_point");
            // Without start_point the start coordinates are not assigned here; with it, a missing
            // latitude or longitude key falls back to 2000.
            if (startPointJson != null) {
                netTrip.startLatitude = startPointJson.optDouble("latitude", 2000);
                netTrip.startLongitude = startPointJson.optDouble("longitude", 2000);
            }

            // get user info
            NetUser user = new NetUser();
            JSONObject userJson = json.optJSONObject("user");
            if (userJson != null) {
                user.id = userJson.optLong("id");
                user.name = userJson.optString("name");
                user.avatarSmall = userJson.optString("avatar_s");
                user.avatarNorm = userJson.optString("avatar_m");
                netTrip.netUser = user;
            }
        }
        return netTrip;
    }

    /**
     * Parses a single-spot response into a OneSpot holding the spot, its trip and its comments and
     * likes. Empty text or invalid JSON returns null. Otherwise a OneSpot is returned whose error
     * code is the status value and whose error message is read only for a non-zero status; for
     * status 0 the spot, trip and comment list are filled from data.
     */
    public static final OneSpot parseOneSpot(String spotJson) {
        OneSpot oneSpot = null;
        SpotList spotList = null;
        TripNew spotTrip = null;
        SpotCommentList spotCommentList = null;
        // -1 survives only when the text is empty or fails to parse, and in both cases no OneSpot
        // is built, so a returned OneSpot never carries -1.
        int errorCode = -1;
        String message = "";
        try {
            if(!TextUtils.isEmpty(spotJson)) {
                JSONObject jsonobj = new JSONObject(spotJson);
                if(jsonobj != null) {
                    // A missing status reads as 0, so a response without it is parsed as a
                    // success.
                    errorCode = jsonobj.optInt("status");
                    if(errorCode == 0) {
                        JSONObject data = jsonobj.optJSONObject("data");
                        if(data != null) {
                            JSONObject spotJsonobj = data
                                    .optJSONObject("spot");

                            if (spotJsonobj != null) {
                                spotList = new SpotList(spotJsonobj);
                                // The spot's counts and arrays are repackaged under the key names
                                // parseSpotCommentList reads: comments_count becomes comment_count
                                // and recommendations_count becomes recommendation_count. put with
                                // a null value leaves the key out, so a spot with no comments or
                                // recommendations array gives a SpotCommentList whose matching
                                // list is not set.
                                JSONObject commentJson = new JSONObject();
                                commentJson.put("comment_count",
                                        spotJsonobj.optInt("comments_count"));
                                commentJson.put("recommendation_count",
                                        spotJsonobj.optInt("recommendations_count"));
                                commentJson.put("comments",
                                        spotJsonobj.optJSONArray("comments"));
                                commentJson.put("recommendations",
                                        spotJsonobj.optJSONArray("recommendations"));
                                spotCommentList = BeanFactory
                                        .parseSpotCommentList(commentJson.toString());
                            }
                            // optString yields the trip object's JSON text, or an empty string
                            // when trip is absent; TripNew receives either one.
                            String trip = data.optString("trip");
                            spotTrip = new TripNew(trip);
                        }
                    } else {
                        message = jsonobj.optString("message");
                    }
                    // Built after both branches, so a non-zero status still returns a OneSpot with
                    // its code and message while spot, trip and comment list stay null.
                    oneSpot = new OneSpot();
                    oneSpot.setTripNew(spotTrip);
                    oneSpot.setSpotList(spotList);
                    oneSpot.setErrorCode(errorCode);
                    oneSpot.setErrorMessage(message);
                    oneSpot.setSpotCommentList(spotCommentList);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oneSpot;
    }

    /**
     * Parses the comments and likes of a spot into a SpotCommentList. Each comment becomes a
     * SpotCommentBean with content, author, id and time; each recommendation becomes a SpotComment
     * with name, id and medium avatar. A list is set only when its array is present, the result is
     * never null, and a JSONException keeps what was already set.
     */
    public static final SpotCommentList parseSpotCommentList(String spotCommentJson) {
        SpotCommentList spotCommentList = new SpotCommentList();
        List<SpotCommentBean> commentList = new ArrayList<SpotCommentBean>();
        List<SpotComment> spotLikeList = new ArrayList<SpotComment>();
        try {
            if(!TextUtils.isEmpty(spotCommentJson)) {
                JSONObject jsonObject = new JSONObject(spotCommentJson);
                if(jsonObject != null) {
                    spotCommentList.setCommentCount(jsonObject
                            .optInt("comment_count"));
                    spotCommentList
                            .setLikeCount(jsonObject.optInt("recommendation_count"));
                    JSONArray commentArray = jsonObject
                            .optJSONArray("comments");
                    if(commentArray != null) {
                        // Comment entries are expected to be objects; optJSONObject gives null for
                        // anything else and the reads below use its result directly.
                        for (int i = 0; i < commentArray.length(); i++) {
                            SpotCommentBean spotComment = new SpotCommentBean();
                            JSONObject spotObject = commentArray
                                    .optJSONObject(i);
                            spotComment.setContent(spotObject.optString("comment"));
                            // optString never returns null, so only the emptiness test matters: a
                            // missing user leaves netUser unset, while a JSON null arrives as the
                            // text "null", which parseUser cannot parse and so turns into a null
                            // user.
                            if (spotObject.optString("user") != null
                                    && !TextUtils.isEmpty(spotObject.optString("user"))) {
                                spotComment.setNetUser(parseUser(spotObject
                                        .optString("user")));
                            }
                            spotComment.setId(spotObject.optString("id"));
                            // The time is stored as text: date_added in seconds goes through
                            // Utility.secondsToMs and the resulting long is turned into its
                            // decimal string.
                            spotComment.setTime(String.valueOf(Utility.secondsToMs(spotObject
                                    .optDouble("date_added"))));
                            commentList.add(spotComment);
                        }
                        spotCommentList.setComments(commentList);
                    }
                    JSONArray likeArray = jsonObject
                            .optJSONArray("recommendations");
                    if( likeArray != null) {
                        for (int i = 0; i < likeArray.length(); i++) {
                            SpotComment spotObject = new SpotComment();
                            JSONObject spotJson = likeArray.optJSONObject(i);
                            spotObject.setName(spotJson.optString("name"));
                            spotObject.setId(spotJson.optLong("id"));
                            spotObject.setAvatarUrl(spotJson
                                    .optString("avatar_m"));
                            spotLikeList.add(spotObject);
                        }
                        spotCommentList.setSpotLikes(spotLikeList);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return spotCommentList;
    }

    /**
     * Reads only content and id of a spot comment. Empty or unparseable text gives a
     * SpotCommentBean with nothing set, so callers such as parseSpotFields receive an object from
     * every call.
     */
    public static final SpotCommentBean parseSpotComment(String spotJson) {
        SpotCommentBean spotCommentBean = new SpotCommentBean();
        if(!TextUtils.isEmpty(spotJson)) {
            try {
                JSONObject jsonobj = new JSONObject(spotJson);
                spotCommentBean.setContent(jsonobj.optString("content"));
                spotCommentBean.setId(jsonobj.optString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return spotCommentBean;
    }

    /**
     * Parses a spot summary into a NetSpot with cover, share URL, id, text, index fields and
     * location alias; a region object, when present, becomes a SpotCenterBean from its primary and
     * secondary names. Empty or invalid text returns a NetSpot with nothing set.
     */
    public static final NetSpot parseNetSpot(String spotJson) {
        NetSpot netSpot = new NetSpot();
        try {
            if(!TextUtils.isEmpty(spotJson)) {
                JSONObject jsonObject = new JSONObject(spotJson);
                netSpot.setCoverImage(jsonObject.optString("cover_image"));
                netSpot.setShareUrl(jsonObject.optString("share_url"));
                netSpot.setSpotId(jsonObject.optLong("spot_id"));
                netSpot.setText(jsonObject.optString("text"));
                netSpot.setIndexTitle(jsonObject.optString("index_title"));
                netSpot.setIndexCover(jsonObject.optString("index_cover"));
                netSpot.setLocationAlias(jsonObject.optString("location_alias"));
                JSONObject regionJson = jsonObject.optJSONObject("region");
                if(regionJson != null) {
                    SpotCenterBean spotCenterBean = new SpotCenterBean();
                    spotCenterBean.setCenterArea(regionJson.optString("primary"));
                    spotCenterBean.setSecondary(regionJson.optString("secondary"));
                    netSpot.setSpotCenterBean(spotCenterBean);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netSpot;
    }

    /**
     * Parses the trips array of a response into NetTrip objects for list screens. It returns null
     * when the response has no trips array, an empty list when the array is empty, and skips
     * entries that are not objects. Three cover keys fill three fields: cover_image_default goes
     * to coverImage, cover_image_w640 to coverImage640 and cover_image to recommendCover. Only the
     * outer parse can raise JSONException here, and then the empty list is returned.
     */
    public static final List<NetTrip> parseTripList(String tripJson) {
        List<NetTrip> tripList = new ArrayList<NetTrip>();
        JSONArray trips;
        try {
            JSONObject root = new JSONObject(tripJson);
            trips = root.optJSONArray("trips");

            // null, not an empty list, marks a missing trips key; parseUserInfo and
            // parseUserInfoData store this result as it is.
            if (trips == null) {
                tripList = null;
            } else if (trips != null) {
                for (int i = 0, len = trips.length(); i < len; i++) {
                    JSONObject json = trips.optJSONObject(i);
                    if (json != null) {
                        NetTrip netTrip = new NetTrip();
                        netTrip.id = json.optLong("id");
                        netTrip.name = json.optString("name");
                        netTrip.coverImage = json.optString("cover_image_default");
                        netTrip.coverImage640 = json.optString("cover_image_w640");
                        netTrip.recommendCover = json.optString("cover_image");
                        netTrip.description = json.optString("description");
                        netTrip.dateAdded = Utility
                                .secondsToMs(json.optDouble("date_added"));
                        netTrip.dayCount = json.optInt("day_count");
                        netTrip.viewCount = json.optString("view_count");
                        // -1 marks a missing date_complete or last_modified; only real values are
                        // converted to milliseconds.
                        double dateComplete = json.optDouble("date_complete", -1);
                        netTrip.dateComplete = dateComplete == -1 ? -1
                                : Utility.secondsToMs(dateComplete);
                        double lastModified = json.optDouble("last_modified", -1);
                        netTrip.lastModified = lastModified == -1 ? -1
                                : Utility.secondsToMs(lastModified);
                        netTrip.recommendations = json.optInt("recommendations");
                        netTrip.comments = json.optInt("comments");
                        netTrip.mileage = json.optDouble("mileage");
                        netTrip.device = json.optInt("device");
                        netTrip.country = json.optString("country");
                        netTrip.province = json.optString("province");
                        netTrip.privacySettings = json.optInt("privacy");
                        netTrip.city = json.optString("city");
                        netTrip.wifiSync = json.optBoolean("wifi_sync");
                        netTrip.popularPlaceStr = json
                                .optString("popular_place_str");
                        netTrip.isFeaturedTrip = json
                                .optBoolean("is_featured_trip");
                        netTrip.version = json.optInt("version");
                        netTrip.isDefault = json.optBoolean("default");
                        // last_modified_format is read as a boolean and last_modified_text as
                        // display text; parseTripPage, which otherwise reads the same keys, does
                        // not read these two.
                        netTrip.last_modified_format = json.optBoolean("last_modified_format");
                        netTrip.last_modified_text = json.optString("last_modified_text");

                        // get start point
                        JSONObject startPointJson = json.optJSONObject("start_point");
                        if (startPointJson != null) {
                            netTrip.startLatitude = startPointJson.optDouble("latitude",
                                    2000);
                            netTrip.startLongitude = startPointJson.optDouble(
                                    "longitude", 2000);
                        }

                        // get user info
                        NetUser netUser = new NetUser();
                        JSONObject userJson = json.optJSONObject("user");
                        if (userJson != null) {
                            netUser.id = userJson.optLong("id");
                            netUser.name = userJson.optString("name");
                            netUser.avatarSmall = userJson.optString("avatar_s");
                            netUser.avatarNorm = userJson.optString("avatar_m");
                            netTrip.netUser = netUser;
                        }
                        netTrip.isHotTrip = json.optBoolean("is_hot_trip");

                        // likeCount, commentCount and collection are strings read with optString,
                        // apart from the int recommendations and comments above; a recommendations
                        // value of 7 gives both recommendations 7 and collection "7".
                        netTrip.likeCount = json.optString("liked_count");

                        netTrip.commentCount = json.optString("total_comments_count");

                        netTrip.collection = json.optString("recommendations");

                        netTrip.viewCount = json.optString("view_count");

                        // waypoints is read as an int count into wayPoint.
                        netTrip.wayPoint = json.optInt("waypoints");

                        netTrip.spot_count = json.optString("spot_count");
                        tripList.add(netTrip);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tripList;
    }

    /**
     * Parses the detail of a trip's waypoints: trip metadata, covered countries as passports,
     * cities, the per-day tracks, the owner, POI counts and a top ad. The covered_countries,
     * cities and days arrays, and each day's waypoints array, are expected to exist, because their
     * lengths are read without a null check. JSONException is caught without a trace, so malformed
     * text returns the object with the fields set before the failure.
     */
    public static final NetWayPoints parseWayPoints(String wayPointsJson) {

        NetWayPoints netWayPoints = new NetWayPoints();
        try {
            JSONObject json = new JSONObject(wayPointsJson);
            netWayPoints.waypoints = json.optInt("waypoints");
            netWayPoints.trackpoints = json.optInt("trackpoints");
            netWayPoints.wifiSync = json.optBoolean("wifi_sync");
            netWayPoints.id = json.optLong("id");
            netWayPoints.city = json.optString("city");
            netWayPoints.privacy = json.optInt("privacy");
            netWayPoints.dayCount = json.optInt("day_count");
            netWayPoints.comments = json.optLong("comment_count", 0);
            netWayPoints.cover = json.optString("cover_image");
            netWayPoints.recommendations = json.optInt("recommendations");
            JSONArray jsonCountries = json.optJSONArray("covered_countries");
            // Each country element is handed over as its JSON text and becomes a NetPassport
            // through parsePassport, keeping the array order.
            netWayPoints.netPassport = new ArrayList<NetPassport>();
            int len = jsonCountries.length();
            for (int i = 0; i < len; i ++) {
                netWayPoints.netPassport.add(parsePassport(jsonCountries
                        .optString(i)));
            }
            netWayPoints.rewardCount = json.optInt("reward_count");
            netWayPoints.recommended = json.optBoolean("recommended");
            netWayPoints.province = json.optString("province");
            netWayPoints.mileage = json.optDouble("mileage");
            netWayPoints.description = json.optString("description");
            // last_modified and date_added are converted inline: seconds times 1000, cut to a
            // long. 1500000000.5 seconds becomes 1500000000500, and a missing key gives NaN from
            // optDouble, which the cast turns into 0.
            netWayPoints.lastModified = (long) (json.optDouble("last_modified") * 1000);
            // date_complete instead uses the -1 fallback and Utility.secondsToMs, so a missing
            // value ends as -1, not 0.
            double dateComplete = json.optDouble("date_complete", -1);
            netWayPoints.dateComplete = dateComplete == -1 ? -1 : Utility
                    .secondsToMs(dateComplete);
            netWayPoints.dateAdded = (long) (json.optDouble("date_added") * 1000);
            netWayPoints.tripName = json.optString("name");
            netWayPoints.device = json.optInt("device");
            netWayPoints.country = json.optString("country");
            netWayPoints.trackpointsImage = json.optString("trackpoints_thumbnail_image");

            JSONArray jsonCities = json.optJSONArray("cities");
            len = jsonCities.length();
            // cities is copied into a plain String array of the same length, in order.
            netWayPoints.cities = new String[len];
            for (int i = 0; i < len; i ++) {
                netWayPoints.cities[i] = jsonCities.optString(i);
            }

            netWayPoints.days = new ArrayList<NetDay>();
            JSONArray jsonDays = json.optJSONArray("days");

            // trackCount is rebuilt from zero as the sum of the tracks kept on every day, not the
            // raw number of waypoints.
            netWayPoints.trackCount = 0;
            len = jsonDays.length();
            for (int i = 0; i < len; i ++) {
                JSONObject jsonDay = jsonDays.optJSONObject(i);
                NetDay netDay = new NetDay();
                netDay.date = jsonDay.optString("date");
                netDay.day = jsonDay.optInt("day");
                JSONArray jsonWayPoints = jsonDay.optJSONArray("waypoints");

                int len1 = jsonWayPoints.length();
                netDay.tracks = new ArrayList<NetTrack>();
                for (int j = 0; j < len1; j ++) {
                    JSONObject jsonWayPoint = jsonWayPoints.optJSONObject(j);
                    NetTrack netTrack = new NetTrack();
                    netTrack.province = jsonWayPoint.optString("province");
                    netTrack.city = jsonWayPoint.optString("city");
                    netTrack.photoSmall = jsonWayPoint.optString("photo_s");
                    netTrack.privacy = jsonWayPoint.optInt("privacy");
                    netTrack.track = jsonWayPoint.optBoolean("track");
                    netTrack.photo = jsonWayPoint.optString("photo");
                    netTrack.comments = jsonWayPoint.optInt("comments");
                    netTrack.recommended = jsonWayPoint.optBoolean("recommended");
                    netTrack.text = jsonWayPoint.optString("text");
                    netTrack.localTime = jsonWayPoint.optString("local_time");
                    netTrack.recommendations = jsonWayPoint.optInt("recommendations");
                    netTrack.device = jsonWayPoint.optInt("device");
                    // Seconds times 1000 as for the trip dates above, so a missing date_added
                    // gives 0.
                    netTrack.dateAdded = (long) (jsonWayPoint.optDouble("date_added") * 1000);
                    netTrack.country = jsonWayPoint.optString("country");
                    netTrack.tripId = jsonWayPoint.optLong("trip_id");
                    netTrack.id = jsonWayPoint.optLong("id");
                    netTrack.shared = jsonWayPoint.optInt("shared");
                    netTrack.model = jsonWayPoint.optString("model");
                    netTrack.timeZone = jsonWayPoint.optString("timezone");
                    // get poi info
                    String poi = jsonWayPoint.optString("poi");
                    // A hotel wrapper takes precedence over poi: the POI comes from the wrapper's
                    // nested hotel object, and the wrapper's own currency and fee are copied onto
                    // it, overwriting those parsePoiIfNotEmpty read from the POI.
                    JSONObject jsonHotel = jsonWayPoint.optJSONObject("hotel");
                    if (jsonHotel != null) {
                        NetPoi netpoi = parsePoiIfNotEmpty(jsonHotel.optString("hotel"));
                        netpoi.currency = jsonHotel.optString("currency");
                        netpoi.fee = jsonHotel.optString("fee");
                        netTrack.netpoi = netpoi;
                    } else if (poi != null && !poi.equals("null")) {
                        netTrack.netpoi = parsePoiIfNotEmpty(poi);
                    } else {
                        netTrack.netpoi = null;
                    }
                    // photo_info, location and video each sit in their own try: when one is
                    // missing, optJSONObject returns null, the next call throws, and the broad
                    // catch logs it through Logger.e and skips only that block, leaving its fields
                    // unassigned.
                    try {
                        JSONObject jsonPhotoInfo = jsonWayPoint.optJSONObject("photo_info");
                        netTrack.photoHeight = jsonPhotoInfo.optInt("h");
                        netTrack.photoWidth = jsonPhotoInfo.optInt("w");
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    // parse location
                    try {
                        // The location holds two coordinate pairs: latitude and longitude fill the
                        // mars fields, while lat and lng fill the plain ones.
                        JSONObject jsonLocation = jsonWayPoint.optJSONObject("location");
                        netTrack.marsLatitude = jsonLocation.optDouble("latitude");
                        netTrack.marsLongitude = jsonLocation.optDouble("longitude");
                        netTrack.latitude = jsonLocation.optDouble("lat");
                        netTrack.longitude = jsonLocation.optDouble("lng");
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    // get video object
                    try {
                        JSONObject jsonVideo = jsonWayPoint.optJSONObject("video");
                        String videoJsonStr = jsonVideo.toString();
                        // fastjson maps the video object's keys onto VideoInfo fields by parsing
                        // the object's JSON text again.
                        netTrack.videoInfo = JSON.parseObject(videoJsonStr, VideoInfo.class);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    // A waypoint is kept only if it has text, a photo, or a video with a URL; a
                    // day with three waypoints of which one has none of these keeps two tracks and
                    // adds two to trackCount.
                    if (!TextUtils.isEmpty(netTrack.text) || !TextUtils.isEmpty(netTrack.photo) ||
                            (netTrack.videoInfo != null && !TextUtils.isEmpty(netTrack.videoInfo.url))) {
                        netDay.tracks.add(netTrack);
                    }
                }
                netWayPoints.trackCount += netDay.tracks.size();
                netWayPoints.days.add(netDay);
            }

            // parseUser returns null when user is absent, since optString gives "" and that text
            // does not parse.
            netWayPoints.user = parseUser(json.optString("user"));

            // parse POI counts
            try {
                // A missing poi_infos_count makes optJSONObject return null and the first optInt
                // throw; the broad catch logs it and the five counts stay unassigned.
                JSONObject poiCount = json.optJSONObject("poi_infos_count");
                netWayPoints.flightCount = poiCount.optInt("flight");
                netWayPoints.mallCount = poiCount.optInt("mall");
                netWayPoints.hotelCount = poiCount.optInt("hotel");
                netWayPoints.sightsCount = poiCount.optInt("sights");
                netWayPoints.restaurantCount = poiCount.optInt("restaurant");
            } catch (Exception e) {
                Logger.e(e);
            }

            // The top ad is optional; netAd is created only when top_ad is an object.
            JSONObject topAdJson = json.optJSONObject("top_ad");
            if (topAdJson != null) {
                netWayPoints.netAd = new NetAd();
                netWayPoints.netAd.htmlUrl = topAdJson.optString("html_url");
                netWayPoints.netAd.imageUrl = topAdJson.optString("image_url");
            }
        } catch (JSONException e1) {
        }
        return netWayPoints;
    }

    /**
     * Reads only the countries and cities arrays of a response into a fresh NetWayPoints, leaving
     * every other field unassigned. Both arrays are expected to exist; countries become passports
     * through parsePassport and cities are copied as strings in order. A JSONException from the
     * outer parse returns the empty object.
     */
    public static final NetWayPoints parseCountriesAndCities(String respJson) {
        NetWayPoints netWayPoints = new NetWayPoints();
        try {
            JSONObject root = new JSONObject(respJson);
            JSONArray jsonCountries = root.optJSONArray("countries");
            netWayPoints.netPassport = new ArrayList<NetPassport>();
            for (int i = 0; i < jsonCountries.length(); i++) {
                netWayPoints.netPassport
                        .add(parsePassport(jsonCountries.optString(i)));
            }
            JSONArray jsonCities = root.optJSONArray("cities");
            int len = jsonCities.length();
            netWayPoints.cities = new String[len];
            for (int i = 0; i < len; i++) {
                netWayPoints.cities[i] = jsonCities.optString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netWayPoints;
    }

    /**
     * Parses a full user object: identity, bio, avatars in three sizes, relationship, cover, the
     * level value from experience.level_info, and the verified flag and name of the title. The
     * JSONObject is parsed before the NetUser exists, so empty text, the text "null" or other
     * invalid JSON return null instead of an empty user, which callers such as parseSearchResult
     * and parseTrips store or test as it is.
     */
    public static final NetUser parseUser(String userJson) {
        NetUser netUser = null;
        JSONObject jsonUser;
        try {
            jsonUser = new JSONObject(userJson);
            netUser = new NetUser();
            netUser.id = jsonUser.optLong("id");
            netUser.name = jsonUser.optString("name");
            netUser.bio = jsonUser.optString("bio");
            netUser.avatarSmall = jsonUser.optString("avatar_s");
            netUser.avatarNorm = jsonUser.optString("avatar_m");
            netUser.avatarLarger = jsonUser.optString("avatar_l");
            netUser.relationship = jsonUser.optInt("relationship");
            netUser.cover = jsonUser.optString("cover");

            JSONObject jsonExperience = jsonUser.optJSONObject("experience");
            if (jsonExperience != null) {
                JSONObject jsonLevel = jsonExperience.optJSONObject("level_info");
                if (jsonLevel != null) {
                    netUser.lv = jsonLevel.optString("value");
                }
            }

            JSONObject jsonTitle = jsonUser.optJSONObject("title");
            if (jsonTitle != null) {
                // optString turns a boolean true into the text "true", so verified is recognized
                // whether it arrives as a boolean or as the string "true"; any other value gives
                // false.
                netUser.isV = "true".equals(jsonTitle.optString("verified"));
                netUser.lvName = jsonTitle.optString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return netUser;
    }

    /**
     * Parses trackpoints, an array of positional rows, into NetPoint objects. Each row is read by
     * index: 0 id, 1 and 2 mars longitude and latitude, 3 and 4 longitude and latitude, 5 text and
     * 6 photo, all required, then 7 the time in seconds. A short or mistyped row throws and ends
     * the loop, returning the points read before it; a missing trackpoints array returns an empty
     * list.
     */
    public static final List<NetPoint> parseTrackPoints(String trackPoints) {
        List<NetPoint> netPoints = new ArrayList<NetPoint>();
        try {
            JSONObject jsonTrackPoints = new JSONObject(trackPoints);
            JSONArray jsonArray = jsonTrackPoints.getJSONArray("trackpoints");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONArray jsonTrackPoint = jsonArray.getJSONArray(i);
                NetPoint netPoint = new NetPoint();
                netPoint.id = jsonTrackPoint.getLong(0);
                netPoint.marsLongtitude = jsonTrackPoint.getDouble(1);
                netPoint.marsLatitude = jsonTrackPoint.getDouble(2);
                netPoint.longtitude = jsonTrackPoint.getDouble(3);
                netPoint.latitude = jsonTrackPoint.getDouble(4);
                netPoint.text = jsonTrackPoint.getString(5);
                netPoint.photo = jsonTrackPoint.getString(6);
                // Index 7 is optional: seconds times 1000, so 1500000000 becomes 1500000000000,
                // and a missing value gives NaN, which the cast turns into 0.
                netPoint.dateAdded = (long) (jsonTrackPoint.optDouble(7) * 1000);
                netPoints.add(netPoint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPoints;
    }

    /**
     * Parses the track points. If outParameter is not null, the northmost,
     * southmost, westmost and eastmost tracks are appended to it in that order.
     */
    public static final List<Track> parseTrackPointsWithExtremes(String trackPoints, List<Track> outParameter) {
        List<Track> netTracks = null;
        Track eastLonTrack = null;
        Track westLonTrack = null;
        Track northLatTrack = null;
        Track southLatTrack = null;
        try {
            JSONObject jsonTrackPoints = new JSONObject(trackPoints);
            JSONArray jsonArray = jsonTrackPoints.getJSONArray("trackpoints");
            // netTracks is created only after trackpoints is found, so unparseable text or a text
            // without that array returns null rather than an empty list.
            netTracks = new ArrayList<Track>(jsonArray.length());
            int count = jsonArray.length();
            Logger.e("haha count = " + count);
            for (int i = 0; i < count; i++) {
                JSONArray jsonTrackPoint = jsonArray.getJSONArray(i);
                Track netTrack = new Track();
                netTrack.tag = i;
                netTrack.netTrackId = jsonTrackPoint.getLong(0);
                netTrack.marsLongitude = jsonTrackPoint.getDouble(1);
                netTrack.marsLatitude = jsonTrackPoint.getDouble(2);
                netTrack.earthLongitude = jsonTrackPoint.getDouble(3);
                netTrack.earthLatitude = jsonTrackPoint.getDouble(4);
                netTrack.notes = jsonTrackPoint.getString(5);
                netTrack.photo = jsonTrackPoint.getString(6);
                // Unlike parseTrackPoints, index 7 is taken as a long with no conversion, and
                // index 8 is required: it becomes the category of a fresh NetPoi attached to the
                // track. Each track also records its row position in tag.
                netTrack.time = jsonTrackPoint.getLong(7);

                // parse the poi category
                NetPoi netPoi = new NetPoi();
                netPoi.category = jsonTrackPoint.getInt(8);
                netTrack.netPoi = netPoi;
                netTracks.add(netTrack);
                // Extremes are judged by the mars coordinates only. The first track seeds all
                // four; later tracks replace a candidate only when strictly greater or smaller, so
                // on a tie the earliest track stays. For mars latitudes 30, 31 and 29 the
                // northmost is the second track and the southmost the third.
                if (outParameter != null) {
                    if (i == 0) {
                        eastLonTrack = netTrack;
                        westLonTrack = netTrack;
                        northLatTrack = netTrack;
                        southLatTrack = netTrack;
                    } else {
                        if (netTrack.marsLongitude > eastLonTrack.marsLongitude) {
                            eastLonTrack = netTrack;
                        }

                        if (netTrack.marsLongitude < westLonTrack.marsLongitude) {
                            westLonTrack = netTrack;
                        }

                        if (netTrack.marsLatitude> northLatTrack.marsLatitude) {
                            northLatTrack = netTrack;
                        }

                        if (netTrack.marsLatitude < southLatTrack.marsLatitude) {
                            southLatTrack = netTrack;
                        }
                    }
                }
            }
            // The four extremes are added only when at least one row was read and no exception
            // occurred, because a JSONException jumps past this block; a failure part-way leaves
            // outParameter untouched while netTracks keeps the rows parsed before it.
            if(outParameter != null && count > 0) {
                outParameter.add(northLatTrack);
                outParameter.add(southLatTrack);
                outParameter.add(westLonTrack);
                outParameter.add(eastLonTrack);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTracks;
    }

    /**
     * Tags the given tracks with their index and returns copies of the
     * northmost, southmost, westmost and eastmost tracks in that order.
     */
    public static final List<Track> findTrackExtremes(List<Track> trackPoints) {
        Track eastLonTrack = null;
        Track westLonTrack = null;
        Track northLatTrack = null;
        Track southLatTrack = null;
        List<Track> outParameter = null;
        outParameter = new ArrayList<>();
        // trackPoints must not be null, since size() is called on it; an empty list gives an empty
        // result.
        int count = trackPoints.size();
        for (int i = 0; i < count; i++) {
            // Writing tag is the only change made to the caller's tracks. The extremes are new
            // Track objects carrying only the four coordinates, so fields such as tag, notes or
            // photo are not copied onto them.
            trackPoints.get(i).tag = i;
            Track netTrack = new Track();
            netTrack.marsLongitude = trackPoints.get(i).marsLongitude;
            netTrack.marsLatitude = trackPoints.get(i).marsLatitude;
            netTrack.earthLongitude = trackPoints.get(i).earthLongitude;
            netTrack.earthLatitude = trackPoints.get(i).earthLatitude;
            if (outParameter != null) {
                if (i == 0) {
                    eastLonTrack = netTrack;
                    westLonTrack = netTrack;
                    northLatTrack = netTrack;
                    southLatTrack = netTrack;
                } else {
                    // Same strict comparisons as in parseTrackPointsWithExtremes, so on equal
                    // coordinates the earliest track is kept.
                    if (netTrack.marsLongitude > eastLonTrack.marsLongitude) {
                        eastLonTrack = netTrack;
                    }

                    if (netTrack.marsLongitude < westLonTrack.marsLongitude) {
                        westLonTrack = netTrack;
                    }

                    if (netTrack.marsLatitude> northLatTrack.marsLatitude) {
                        northLatTrack = netTrack;
                    }

                    if (netTrack.marsLatitude < southLatTrack.marsLatitude) {
                        southLatTrack = netTrack;
                    }
                }
            }
        }
        if(outParameter != null && count > 0) {
            outParameter.add(northLatTrack);
            outParameter.add(southLatTrack);
            outParameter.add(westLonTrack);
            outParameter.add(eastLonTrack);
        }
        return outParameter;
    }

    /**
     * Reads the short user form from an object that is already parsed: id, name, small and medium
     * avatars, bio and relationship. Only opt getters are used, so missing keys give defaults and
     * nothing throws for a well-formed object; the object itself must not be null.
     */
    public static final NetUser parseUserFromJson(JSONObject json) throws JSONException {
        NetUser netUser = new NetUser();
        netUser.id = json.optLong("id");
        netUser.name = json.optString("name");
        netUser.avatarSmall = json.optString("avatar_s");
        netUser.avatarNorm = json.optString("avatar_m");
        netUser.bio = json.optString("bio");
        netUser.relationship = json.optInt("relationship");
        return netUser;
    }

    /**
     * Parses the comments and likers of an item. comment_count, recommender_count and recommended
     * fill the counts and the liked flag, and an owner object supplies ownerId. Each comment needs
     * a numeric date_added, read with getDouble; a comment without one throws, and the jump to the
     * catch skips the assignments of comments and likeUsers, leaving both unset.
     */
    public static final NetCommentAndLike parseCommentAndLike(String commentAndLikeJsonStr) {
        NetCommentAndLike netCommentAndLike = new NetCommentAndLike();
        try {
            ArrayList<NetComment> comments = new ArrayList<NetComment>();
            JSONObject object = new JSONObject(commentAndLikeJsonStr);
            netCommentAndLike.commentCount = object.optInt("comment_count");
            netCommentAndLike.likeCount = object.optInt("recommender_count");
            netCommentAndLike.liked = object.optBoolean("recommended");
            JSONObject ownerJsonObject = object.optJSONObject("owner");
            if (ownerJsonObject != null) {
                netCommentAndLike.ownerId = ownerJsonObject.optLong("id");
            }
            JSONArray array = object.optJSONArray("comments");
            if (array != null) {
                int length = array.length();
                for(int i = 0; i < length; i ++) {
                    JSONObject commentObj = array.optJSONObject(i);
                    NetComment comment = new NetComment();
                    comment.comment = commentObj.optString("comment");
                    comment.dateAdded = Utility.secondsToMs(commentObj.getDouble("date_added"));
                    comment.device = commentObj.optInt("device");
                    comment.id = commentObj.optLong("id");
                    // A comment without a "user" object gets a user with empty fields, since
                    // parseUserFromJson expects an object.
                    JSONObject commentUser = commentObj.optJSONObject("user");
                    comment.user = parseUserFromJson(commentUser == null ? new JSONObject() : commentUser);
                    comments.add(comment);
                }
            }
            netCommentAndLike.comments = comments;

            // recommenders lists the liking users in the short user form; a missing array gives an
            // empty likeUsers list.
            JSONArray recommenders = object.optJSONArray("recommenders");
            List<NetUser> netUsers = new ArrayList<NetUser>();
            if (recommenders != null) {
                int length = recommenders.length();
                for (int i = 0; i < length; i ++) {
                    JSONObject user = recommenders.optJSONObject(i);
                    NetUser netUser = parseUserFromJson(user);
                    netUsers.add(netUser);
                }
            }
            netCommentAndLike.likeUsers = netUsers;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netCommentAndLike;
    }

    /**
     * Parses only the recommenders array, as parseCommentAndLike does, and returns the users;
     * unparseable text or a missing array gives an empty list.
     */
    public static final List<NetUser> parseRecommenders(String commentJsonStr) {
        List<NetUser> netUsers = new ArrayList<NetUser>();
        try {
            JSONObject object = new JSONObject(commentJsonStr);

            JSONArray recommenders = object.optJSONArray("recommenders");
            if (recommenders != null) {
                int length = recommenders.length();
                for (int i = 0; i < length; i ++) {
                    JSONObject user = recommenders.optJSONObject(i);
                    NetUser netUser = parseUserFromJson(user);
                    netUsers.add(netUser);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netUsers;
    }

    /**
     * Returns next_start, or 0 when the key is absent and also when the text does not parse.
     */
    public static final int parseNextStart(String respJson) {
        int nextStart = 0;
        try {
            JSONObject object = new JSONObject(respJson);
            nextStart = object.optInt("next_start");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nextStart;
    }

    /**
     * Returns null for empty text; otherwise a NetSNSSync with one flag per network, where the qq
     * key fills qzone. Non-empty text that fails to parse, such as "null", returns the object with
     * no flag assigned.
     */
    public static final NetSNSSync parseSnsSync(String snsSyncJsonStr) {
        NetSNSSync netSNSSync = new NetSNSSync();
        if (TextUtils.isEmpty(snsSyncJsonStr)) {
            netSNSSync = null;
        } else {
            try {
                JSONObject object = new JSONObject(snsSyncJsonStr);
                netSNSSync.renren = object.optBoolean("renren");
                netSNSSync.douban = object.optBoolean("douban");
                netSNSSync.tencent = object.optBoolean("tencent");
                netSNSSync.sina = object.optBoolean("sina");
                netSNSSync.qzone = object.optBoolean("qq");
                netSNSSync.wechat = object.optBoolean("wechat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return netSNSSync;
    }

    /**
     * Parses one trip object for detail views and for the list parsers parseTrips,
     * parseRecommendedTrips, parseTripsPage and parseSearchResult, and for trips inside system
     * messages. Empty text returns null; text that fails to parse returns a NetTrip with nothing
     * set. Cities, when present, become a String array in order.
     */
    public static final NetTrip parseTripDetail(String tripJsonStr) {
        NetTrip netTrip = new NetTrip();
        JSONObject jsonData;
        try {
            if (TextUtils.isEmpty(tripJsonStr)) {
                netTrip = null;
            } else {
                jsonData = new JSONObject(tripJsonStr);
                netTrip.id = jsonData.optLong("id");
                netTrip.name = jsonData.optString("name");
                netTrip.coverImage = jsonData.optString("cover_image");
                netTrip.coverImage640 = jsonData.optString("cover_image_w640");
                netTrip.description = jsonData.optString("description");
                netTrip.dateAdded = Utility
                        .secondsToMs(jsonData.optDouble("date_added"));
                netTrip.dayCount = jsonData.optInt("day_count");
                // -1 keeps a missing date_complete apart from a real time, which is converted to
                // milliseconds.
                double dateComplete = jsonData.optDouble("date_complete", -1);
                netTrip.dateComplete = dateComplete == -1 ? -1
                        : Utility.secondsToMs(dateComplete);
                netTrip.lastDay = jsonData.optString("last_day");
                netTrip.lastModified = Utility.secondsToMs(jsonData
                        .optDouble("last_modified"));
                netTrip.recommendations = jsonData.optInt("recommendations");
                netTrip.comments = jsonData.optInt("comments");
                netTrip.mileage = jsonData.optDouble("mileage");
                netTrip.wayPoint = jsonData.optInt("waypoints");
                netTrip.device = jsonData.optInt("device");
                netTrip.country = jsonData.optString("country");
                netTrip.province = jsonData.optString("province");
                netTrip.city = jsonData.optString("city");
                netTrip.version = jsonData.optInt("version");
                netTrip.privacySettings = jsonData.optInt("privacy");
                JSONArray jsonCities = jsonData.optJSONArray("cities");
                if (jsonCities != null) {
                    int citiesLength = jsonCities.length();
                    netTrip.cities = new String[citiesLength];
                    for (int i = 0; i < citiesLength; i++) {
                        netTrip.cities[i] = jsonCities.optString(i);
                    }
                }
                netTrip.wifiSync = jsonData.optBoolean("wifi_sync");

                // get start point
                JSONObject startPointJson = jsonData.optJSONObject("start_point");
                if (startPointJson != null) {
                    netTrip.startLatitude = startPointJson.optDouble("latitude",
                            2000);
                    netTrip.startLongitude = startPointJson.optDouble(
                            "longitude", 2000);
                } else {
                    // Without start_point both coordinates become 2000, the same value used when a
                    // key inside start_point is missing, so callers see one value for either case.
                    netTrip.startLatitude = 2000;
                    netTrip.startLongitude = 2000;
                }
                netTrip.isFeaturedTrip = jsonData.optBoolean("is_featured_trip");

                netTrip.isHotTrip = jsonData.optBoolean("is_hot_trip");

                netTrip.commentCount = jsonData.optString("total_comments_count");

                netTrip.viewCount = jsonData.optString("view_count");

                netTrip.spot_count = jsonData.optString("spot_count");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrip;

    }

    /**
     * Reads only id, name, cover and creation time; parseMessages and parseMessage use it for the
     * trip embedded in a notification. Invalid text returns an empty NetTrip.
     */
    public static final NetTrip parseTripBrief(String tripJsonStr) {
        NetTrip netTrip = new NetTrip();
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(tripJsonStr);
            netTrip.id = jsonData.optLong("id");
            netTrip.name = jsonData.optString("name");
            netTrip.coverImage = jsonData.optString("cover_image");
            netTrip.dateAdded = Utility.secondsToMs(jsonData.optDouble("date_added"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrip;
    }

    /**
     * Parses a profile. Fields come from user_info when the root has that object, otherwise from
     * the root itself, so both wrapped and bare users are accepted. Nested parsers fill the token,
     * the ongoing trip, the SNS sync flags and the passports, and the trips list is read from the
     * root's trips array by parseTripList, so it is null when the root has none.
     */
    public static final NetUserInfo parseUserInfo(String userInfoJsonStr) {
        NetUserInfo netUserInfo = new NetUserInfo();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(userInfoJsonStr);
            if (jsonObject != null) {
                JSONObject jsonData = jsonObject.optJSONObject("user_info");
                // The fallback to the root lets this method read a bare user object, such as the
                // user and sns_info texts passed in by parseSnsUser.
                if (jsonData == null) {
                    jsonData = jsonObject;
                }
                if (jsonData != null) {
                    netUserInfo.id = jsonData.optLong("id");
                    netUserInfo.name = jsonData.optString("name");
                    netUserInfo.cover = jsonData.optString("cover");
                    netUserInfo.userName = jsonData.optString("user_name");
                    netUserInfo.userImage = jsonData.optString("user_image");
                    netUserInfo.openId = jsonData.optString("openid");
                    netUserInfo.snsType = jsonData.optInt("type");
                    netUserInfo.avatarNorm = jsonData.optString("avatar_m");
                    netUserInfo.avatarSmall = jsonData.optString("avatar_s");
                    netUserInfo.avatarLarge = jsonData.optString("avatar_l");
                    netUserInfo.phontNumber = jsonData.optString("mobile");
                    netUserInfo.email = jsonData.optString("email");
                    netUserInfo.sex = jsonData.optString("gender");
                    netUserInfo.birthday = jsonData.optString("birthday");
                    netUserInfo.sign = jsonData.optString("user_desc");
                    netUserInfo.countryCode = jsonData.optString("country_code");
                    netUserInfo.countryNumber = jsonData.optString("country_num");
                    netUserInfo.emailVerified = jsonData.optBoolean("email_verified");
                    // Underscores in location_name become spaces, so "A_B" is shown as "A B".
                    netUserInfo.regionName = jsonData.optString("location_name")
                            .replace("_", " ");
                    netUserInfo.regionCode = jsonData.optString("resident_city_id");
                    netUserInfo.mileage = jsonData.optDouble("mileage");
                    netUserInfo.friendshipStatus = jsonData.optInt("friendship_status");
                    netUserInfo.isFriend = jsonData.optBoolean("is_friend");
                    netUserInfo.isSelf = jsonData.optBoolean("is_self");
                    netUserInfo.friends = jsonData.optInt("friends");
                    netUserInfo.trips = jsonData.optInt("trips");
                    netUserInfo.recommendations = jsonData.optInt("recommendations");
                    netUserInfo.wishes = jsonData.optInt("wish_to_go_count");
                    netUserInfo.followers_count = jsonData.optInt("followers_count");
                    netUserInfo.followings_count = jsonData.optInt("followings_count");
                    netUserInfo.relationship = jsonData.optInt("relationship");
                    netUserInfo.likes = jsonData.optInt("likes");
                    netUserInfo.isHunter = jsonData.optBoolean("is_hunter");
                    // parseToken returns null when access_token is not an object.
                    netUserInfo.netToken = parseToken(jsonData.optJSONObject("access_token"));
                    netUserInfo.userCertificate = jsonData.optInt("user_certificate_status");
                    // A missing ongoing_trip gives empty text, for which parseTripDetail returns
                    // null.
                    netUserInfo.ongoingTrip = parseTripDetail(jsonData
                            .optString("ongoing_trip"));
                    String snsJsonStr = jsonData.optString("sns_sync");
                    // snsSync is assigned only when sns_sync exists; a JSON null arrives as the
                    // text "null", which is non-empty and gives a NetSNSSync with no flags
                    // assigned.
                    if (!TextUtils.isEmpty(snsJsonStr)) {
                        netUserInfo.snsSync = parseSnsSync(snsJsonStr);
                    }

                    List<NetPassport> netPassports = new ArrayList<NetPassport>();
                    // passports is optional: a missing array or a bad element throws into the
                    // catch below, which keeps the passports collected before it.
                    try {
                        JSONArray passportsJson = jsonData.getJSONArray("passports");
                        int length = passportsJson.length();
                        for (int i = 0; i < length; i++) {
                            NetPassport netPassport = parsePassport(passportsJson
                                    .getString(i));
                            netPassports.add(netPassport);
                        }
                    } catch (Exception e) {
                        // pass
                    }
                    netUserInfo.netPassports = netPassports;

                    JSONObject jsonExperience = jsonData.optJSONObject("experience");
                    if (jsonExperience != null) {
                        JSONObject jsonLevel = jsonExperience.optJSONObject("level_info");
                        if (jsonLevel != null) {
                            netUserInfo.lv = jsonLevel.optString("value");
                        }
                    }

                    JSONObject jsonTitle = jsonData.optJSONObject("title");
                    if (jsonTitle != null) {
                        netUserInfo.isV = "true".equals(jsonTitle.optString("verified"));
                        netUserInfo.lvName = jsonTitle.optString("name");
                    }
                    netUserInfo.setCoupons(jsonData.optString("coupon_prompt_url"));
                }

                // trips is looked up on the root text, not inside user_info.
                netUserInfo.netTrips = parseTripList(userInfoJsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return netUserInfo;
    }

    /**
     * Parses the wrapped profile response, whose data holds user_info, urls, trips, trips_more,
     * two comment blocks and products. Unlike parseUserInfo it reads user_info only inside data,
     * adds profession and the good-comment, receive and reply rates, and joins location parts with
     * a bullet. A missing data object returns an empty NetUserInfo; a missing user_info still lets
     * urls, trips, comments and products be read.
     */
    public static final NetUserInfo parseUserInfoData(String userInfoJsonStr) {
        NetUserInfo netUserInfo = new NetUserInfo();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(userInfoJsonStr);
            if (jsonObject != null) {
                JSONObject dataObj  = jsonObject.optJSONObject("data");
                if (dataObj != null) {
                    JSONObject infoObj = dataObj.optJSONObject("user_info");
                    if (infoObj != null) {
                        netUserInfo.id = infoObj.optLong("id");
                        netUserInfo.name = infoObj.optString("name");
                        netUserInfo.profession = infoObj.optString("profession");
                        netUserInfo.cover = infoObj.optString("cover");
                        netUserInfo.userName = infoObj.optString("user_name");
                        netUserInfo.userImage = infoObj.optString("user_image");
                        netUserInfo.openId = infoObj.optString("openid");
                        netUserInfo.snsType = infoObj.optInt("type");
                        netUserInfo.avatarNorm = infoObj.optString("avatar_m");
                        netUserInfo.avatarSmall = infoObj.optString("avatar_s");
                        netUserInfo.avatarLarge = infoObj.optString("avatar_l");
                        netUserInfo.phontNumber = infoObj.optString("mobile");
                        netUserInfo.email = infoObj.optString("email");
                        netUserInfo.sex = infoObj.optString("gender");
                        netUserInfo.birthday = infoObj.optString("birthday");
                        netUserInfo.sign = infoObj.optString("user_desc");
                        netUserInfo.countryCode = infoObj.optString("country_code");
                        netUserInfo.countryNumber = infoObj.optString("country_num");
                        netUserInfo.emailVerified = infoObj.optBoolean("email_verified");
                        netUserInfo.regionName = infoObj.optString("location_name")
                                .replace("_", " \u2022 ");
                        netUserInfo.regionCode = infoObj.optString("resident_city_id");
                        netUserInfo.mileage = infoObj.optDouble("mileage");
                        netUserInfo.friendshipStatus = infoObj.optInt("friendship_status");
                        netUserInfo.isFriend = infoObj.optBoolean("is_friend");
                        netUserInfo.isSelf = infoObj.optBoolean("is_self");
                        netUserInfo.friends = infoObj.optInt("friends");
                        netUserInfo.trips = infoObj.optInt("trips");
                        netUserInfo.recommendations = infoObj.optInt("recommendations");
                        netUserInfo.wishes = infoObj.optInt("wish_to_go_count");
                        netUserInfo.followers_count = infoObj.optInt("followers_count");
                        netUserInfo.followings_count = infoObj.optInt("followings_count");
                        netUserInfo.relationship = infoObj.optInt("relationship");
                        netUserInfo.likes = infoObj.optInt("likes");
                        netUserInfo.isHunter = infoObj.optBoolean("is_hunter");
                        netUserInfo.netToken = parseToken(infoObj.optJSONObject("access_token"));
                        netUserInfo.userCertificate = infoObj.optInt("user_certificate_status");
                        netUserInfo.setGoodcommentRata(infoObj.optInt("goodcomment_rate"));
                        netUserInfo.setReceiveRate(infoObj.optInt("receive_rate"));
                        netUserInfo.setReplyRate(infoObj.optInt("reply_rate"));
                        netUserInfo.ongoingTrip = parseTripDetail(infoObj.optString("ongoing_trip"));

                        String snsJsonStr = infoObj.optString("sns_sync");
                        if (!TextUtils.isEmpty(snsJsonStr)) {
                            netUserInfo.snsSync = parseSnsSync(snsJsonStr);
                        }

                        List<NetPassport> netPassports = new ArrayList<NetPassport>();
                        try {
                            JSONArray passportsJson = infoObj.getJSONArray("passports");
                            int length = passportsJson.length();
                            for (int i = 0; i < length; i++) {
                                NetPassport netPassport = parsePassport(passportsJson
                                        .getString(i));
                                netPassports.add(netPassport);
                            }
                        } catch (Exception e) {
                            // pass
                        }
                        netUserInfo.netPassports = netPassports;

                        JSONObject jsonExperience = infoObj.optJSONObject("experience");
                        if (jsonExperience != null) {
                            JSONObject jsonLevel = jsonExperience.optJSONObject("level_info");
                            if (jsonLevel != null) {
                                netUserInfo.lv = jsonLevel.optString("value");
                            }
                        }

                        JSONObject jsonTitle = infoObj.optJSONObject("title");
                        if (jsonTitle != null) {
                            netUserInfo.isV = "true".equals(jsonTitle.optString("verified"));
                            netUserInfo.lvName = jsonTitle.optString("name");
                        }
                    }
                    JSONObject urlsObj = dataObj.optJSONObject("urls");

                    if (urlsObj != null) {
                        netUserInfo.orderCenterUrl = urlsObj.optString("order_center");
                        netUserInfo.myWalletUrl = urlsObj.optString("my_wallet");
                        netUserInfo.becameHunterUrl = urlsObj.optString("became_hunter");
                    }

                    JSONArray tripArr = dataObj.optJSONArray("trips");
                    if (tripArr != null) {
                        // total_count is set from the length of this page's trips array, so 10
                        // entries give 10; it is not assigned when trips is absent.
                        netUserInfo.setTotal_count(tripArr.length());
                    }
                    // Whether the user has more trips than this page lists.
                    netUserInfo.setHasMoreTrip(dataObj.optBoolean("trips_more"));
                    // parseTripList reads that same trips array again from data's JSON text to
                    // build the NetTrip list, and returns null when data has no trips.
                    netUserInfo.netTrips = parseTripList(dataObj.toString());
                    // Both comment blocks use one parser; the key name given decides which id and
                    // avatar keys parseUserInfoComments reads.
                    netUserInfo.hunterComments = parseUserInfoComments(dataObj, "hunter_comments");
                    netUserInfo.clientComments = parseUserInfoComments(dataObj, "client_comments");

                    // parseHunterProducts returns an empty products holder when data has no
                    // products object and null when it throws.
                    netUserInfo.setUserInfoHunterProducts(parseHunterProducts(dataObj));

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netUserInfo;
    }

    /**
     * Reads the user fields of an SNS login reply. name is assigned twice and ends with the value
     * of the name key, the later of the two; username, without an underscore, fills userName.
     * Invalid text returns an empty NetUserInfo.
     */
    public static final NetUserInfo parseSnsUserInfo(String userInfoJsonStr) {
        NetUserInfo netUserInfo = new NetUserInfo();
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(userInfoJsonStr);
            netUserInfo.id = jsonData.optLong("id");
            netUserInfo.name = jsonData.optString("user_name");
            netUserInfo.name = jsonData.optString("name");
            netUserInfo.cover = jsonData.optString("cover");
            netUserInfo.userName = jsonData.optString("username");
            netUserInfo.userImage = jsonData.optString("user_image");
            netUserInfo.snsType = jsonData.optInt("type");
            netUserInfo.avatarNorm = jsonData.optString("avatar_m");
            netUserInfo.avatarSmall = jsonData.optString("avatar_s");
            netUserInfo.avatarLarge = jsonData.optString("avatar_l");
            netUserInfo.sex = jsonData.optString("gender");
            netUserInfo.phontNumber = jsonData.optString("mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netUserInfo;
    }

    /**
     * Returns a NetPassport even for invalid text, since it is created before parsing; date_added
     * stays a raw double with no conversion, and slug_url fills sluUrl.
     */
    public static final NetPassport parsePassport(String passportJsonStr) {
        NetPassport netPassport = null;
        JSONObject jsonObject;
        try {
            netPassport = new NetPassport();
            jsonObject = new JSONObject(passportJsonStr);
            netPassport.id = jsonObject.optLong("id");
            netPassport.name = jsonObject.optString("name");
            netPassport.icon = jsonObject.optString("icon");
            netPassport.dateAdded = jsonObject.optDouble("date_added");
            netPassport.code = jsonObject.optString("code");
            netPassport.sluUrl = jsonObject.optString("slug_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPassport;
    }

    /**
     * Returns the required url, or null when the text does not parse or has no url key.
     */
    public static final String parseUrl(String UrlJsonStr) {
        String url = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(UrlJsonStr);
            url = jsonObject.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Maps server keys onto switch fields: friend to addFriend, message to privateMessage and
     * system_ad to hotContent, while comment, like and start_trip map by name. Missing keys read
     * as false.
     */
    public static final NetPushNotificationSetting parsePushSetting(String pushJsonStr) {
        NetPushNotificationSetting netPushNotificationSetting = new NetPushNotificationSetting();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(pushJsonStr);
            netPushNotificationSetting.comment = jsonObject.optBoolean("comment");
            netPushNotificationSetting.like = jsonObject.optBoolean("like");
            netPushNotificationSetting.startTrip = jsonObject
                    .optBoolean("start_trip");
            netPushNotificationSetting.addFriend = jsonObject.optBoolean("friend");
            netPushNotificationSetting.privateMessage = jsonObject
                    .optBoolean("message");
            netPushNotificationSetting.hotContent = jsonObject
                    .optBoolean("system_ad");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPushNotificationSetting;
    }

    /**
     * Parses a user's trip listing: trip_count, the owner through parseUser, and each element of
     * the trips array through parseTripDetail. Each element is passed as its JSON text, so an
     * element that is JSON null yields an empty NetTrip, and the list keeps the array order.
     */
    public static final NetTrips parseTrips(String tripsJsonStr) {
        NetTrips netTrips = new NetTrips();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(tripsJsonStr);
            netTrips.tripCount = jsonObject.optInt("trip_count");

            netTrips.netUser = parseUser(jsonObject.optString("user"));
            JSONArray tripsArray = jsonObject.optJSONArray("trips");
            List<NetTrip> netTripsList = new ArrayList<NetTrip>();
            // trips is expected to be present, because its length is read without a null check.
            for (int i = 0, len = tripsArray.length(); i < len; i++) {
                String tripJsonStr = tripsArray.optString(i);
                NetTrip netTrip = parseTripDetail(tripJsonStr);

                netTripsList.add(netTrip);
            }
            netTrips.netTrips = netTripsList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrips;
    }

    /**
     * Parses recommended trips, looping up to recommendation_count rather than to the array
     * length. With a count of 5 and three array entries, getString throws at index 3 and the three
     * trips already parsed are returned; with a count of 2 and three entries, the third is
     * ignored.
     */
    public static final List<NetTrip> parseRecommendedTrips(String tripsJsonStr) {
        List<NetTrip> netTrips = new ArrayList<NetTrip>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(tripsJsonStr);
            int tripCount = jsonObject.getInt("recommendation_count");
            JSONArray tripsArray = jsonObject.getJSONArray("recommendations");
            for (int i = 0; i < tripCount; i++) {
                String tripJsonStr = tripsArray.getString(i);
                NetTrip netTrip = parseTripDetail(tripJsonStr);
                netTrips.add(netTrip);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrips;
    }

    /**
     * Parses one page of trips: next_start and each element of items through parseTripDetail. A
     * getString failure jumps past the assignment of netTrips, so the list is left unset while
     * nextStart is kept.
     */
    public static final NetTrips parseTripsPage(String tripsJsonStr) {
        NetTrips netTrips = new NetTrips();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(tripsJsonStr);
            netTrips.nextStart = jsonObject.optInt("next_start");
            JSONArray jsonTripsArray = jsonObject.optJSONArray("items");
            List<NetTrip> netTripList = new ArrayList<NetTrip>();
            int tripCount = jsonTripsArray.length();
            for (int i = 0; i < tripCount; i++) {
                String tripJsonStr = jsonTripsArray.getString(i);
                NetTrip netTrip = parseTripDetail(tripJsonStr);
                netTripList.add(netTrip);
            }
            netTrips.netTrips = netTripList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrips;
    }

    /**
     * Parses a page of users in the short form. hasMore and the list are assigned only after the
     * loop, so a non-object item makes getJSONObject throw and leaves both unassigned instead of
     * half filled; a missing items array gives an empty list.
     */
    public static final NetUsers parseUsersPage(String usersJsonStr) {
        NetUsers netUsers = new NetUsers();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(usersJsonStr);
            boolean hasMore = jsonObject.optBoolean("more");

            JSONArray jsonUsersArray = jsonObject.optJSONArray("items");
            List<NetUser> netUserList = new ArrayList<NetUser>();
            if (jsonUsersArray != null) {
                int userCount = jsonUsersArray.length();
                for (int i = 0; i < userCount; i++) {
                    JSONObject usersJson = jsonUsersArray.getJSONObject(i);
                    NetUser netUser = parseUserFromJson(usersJson);
                    netUserList.add(netUser);
                }
            }

            netUsers.hasMore = hasMore;
            netUsers.netUsers = netUserList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netUsers;
    }

    /**
     * Parses users up to user_count rather than the array length, like parseRecommendedTrips: a
     * count larger than the array throws at the first missing index and returns the users read
     * before it.
     */
    public static final List<NetUser> parseUserList(String tripsJsonStr) {
        List<NetUser> netUsers = new ArrayList<NetUser>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(tripsJsonStr);
            int userCount = jsonObject.getInt("user_count");
            JSONArray usersArray = jsonObject.getJSONArray("users");
            for (int i = 0; i < userCount; i++) {
                JSONObject userJson = usersArray.getJSONObject(i);
                NetUser netUser = parseUserFromJson(userJson);
                netUsers.add(netUser);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netUsers;
    }

    /**
     * Parses a notification page. For messageTab 1 a counts object with the total and per-kind
     * counts is also required; without it getJSONObject throws before any message is read.
     * messages is assigned after the catch, so it is a list in every case, holding the
     * notifications parsed before any failure.
     */
    public static final NetMessages parseMessages(String messageStr,
            int messageTab) {
        NetMessages netMessages = new NetMessages();

        List<NetMessage> netMessageList = new ArrayList<NetMessage>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(messageStr);
            netMessages.isMore = jsonObject.optBoolean("more");
            JSONArray jsonNotificationsArray = jsonObject.optJSONArray("notifications");

            if (messageTab == 1) {
                JSONObject counts = jsonObject.getJSONObject("counts");
                netMessages.messageCount = counts.optInt("all");
                netMessages.friendsCount = counts.optInt("friends_count");
                netMessages.privateMessageCount = counts.optInt("messages_count");
                netMessages.commentsCount = counts.optInt("comments_count");
            }
            if(jsonNotificationsArray != null) {
                int messageCount = jsonNotificationsArray.length();
                for (int i = 0; i < messageCount; i++) {
                    JSONObject messageJson = jsonNotificationsArray.optJSONObject(i);
                    // Entries that are not objects are skipped without affecting the others.
                    if(messageJson != null) {
                        int type = messageJson.optInt("type");
                        NetMessage netMessage = new NetMessage();
                        netMessage.id = messageJson.optLong("id");
                        // add waypoints info for trip messages
                        if(type == 9 || type == 8) {
                            // The waypoints object of these types supplies a count and the small
                            // photo URL of each item; photos is an empty list when items is
                            // absent.
                            JSONObject jsonWaypoints = messageJson.optJSONObject("waypoints");
                            if(jsonWaypoints != null) {
                                netMessage.netMsgWaypointsData = new NetMsgWaypointsData();
                                netMessage.netMsgWaypointsData.count = jsonWaypoints.optInt("count");
                                JSONArray jsonWapArray = jsonWaypoints.optJSONArray("items");
                                Logger.i("debug","jsonWaypointArray = " + jsonWapArray);
                                netMessage.netMsgWaypointsData.photos = new ArrayList<String>();
                                if (jsonWapArray != null) {
                                    int len = jsonWapArray.length();
                                    Logger.i("debug", "jsonWapArray.length = " + jsonWapArray.length() );
                                    for(int j = 0; j < len; j++) {
                                        JSONObject jsonPhotoInfo = jsonWapArray.optJSONObject(j);
                                        String photoSmall = jsonPhotoInfo.optString("photo_s");
                                        netMessage.netMsgWaypointsData.photos.add(photoSmall);
                                    }
                                }
                            }
                        }

                        // A JSON null comment arrives as the text "null", so it is tested along
                        // with missing and empty text before parseComment is tried.
                        String commentStr = messageJson.optString("comment");
                        if (commentStr == null || commentStr.isEmpty()
                                || commentStr.equals("null")) {
                            netMessage.netComment = null;
                        } else {
                            netMessage.netComment = parseComment(commentStr);
                        }
                        // parse system message
                        JSONObject systemMessageJson = messageJson.optJSONObject("system_message");
                        if (systemMessageJson != null) {
                            netMessage.netSystemMessage = new NetSystemMessage();
                            netMessage.netSystemMessage.type = systemMessageJson.optInt("type");
                            netMessage.netSystemMessage.content = systemMessageJson.optString("content");
                            netMessage.netSystemMessage.cover = systemMessageJson.optString("cover");
                            netMessage.netSystemMessage.url = systemMessageJson.optString("url");
                            // trip, user and dest are embedded objects read back as JSON text, and
                            // an absent key gives empty text and is skipped. A JSON null passes
                            // the test as "null": the trip then becomes an empty NetTrip, while
                            // parseUser and parseSite return null.
                            String nettripStr = systemMessageJson.optString("trip");
                            if (nettripStr != null && !nettripStr.isEmpty()) {
                                netMessage.netSystemMessage.netTrip = parseTripDetail(nettripStr);
                            }
                            String userStr = systemMessageJson.optString("user");
                            if (userStr != null && !userStr.isEmpty()) {
                                netMessage.netSystemMessage.netUser = parseUser(userStr);
                            }
                            String networkSite = systemMessageJson.optString("dest");
                            if (networkSite != null && !networkSite.isEmpty()) {
                                netMessage.netSystemMessage.netSite = parseSite(networkSite);
                            }
                        }
                        netMessage.message = messageJson.optString("message");
                        String privateMessage = messageJson
                                .optString("private_message");
                        // The text test only decides whether to parse; the value is then fetched
                        // with optJSONObject, which is null unless it is an object, and
                        // parsePrivateMessage returns null for that.
                        if (privateMessage == null || privateMessage.isEmpty()
                                || privateMessage.equals("null")) {
                            netMessage.privateMessage = null;
                        } else {
                            netMessage.privateMessage = parsePrivateMessage(messageJson
                                    .optJSONObject("private_message"));
                        }
                        netMessage.type = type;
                        netMessage.dateAdded = messageJson.optDouble("date_added");
                        netMessage.url = messageJson.optString("url");
                        netMessage.title = messageJson.optString("title");
                        // waypoint is parsed strictly by parseWaypointTrack, whose own failures
                        // are caught there and leave a partly filled track.
                        String track = messageJson.optString("waypoint");
                        if (track == null || track.isEmpty()
                                || track.equals("null")) {
                            netMessage.nettrack = null;
                        } else {
                            netMessage.nettrack = parseWaypointTrack(track);
                        }

                        String passport = messageJson.optString("passport");
                        if (passport != null && !passport.isEmpty()
                                && !passport.equals("null")) {
                            netMessage.netPassport = parsePassport(passport);
                        }

                        // from_user and trip are read with getJSONObject and getString, so both
                        // keys are required; a notification lacking either throws, which ends the
                        // page and keeps the notifications added before it.
                        netMessage.fromUser = parseUserFromJson(messageJson
                                .getJSONObject("from_user"));

                        String tripStr = messageJson.getString("trip");
                        if (tripStr == null || tripStr.isEmpty()
                                || tripStr.equals("null")) {
                            netMessage.netTrip = null;
                        } else {
                            netMessage.netTrip = parseTripBrief(tripStr);
                        }
                        String extUsers = messageJson.optString("ext_user");
                        // extUser is filled only when ext_user holds an object; getMessageText
                        // reads its name for type 19.
                        if (extUsers != null && !extUsers.isEmpty() && !extUsers.equals("null")) {
                            netMessage.extUser = parseUserFromJson(messageJson
                                    .getJSONObject("ext_user"));
                        }
                        // waypoint_is_added chooses between the add and update texts for type 9 in
                        // getMessageText.
                        netMessage.waypoint_is_added = messageJson.optBoolean("waypoint_is_added");
                        // parseSpotFields reads the comment key again, into the SpotCommentBean
                        // field comment, alongside the NetComment parsed above.
                        parseSpotFields(messageJson, netMessage);
                        netMessageList.add(netMessage);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        netMessages.messages = netMessageList;
        return netMessages;
    }

    /**
     * Parses one notification object with the same keys as an entry of parseMessages, apart from
     * waypoints, system_message, title and ext_user. Here trip is read leniently with optString,
     * so a missing trip leaves netTrip null instead of ending the parse.
     */
    public static final NetMessage parseMessage(String message) {

        NetMessage netMessage = new NetMessage();
        JSONObject messageJson;
        try {
            messageJson = new JSONObject(message);
            netMessage.id = messageJson.optLong("id");
            int type = messageJson.optInt("type");
            String comment = messageJson.optString("comment");
            if (comment == null || comment.isEmpty()
                    || comment.equals("null")) {
                netMessage.netComment = null;
            } else {
                netMessage.netComment = parseComment(comment);
            }
            netMessage.message = messageJson.optString("message");
            netMessage.privateMessage = parsePrivateMessage(messageJson
                    .optJSONObject("private_message"));
            netMessage.type = type;
            netMessage.dateAdded = messageJson.optDouble("date_added");
            netMessage.url = messageJson.optString("url");
            String track = messageJson.optString("waypoint");
            if (track == null || track.isEmpty() || track.equals("null")) {
                netMessage.nettrack = null;
            } else {
                netMessage.nettrack = parseWaypointTrack(track);
            }

            String passport = messageJson.optString("passport");
            if (passport != null && !passport.isEmpty()
                    && !passport.equals("null")) {
                netMessage.netPassport = parsePassport(passport);
            }

            netMessage.fromUser = parseUserFromJson(messageJson
                    .optJSONObject("from_user"));

            String tripStr = messageJson.optString("trip");
            if (tripStr == null || tripStr.isEmpty() || tripStr.equals("null")) {
                netMessage.netTrip = null;
            } else {
                netMessage.netTrip = parseTripBrief(tripStr);
            }

            parseSpotFields(messageJson, netMessage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netMessage;
    }

    /** The spot comment, the spot and the spot list of a notification. */
    private static void parseSpotFields(JSONObject messageJson, NetMessage netMessage) {
        // A missing comment gives "" and is skipped; a JSON null gives "null", which
        // parseSpotComment cannot parse, so comment becomes an empty SpotCommentBean.
        String commentStr = messageJson.optString("comment");
        if(!TextUtils.isEmpty(commentStr)) {
            netMessage.comment = parseSpotComment(commentStr);
        }
        String spotStr = messageJson.optString("spot");
        // spot is handled the same way, so a JSON null spot yields an empty NetSpot.
        if(!TextUtils.isEmpty(spotStr)) {
            netMessage.spot = parseNetSpot(spotStr);
        }
        // Each object in spots becomes a SpotList built from it; non-object entries are skipped,
        // and an empty array still sets an empty list.
        JSONArray spotsArray = messageJson.optJSONArray("spots");
        if(spotsArray != null) {
            SpotList spotList = null;
            List<SpotList> spotLists = new ArrayList<SpotList>();
            for (int i = 0; i < spotsArray.length(); i++) {
                JSONObject object = spotsArray.optJSONObject(i);
                if(object != null) {
                    spotList = new SpotList(object);
                    spotLists.add(spotList);
                }
            }
            netMessage.setSpotLists(spotLists);
        }
    }


    /**
     * Parses a push payload into a NetChannelMessage using only opt getters, and any exception is
     * swallowed, so the result is never null and unparseable text gives an object with nothing
     * set. destination uses the single-letter keys i and t for its id and type, and hunter_review
     * supplies only an order id.
     */
    public static final NetChannelMessage parseChannelMessage(String message) {

    	NetChannelMessage netChannelMessage = new NetChannelMessage();
        JSONObject channelMessageJson;
        try {
        	channelMessageJson = new JSONObject(message);
        	netChannelMessage.msg = channelMessageJson.optString("msg");
        	netChannelMessage.msgId = channelMessageJson.optLong("id");
        	netChannelMessage.tripId = channelMessageJson.optLong("trip_id");
        	netChannelMessage.userId = channelMessageJson.optLong("user_id");
        	netChannelMessage.htmlUrl = channelMessageJson.optString("html_url");
        	netChannelMessage.pushType = channelMessageJson.optInt("push_type");
        	netChannelMessage.orderId = channelMessageJson.optLong("order_id");
        	netChannelMessage.productId = channelMessageJson.optLong("product_id");
        	netChannelMessage.orderStatus = channelMessageJson.optInt("order_status");
        	netChannelMessage.hunter = channelMessageJson.optBoolean("hunter");
        	
        	JSONObject jObject_destination = channelMessageJson.optJSONObject("destination");
        	JSONObject jObject_hunterReview = channelMessageJson.optJSONObject("hunter_review");
        	if(jObject_destination != null) {
        		netChannelMessage.destination = new NetChannelMessage.Destination();
        		netChannelMessage.destination.id = jObject_destination.optString("i");
        		netChannelMessage.destination.type = jObject_destination.optString("t");
        	}
        	if(jObject_hunterReview != null) {
        		netChannelMessage.hunterReview = new NetChannelMessage.HunterReview();
        		netChannelMessage.hunterReview.orderId = jObject_hunterReview.optLong("order_id");
        	}
        } catch (Exception e) {
        }
        return netChannelMessage;
    }

    /**
     * Parses one waypoint detail object, as used for the items of parseLikesPhotos. photo_info is
     * null-checked, while a missing location makes the first optDouble throw into the inner catch,
     * leaving the coordinates unassigned. The POI is null only for a JSON null; an absent poi
     * gives "" and parsePoiIfNotEmpty then returns a blank NetPoi.
     */
    public static final NetTrack parseTrackDetail(String track) {
        NetTrack netTrack = new NetTrack();
        JSONObject trackJson;
        try {
            trackJson = new JSONObject(track);
            netTrack.province = trackJson.optString("province");
            netTrack.city = trackJson.optString("city");
            netTrack.photoSmall = trackJson.optString("photo_s");
            netTrack.privacy = trackJson.optInt("privacy");
            netTrack.track = trackJson.optBoolean("track");
            netTrack.photo = trackJson.optString("photo");
            netTrack.comments = trackJson.optInt("comments");
            netTrack.recommended = trackJson.optBoolean("recommended");
            netTrack.shared = trackJson.optInt("shared");
            netTrack.model = trackJson.optString("model");
            netTrack.text = trackJson.optString("text");
            netTrack.localTime = trackJson.optString("local_time");
            netTrack.recommendations = trackJson.optInt("recommendations");
            netTrack.device = trackJson.optInt("device");
            // Seconds times 1000, cut to a long, so a missing date_added gives 0.
            netTrack.dateAdded = (long) (trackJson.optDouble("date_added") * 1000);
            netTrack.country = trackJson.optString("country");
            netTrack.tripId = trackJson.optLong("trip_id");
            netTrack.id = trackJson.optLong("id");
            netTrack.tripName = trackJson.optString("trip_name");

            try {
                JSONObject jsonPhotoInfo = trackJson.optJSONObject("photo_info");
                if (jsonPhotoInfo != null) {
                    netTrack.photoWidth = jsonPhotoInfo.optInt("w");
                    netTrack.photoHeight = jsonPhotoInfo.optInt("h");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONObject location = trackJson.optJSONObject("location");
                netTrack.marsLatitude = location.optDouble("latitude");
                netTrack.marsLongitude = location.optDouble("longitude");
                netTrack.latitude = location.optDouble("lat");
                netTrack.longitude = location.optDouble("lng");
            } catch (Exception e) {
                // pass
            }

            // get poi info
            String poi = trackJson.optString("poi");
            if (poi == null || poi.equals("null")) {
                netTrack.netpoi = null;
            } else {
                netTrack.netpoi = parsePoiIfNotEmpty(poi);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrack;
    }

    /**
     * Parses a waypoint embedded in a notification with strict getters: photo_s, privacy, track,
     * photo, text, device, date_added, trip_id and id are all required, and the first missing one
     * throws into the catch, leaving the later fields unassigned. Only trip_name is optional and
     * falls back to an empty string.
     */
    public static final NetTrack parseWaypointTrack(String track) {
        NetTrack netTrack = new NetTrack();
        JSONObject trackJson;
        try {
            trackJson = new JSONObject(track);
            try {
                netTrack.tripName = trackJson.getString("trip_name");
            } catch (Exception e) {
                netTrack.tripName = "";
            }
            netTrack.photoSmall = trackJson.getString("photo_s");
            netTrack.privacy = trackJson.getInt("privacy");
            netTrack.track = trackJson.getBoolean("track");
            netTrack.photo = trackJson.getString("photo");
            netTrack.text = trackJson.getString("text");
            netTrack.device = trackJson.getInt("device");
            netTrack.dateAdded = (long) (trackJson.getDouble("date_added") * 1000);
            netTrack.tripId = trackJson.getLong("trip_id");
            netTrack.id = trackJson.getLong("id");

            JSONObject jsonVideo = trackJson.optJSONObject("video");
            // A video object, when present, becomes a VideoInfo with URL, size, status and
            // duration, marked isVideo; without one, videoInfo is not assigned.
            if (jsonVideo != null) {
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.url = jsonVideo.optString("url");
                videoInfo.height = jsonVideo.optInt("height");
                videoInfo.width = jsonVideo.optInt("width");
                videoInfo.status = jsonVideo.optInt("status");
                videoInfo.duration = jsonVideo.optInt("duration");
                videoInfo.isVideo = true;

                TransferVideoInfo transInfo = new TransferVideoInfo();
                JSONArray arrayVideos = jsonVideo.optJSONArray("video_list");

                if(arrayVideos != null && arrayVideos.length() > 0) {
                    for(int i = 0; i < arrayVideos.length(); i++) {
                        JSONObject videoObj = arrayVideos.optJSONObject(0);
                        transInfo.name = videoObj.optString("name");
                        transInfo.transSize = videoObj.optLong("trans_size");
                        transInfo.witdh = videoObj.optInt("width");
                        transInfo.height = videoObj.optInt("height");
                        transInfo.url = videoObj.optString("path");
                        transInfo.fps = videoObj.optInt("fps");
                        transInfo.bitrate = videoObj.optInt("bitrate");
                    }
                }
                netTrack.videoInfo = videoInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTrack;
    }

    /**
     * Parses a reply comment: id and content are required. A parent that is present, non-empty and
     * not JSON null adds one level of parent comment with its own required id and content; a
     * parent's own parent is not followed.
     */
    public static final NetComment parseComment(String commentStr) {
        NetComment comment = new NetComment();
        JSONObject commentJson;
        try {
            commentJson = new JSONObject(commentStr);
            comment.id = commentJson.getLong("id");
            comment.comment = commentJson.getString("content");
            String parent = commentJson.optString("parent");
            if (parent != null && !parent.isEmpty() && !parent.equals("null")) {
                NetComment parentComment = new NetComment();
                JSONObject parentCommentJson = new JSONObject(parent);
                parentComment.id = parentCommentJson.getLong("id");
                parentComment.comment = parentCommentJson.getString("content");
                comment.parentNetComment = parentComment;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Maps a notification type to display text from string resources. Types 7 and 22 share the
     * follow text; type 9 depends on waypoint_is_added and type 11 on whether the message has a
     * trip. Types 18 and 19 format in the trip name and the extra user's name, so they need
     * netTrip and extUser set. Unlisted types such as 0, 20 or 21 return the empty string.
     */
    public static final String getMessageText(Context context,
            NetMessage netMessage) {
        String typeName = "";
        switch (netMessage.type) {
        case 1:
            typeName = context.getString(R.string.messageCommentPhoto);
            break;
        case 2:
            typeName = context.getString(R.string.messageCommentMessage);
            break;
        case 3:
            typeName = context.getString(R.string.messageCollectTrip);
            break;
        case 4:
            typeName = context.getString(R.string.messageLikePhoto);
            break;
        case 5:
            typeName = context.getString(R.string.messageLikeMessage);
            break;
        case 6:
            typeName = context.getString(R.string.messageNewPrivateMessage);
            break;
        case 7:
            typeName = context.getString(R.string.messageFollow);
            break;
        case 8:
            typeName = context.getString(R.string.messageBeginNewTrip);
            break;
        case 9:
            if (netMessage.waypoint_is_added) {
                typeName = context.getString(R.string.messageAddTrack);
            } else {
                typeName = context.getString(R.string.messageUpdateTrack);
            }
            break;
        case 10:
            typeName = context.getString(R.string.messageEndTrip);
            break;
        case 11:
            if (netMessage.netTrip != null) {
                typeName = context.getString(R.string.messageRelpyTripComment);
            } else {
                typeName = context.getString(R.string.messageReplyComment);
            }
            break;
        case 12:
            typeName = context.getString(R.string.messageSystemMessage);
            break;
        case 13:
            typeName = context.getString(R.string.messageAddFriend);
            break;
        case 14:
            typeName = context.getString(R.string.messageConfirmFriend);
            break;
        case 15:
            typeName = context.getString(R.string.messageRejectFriend);
            break;
        case 16:
            typeName = context.getString(R.string.messageSendMessage);
            break;
        case 17:
            typeName = context.getString(R.string.messageNewPassport);
            break;
        case 18:
            typeName = context.getString(R.string.messageCommentTrip, netMessage.netTrip.name);
            break;
        case 19:
            typeName = context.getString(R.string.messageFriendNewPassport, netMessage.extUser.name);
            break;
        case 22:
            typeName = context.getString(R.string.messageFollow);
            break;
        case 23:
            typeName = context.getString(R.string.messageFriendAdd);
            break;
        case 24:
            typeName = context.getString(R.string.messageSNSFriendAdd);
            break;
        case 25:
            typeName = context.getString(R.string.messageCommentBreadStory);
            break;
        }
        Logger.e("typeName = " + typeName);
        return typeName;
    }

    /**
     * Both counts are required: if friend_notifications_count is missing, getInt throws before the
     * second count is read, and the object returns with neither assigned.
     */
    public static final NetUnreadStatusAndMessage parseUnreadStatus(String statusJsonStr) {
        NetUnreadStatusAndMessage statu = new NetUnreadStatusAndMessage();
        try {
            JSONObject statusJsonObject = new JSONObject(statusJsonStr);
            statu.friendsNoiCount = statusJsonObject
                    .getInt("friend_notifications_count");
            statu.newMessagesCount = statusJsonObject
                    .getInt("message_notifications_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statu;
    }

    /**
     * Assembles a resumable trip from four parts read as JSON text: flights and hotels go to their
     * list parsers, waypoints to parseWayPoints and trackpoints to parseTrackPoints. A missing
     * part hands "" to its parser, which yields an empty list or an empty NetWayPoints.
     */
    public static final NetResumableTrip parseResumableTrip(String resumbleTripJsonStr) {
        NetResumableTrip netResumableTrip = new NetResumableTrip();
        try {
            JSONObject Json = new JSONObject(resumbleTripJsonStr);
            netResumableTrip.flights = parseFlightList(Json.optString("flights"));
            netResumableTrip.hotels = parseHotelList(Json.optString("hotels"));
            netResumableTrip.netWayPoints = parseWayPoints(Json
                    .optString("waypoints"));
            netResumableTrip.netPoints = parseTrackPoints(Json
                    .optString("trackpoints"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netResumableTrip;
    }

    /**
     * Reads the four update fields as text; invalid input returns an empty NetVersion.
     */
    public static final NetVersion parseVersion(String versionJsonStr) {
        NetVersion netVersion = new NetVersion();
        try {
            JSONObject json = new JSONObject(versionJsonStr);
            netVersion.new_version = json.optString("new_version");
            netVersion.duration = json.optString("duration");
            netVersion.download_url = json.optString("download_url");
            netVersion.prompt = json.optString("prompt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netVersion;
    }

    /**
     * Reads the token pair and lifetime from the root object; expires_in is a long, 0 when absent.
     */
    public static final NetAccessToken parseAccessToken(String accessTokenJsonStr) {
        NetAccessToken netAccessToken = new NetAccessToken();
        try {
            JSONObject json = new JSONObject(accessTokenJsonStr);
            netAccessToken.accessToken = json.optString("access_token");
            netAccessToken.refreshToken = json.optString("refresh_token");
            netAccessToken.expiresIn = json.optLong("expires_in");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netAccessToken;
    }

    /**
     * Same fields as parseAccessToken but from inside a data object; without data the result stays
     * empty.
     */
    public static final NetAccessToken parseAccessTokenData(String accessTokenJsonStr) {
        NetAccessToken netAccessToken = new NetAccessToken();
        try {
            JSONObject json = new JSONObject(accessTokenJsonStr);
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                netAccessToken.accessToken = data.optString("access_token");
                netAccessToken.refreshToken = data.optString("refresh_token");
                netAccessToken.expiresIn = data.optLong("expires_in");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netAccessToken;
    }

    /**
     * Parses one trip comment; the author goes through parseUser and the related waypoint through
     * parseCommentWayPoint, and both come back null when their key is missing.
     */
    public static final NetTripComment parseTripComment(String commentJsonStr) {
        NetTripComment netTripComment = new NetTripComment();
        try {
            JSONObject json = new JSONObject(commentJsonStr);
            netTripComment.id = json.optLong("id");
            netTripComment.comment = json.optString("comment");
            netTripComment.addDataTime = Utility.secondsToMs(json.optDouble("date_added"));
            netTripComment.devices = json.optInt("device");
            netTripComment.user = parseUser(json.optString("user"));
            netTripComment.netWayPoint = parseCommentWayPoint(json.optString("waypoint"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTripComment;
    }

    /**
     * Empty text returns null, and so does text that fails to parse, such as "null" for a JSON
     * null waypoint, because the object is created only after parsing succeeds.
     */
    public static final NetTripComment.NetWayPoint parseCommentWayPoint(String wayPointJsonStr) {
        NetTripComment.NetWayPoint netWayPoint = null;
        JSONObject json;
        if (!TextUtils.isEmpty(wayPointJsonStr)) {
            try {
                json = new JSONObject(wayPointJsonStr);
                netWayPoint = new NetTripComment.NetWayPoint();
                netWayPoint.waypointId = json.optLong("id");
                netWayPoint.smallPhoto = json.optString("photo_s");
                netWayPoint.text = json.optString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return netWayPoint;
    }

    /**
     * Parses a comment page: more defaults to false, an owner object supplies ownerId, and each
     * comments element is parsed from its JSON text by parseTripComment. Once the text parses,
     * comments is set to a list, empty when the page has no comments array.
     */
    public static final NetTripComments parseTripComments(String commentsJsonStr) {
        NetTripComments netTripComments = new NetTripComments();
        try {
            JSONObject json = new JSONObject(commentsJsonStr);
            netTripComments.hasMore = json.optBoolean("more", false);
            JSONObject ownerJsonObject = json.optJSONObject("owner");
            if (ownerJsonObject != null) {
                netTripComments.ownerId = ownerJsonObject.optLong("id");
            }
            JSONArray commentsArray = json.optJSONArray("comments");
            netTripComments.comments = new ArrayList<NetTripComment>();
            if(commentsArray != null) {
                int length = commentsArray.length();
                for (int i = 0; i < length; i ++) {
                    String commentJsonStr = commentsArray.optString(i);
                    netTripComments.comments.add(parseTripComment(commentJsonStr));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netTripComments;
    }

    /**
     * Returns the id, or 0 when it is missing or the text does not parse.
     */
    public static final long parseIdOnly(String commentJsonStr) {
        long id = 0;
        try {
            JSONObject json = new JSONObject(commentJsonStr);
            id = json.optLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Parses a private-message page. items, sender and oldest_id are required and are read before
     * the loop, so if any is missing the list stays empty. privateLetters is assigned after the
     * catch and is a list in every case.
     */
    public static final NetPrivateMessages parsePrivateMessages(String privateMsgsJsonStr) {
        NetPrivateMessages netPrivateMessages = new NetPrivateMessages();
        List<NetPrivateMessage> netPrivateMessageList = new ArrayList<NetPrivateMessage>();
        JSONObject jPrivateMessagesObject;

        try {
            jPrivateMessagesObject = new JSONObject(privateMsgsJsonStr);
            JSONArray privatesMessageArray = jPrivateMessagesObject
                    .getJSONArray("items");
            int len = privatesMessageArray.length();
            netPrivateMessages.sender = parseUserFromJson(jPrivateMessagesObject
                    .getJSONObject("sender"));
            netPrivateMessages.oldest_id = jPrivateMessagesObject.getLong("oldest_id");
            for (int i = 0; i < len; i++) {
                NetPrivateMessage privateMessage = null;
                JSONObject jsonPrivateMessage = privatesMessageArray
                        .getJSONObject(i);
                privateMessage = parsePrivateMessage(jsonPrivateMessage);
                netPrivateMessageList.add(privateMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        netPrivateMessages.privateLetters = netPrivateMessageList;
        return netPrivateMessages;
    }

    /**
     * Returns null for a null object; otherwise reads the message with opt getters, keeping
     * date_added as a raw double and storing sender_id in sneder_id.
     */
    public static final NetPrivateMessage parsePrivateMessage (JSONObject jsonPrivateMessage) throws JSONException {
        NetPrivateMessage netPrivateMessage = null;
        if (jsonPrivateMessage != null) {
            netPrivateMessage = new NetPrivateMessage();
            netPrivateMessage.content = jsonPrivateMessage.optString("content");
            netPrivateMessage.dateAdded = jsonPrivateMessage.optDouble("date_added");
            netPrivateMessage.sneder_id = jsonPrivateMessage.optLong("sender_id");
            netPrivateMessage.id = jsonPrivateMessage.optLong("id");
            netPrivateMessage.has_readed = jsonPrivateMessage.optBoolean("has_readed");
        }
        return netPrivateMessage;
    }

    /**
     * Parses a region reference and, through its country key, the level above it: the object found
     * there becomes nextObj, recursively, until an object has no country. For
     * {"name":"A","country":{"name":"B"}} the result is A whose nextObj is B, and B's nextObj is
     * null. Null or empty text returns null, and so does text that fails to parse, such as "null".
     */
    public static final NetDestination.SkipObj parseSkipObj (String json) {
        NetDestination.SkipObj skipObj = null;
        if (json != null && !json.isEmpty()) {
            JSONObject jObject_skipObj;
            try {
                jObject_skipObj = new JSONObject(json);
                skipObj = new NetDestination.SkipObj();
                skipObj.id = jObject_skipObj.optString("id");
                skipObj.icon = jObject_skipObj.optString("icon");
                skipObj.name = jObject_skipObj.optString("name");
                skipObj.type = jObject_skipObj.optString("type");
                skipObj.url = jObject_skipObj.optString("url");
                skipObj.waypoints = jObject_skipObj.optLong("waypoints");
                skipObj.slug_url = jObject_skipObj.optString("slug_url");

                String nextJson = jObject_skipObj.optString("country");
                if (nextJson != null && !nextJson.isEmpty()) {
                    skipObj.nextObj = parseSkipObj(nextJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return skipObj;
    }

    /**
     * Parses a destination site. The site is created right after the text parses and name is read
     * with getString, so a missing name returns the site with only the fields before it set, while
     * unparseable text returns null. province, city and country become chains through
     * parseSkipObj, and hottest places and tips become lists of parsed entries.
     */
    public static final NetSite parseSite (String siteStr) {
        NetSite site = null;
        try {
            JSONObject json = new JSONObject(siteStr);
            site = new NetSite();
            site.id = json.optString("id");
            site.commentsCount = json.optLong("comments_count");
            site.hasBeenTo = json.optInt("have_been_to");
            site.icon = json.optString("icon");
            site.name = json.getString("name");
            site.ratingUsersCount = json.optLong("rating_users");
            site.slugUrl = json.optString("slug_url");
            site.type = json.optString("type");
            site.category = json.optInt("category");
            site.url = json.optString("url");
            site.coverSmall = json.optString("cover_s");
            site.visitedCount = json.optLong("visited_count");
            site.wishedToGo = json.optBoolean("wished_to_go");
            site.wishToGoCount = json.optLong("wish_to_go_count");
            site.tel = json.optString("tel");
            site.description = json.optString("description");
            site.distance = json.optDouble("distance");
            site.tipsCount = json.optInt("tips_count");
            site.rating = json.optDouble("rating");
            site.recommended_reason = json.optString("recommended_reason");
            site.recommended = json.optBoolean("recommended");

            // The creator is read in the short user form only when user is an object.
            JSONObject userObj = json.optJSONObject("user");
            if(userObj != null) {
                site.createUser = parseUserFromJson(userObj);
            }
            site.address = json.optString("address");
            site.currency = json.optString("currency");
            site.fee = json.optString("fee");
            JSONObject jObject_location = json.optJSONObject("location");
            if (jObject_location != null) {
                site.lat = jObject_location.optDouble("lat");
                site.lng = jObject_location.optDouble("lng");
            }
            String provinceStr = json.optString("province");
            // The "null" test skips a JSON null region, which optString reports as that text.
            if (provinceStr != null && !provinceStr.isEmpty()
                    && !provinceStr.equals("null")) {
                site.province = parseSkipObj(provinceStr);

            }
            String cityStr = json.optString("city");
            if (cityStr != null && !cityStr.isEmpty() && !cityStr.equals("null")) {
                site.city = parseSkipObj(cityStr);
            }

            String countryStr = json.optString("country");
            if (countryStr != null && !countryStr.isEmpty() && !countryStr.equals("null")) {
                site.country = parseSkipObj(countryStr);
            }
            // netPlaces and netTips are created before their arrays are read, so a site without
            // hottest_places or tips gets empty lists, and entries that fail to parse are left
            // out.
            site.netPlaces = new ArrayList<NetPlace>();
            JSONArray jArray_hottestPlaces = json.optJSONArray("hottest_places");
            if (jArray_hottestPlaces != null) {
                int length = jArray_hottestPlaces.length();
                for (int i = 0; i < length; i++) {
                    NetPlace place = parsePlace(jArray_hottestPlaces.optString(i));
                    if(place != null){
                        site.netPlaces.add(place);
                    }
                }
            }
            site.netTips = new ArrayList<NetTip>();
            JSONArray jArray_tips = json.optJSONArray("tips");
            if (jArray_tips != null) {
                int length = jArray_tips.length();
                for (int i = 0; i < length; i++) {
                    NetTip tip = parseTip(jArray_tips.optString(i));
                    if(tip != null){
                        site.netTips.add(tip);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return site;
    }

    /**
     * Parses a page of sites: more, next_start and each items element through parseSite, keeping
     * only non-null results. Returns null only when the text does not parse.
     */
    public static final NetSites parseSites(String sitesStr) {
        NetSites site = null;
        try {
            JSONObject json = new JSONObject(sitesStr);
            site = new NetSites();
            site.netSites = new ArrayList<NetSite>();
            site.hasMore = json.optBoolean("more");
            site.next_start = json.optLong("next_start");
            JSONArray jArray_items = json.optJSONArray("items");
            if (jArray_items != null) {
                int length = jArray_items.length();
                for (int i = 0; i < length; i++) {
                    NetSite netSite = parseSite(jArray_items.optString(i));
                    if(netSite != null){
                        site.netSites.add(netSite);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return site;
    }

    /**
     * Parses a place. id is read twice: as text into id and as a number into trackId, which is 0
     * when the id is not numeric. date_added is read as a whole number of seconds, so 1500000000.7
     * is cut to 1500000000 before Utility.secondsToMs. Returns null only when the text does not
     * parse.
     */
    public static final NetPlace parsePlace (String placeStr) {
        NetPlace place = null;
        try {
            JSONObject json = new JSONObject(placeStr);
            place = new NetPlace();
            place.contentType = json.optString("content_type");
            place.id = json.optString("id");
            place.trackId = json.optLong("id", 0);
            place.cover = json.optString("cover");
            place.icon = json.optString("icon");
            place.name = json.optString("name");
            place.slugUrl = json.optString("slug_url");
            place.type = json.optString("type");
            place.url = json.optString("url");
            place.photo = json.optString("photo");
            place.tripId = json.optLong("trip_id");
            place.dateAdded = Utility.secondsToMs((double) json.optLong("date_added"));
            JSONObject jObject_location = json.optJSONObject("location");
            if (jObject_location != null) {
                place.lat = jObject_location.optDouble("lat");
                place.lng = jObject_location.optDouble("lng");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }

    /**
     * Parses a location block: the center from location, the country chain from country, and the
     * viewport corners from northeast and southwest. Missing pieces leave their fields unassigned,
     * and the result is never null.
     */
    public static final NetPlaceLocation parsePlaceLocation (String locationStr) {
        NetPlaceLocation location = new NetPlaceLocation();
        try {
            JSONObject json = new JSONObject(locationStr);
            JSONObject jObject_location = json.optJSONObject("location");
            if (jObject_location != null) {
                location.latitude = jObject_location.optDouble("lat");
                location.longitude = jObject_location.optDouble("lng");
            }
            String country = json.optString("country");
            if (country != null && !country.isEmpty()) {
                location.country = parseSkipObj(country);
            }
            JSONObject jObject_viewport = json.optJSONObject("viewport");
            if (jObject_viewport != null) {
                JSONObject jObject_northeast = jObject_viewport
                        .optJSONObject("northeast");
                if (jObject_northeast != null) {
                    location.northeastLatitude = jObject_northeast
                            .optDouble("lat");
                    location.northeastLongitude = jObject_northeast
                            .optDouble("lng");
                }
                JSONObject jObject_southwest = jObject_viewport
                        .optJSONObject("southwest");
                if (jObject_southwest != null) {
                    location.southwestLatitude = jObject_southwest
                            .optDouble("lat");
                    location.southwestLongitude = jObject_southwest
                            .optDouble("lng");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Parses a page of liked photos: next_start and each items element through parseTrackDetail.
     * Returns null only when the text does not parse.
     */
    public static final NetLikesPhotos parseLikesPhotos(String likesPhotosStr) {
        NetLikesPhotos likes = null;
        try {
            JSONObject json = new JSONObject(likesPhotosStr);
            likes = new NetLikesPhotos();
            likes.netTracks = new ArrayList<NetTrack>();
            likes.nextStart = json.optInt("next_start");
            JSONArray jArray_items = json.optJSONArray("items");
            if (jArray_items != null) {
                int length = jArray_items.length();
                for (int i = 0; i < length; i++) {
                    NetTrack track = parseTrackDetail(jArray_items.optString(i));
                    if (track != null) {
                        likes.netTracks.add(track);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return likes;
    }

    /**
     * Parses a search result into trips, places and users. Returns null unless the text parses,
     * status is 0 or absent, and data is an object. Trips come from parseTripDetail, places from
     * parseSite and users from parseUser, and entries for which those return null are left out.
     */
    public static final NetSearchSpotAndTrips parseSearchResult(String searchStr) {
        NetSearchSpotAndTrips netSearchSpotAndTrips = null;
        JSONObject root;
        try {
            root = new JSONObject(searchStr);
            if (root != null) {
                int status = root.optInt("status");
                if (status == 0) {
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        netSearchSpotAndTrips = new NetSearchSpotAndTrips();
                        netSearchSpotAndTrips.setHasMoreTrips(data
                                .optBoolean("trips_more"));
                        netSearchSpotAndTrips.setHasMoreUsers(data
                                .optBoolean("users_more"));
                        JSONArray tripsJsonArray = data.optJSONArray("trips");
                        if (tripsJsonArray != null) {
                            int length = tripsJsonArray.length();
                            for (int i = 0; i < length; i++) {
                                NetTrip netTrip = parseTripDetail(tripsJsonArray
                                        .optString(i));
                                if (netTrip != null) {
                                    netSearchSpotAndTrips.getTrips().add(netTrip);
                                }
                            }
                        }
                        JSONArray spotArr = data.optJSONArray("places");
                        if (spotArr != null) {
                            int length = spotArr.length();
                            for (int i = 0; i < length; i++) {
                                NetSite site = parseSite(spotArr.optString(i));
                                if (site != null){
                                    netSearchSpotAndTrips.getNetSites().add(site);
                                }
                            }
                        }
                        JSONArray userJsonArray = data.optJSONArray("users");
                        if (userJsonArray != null) {
                            int length = userJsonArray.length();
                            for (int i = 0; i < length; i++) {
                                NetUser user = parseUser(userJsonArray
                                        .optString(i));
                                if (user != null) {
                                    netSearchSpotAndTrips.getNetUser().add(user);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netSearchSpotAndTrips;
    }

    /**
     * Parses a POI page through parsePoi. items is optional and more defaults to false; pois and
     * hasMore are assigned after the loop, so unparseable text leaves both unassigned.
     */
    public static final NetPois parsePois(String poisStr) {
        NetPois netPois = new NetPois();
        List<NetPoi> pois = new ArrayList<NetPoi>();
        try {
            JSONObject jsonPoiS = new JSONObject(poisStr);
            JSONArray itemsJson = jsonPoiS.optJSONArray("items");
            if (itemsJson != null && itemsJson.length() > 0) {
                for (int i = 0, len = itemsJson.length(); i < len; i++) {
                    NetPoi netPoi = parsePoi(itemsJson.optString(i));
                    pois.add(netPoi);
                }
            }

            netPois.pois = pois;
            netPois.hasMore = jsonPoiS.optBoolean("more", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPois;
    }

    /**
     * Like parsePois, but items is required, and each newly parsed POI whose netId matches one
     * already in oldPois is dropped, so the result holds only POIs the caller does not already
     * have.
     */
    public static final NetPois parseNewPois(String poisStr,List<NetPoi> oldPois) {
        NetPois netPois = new NetPois();
        List<NetPoi> pois = new ArrayList<NetPoi>();
        try {
            JSONObject jsonPoiS = new JSONObject(poisStr);
            JSONArray itemsJson = jsonPoiS.getJSONArray("items");
            if (itemsJson != null && itemsJson.length() > 0) {
                for (int i = 0; i < itemsJson.length(); i++) {
                    NetPoi netPoi = parsePoi(itemsJson.optString(i));
                    pois.add(netPoi);
                    if (oldPois != null && oldPois.size() > 0) {
                        for(NetPoi oldPoi : oldPois) {
                            // Matching is by netId only: for old ids 5 and 7 and new items 5, 6
                            // and 7, only the item with id 6 remains.
                            if (netPoi.netId == oldPoi.netId) {
                                pois.remove(netPoi);
                            }
                        }
                    }
                }
            }

            netPois.pois = pois;
            netPois.hasMore = jsonPoiS.optBoolean("more", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPois;
    }

    /**
     * Returns the name from a region given as JSON text, or null for the text "null" in any letter
     * case, for empty text and for anything that does not parse as an object. The argument must
     * not be null, since equalsIgnoreCase is called on it.
     */
    public static final String parseNameOrNull(String nameOrNull) {
        String name = null;
        if (!nameOrNull.equalsIgnoreCase("null")) {
            JSONObject jsonPoI;
            try {
                jsonPoI = new JSONObject(nameOrNull);
                name = jsonPoI.optString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Parses a POI for list pages. Region fields go through parseNameOrNull, so they hold the
     * region's name or null rather than JSON text. When address is a JSON null it is rebuilt from
     * country and city below. Unparseable text returns an empty NetPoi.
     */
    public static final NetPoi parsePoi(String PoiStr) {
        NetPoi netPoi = new NetPoi();
        JSONObject jsonPoI;
        try {
            jsonPoI = new JSONObject(PoiStr);
            netPoi.netId = jsonPoI.optLong("id");
            netPoi.province = parseNameOrNull(jsonPoI.optString("province"));
            netPoi.category = jsonPoI.optInt("category");
            netPoi.fee = jsonPoI.optString("fee");
            netPoi.tel = jsonPoI.optString("tel");
            netPoi.description = jsonPoI.optString("description");
            netPoi.city = parseNameOrNull(jsonPoI.optString("city"));
            netPoi.country = parseNameOrNull(jsonPoI.optString("country"));
            netPoi.spot_region = jsonPoI.optString("spot_region");
            netPoi.time_open = jsonPoI.optString("time_open");
            netPoi.time_closed = jsonPoI.optString("time_closed");
            netPoi.address = jsonPoI.optString("address");
            // Country A and city B give "A, B"; country A without a city gives "A, ", which ends
            // in a comma once trimmed and is cut at the comma to "A"; city B alone gives "B";
            // neither gives the empty string.
            if (netPoi.address != null && netPoi.address.equals("null")) {
                StringBuffer sb = new StringBuffer("");
                if (netPoi.country != null) {
                    sb.append(netPoi.country);
                    sb.append(", ");
                }
                if (netPoi.city != null) {
                    sb.append(netPoi.city);
                }
                if (sb.toString().trim().endsWith(",")) {
                    netPoi.address = sb.toString().substring(0, sb.toString().indexOf(","));
                } else {
                    netPoi.address = sb.toString();
                }
            }
            netPoi.name = jsonPoI.optString("name");
            netPoi.currency = jsonPoI.optString("currency");
            netPoi.verified = jsonPoI.optBoolean("verified");
            netPoi.sType = jsonPoI.optString("type");
            JSONObject jObject_location = jsonPoI.optJSONObject("location");
            if (jObject_location != null) {
                netPoi.lat = jObject_location.optDouble("lat");
                netPoi.lng = jObject_location.optDouble("lng");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPoi;
    }

    /**
     * Parses a bare array of POIs; each element's JSON text goes to parsePoiIfNotEmpty, so every
     * entry yields a NetPoi. A failure keeps the POIs read before it.
     */
    public static final List<NetPoi> parsePoiList(String poisStr) {
        List<NetPoi> netPois = new ArrayList<NetPoi>();
        try {
            JSONArray PoiArray = new JSONArray(poisStr);
            int len = PoiArray.length();
            for(int i = 0; i < len; i++) {
                netPois.add(BeanFactory.parsePoiIfNotEmpty(PoiArray.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPois;
    }

    /**
     * Parses a POI and never returns null: empty text or text that fails to parse gives a blank
     * NetPoi, into which parseWayPoints and parseJourneyLines then write fee and currency. Unlike
     * parsePoi, province, city and country are stored as the raw optString text, the id is kept
     * both as netId and as the string sId, and cover, distance with a 0 default and the wish and
     * visit counts are also read.
     */
    public static final NetPoi parsePoiIfNotEmpty(String PoiStr) {
        NetPoi netPoi = new NetPoi();
        JSONObject jsonPoI;
        if (!TextUtils.isEmpty(PoiStr)) {
            try {
                jsonPoI = new JSONObject(PoiStr);
                netPoi.netId = jsonPoI.optLong("id");
                netPoi.province = jsonPoI.optString("province");
                netPoi.category = jsonPoI.optInt("category");
                netPoi.fee = jsonPoI.optString("fee");
                netPoi.tel = jsonPoI.optString("tel");
                netPoi.description = jsonPoI.optString("description");
                netPoi.city = jsonPoI.optString("city");
                netPoi.country = jsonPoI.optString("country");
                netPoi.spot_region = jsonPoI.optString("spot_region");
                netPoi.time_open = jsonPoI.optString("time_open");
                netPoi.time_closed = jsonPoI.optString("time_closed");
                netPoi.address = jsonPoI.optString("address");
                netPoi.name = jsonPoI.optString("name");
                netPoi.currency = jsonPoI.optString("currency");
                netPoi.verified = jsonPoI.optBoolean("verified");
                netPoi.cover = jsonPoI.optString("cover");
                netPoi.distance = jsonPoI.optDouble("distance", 0);
                netPoi.wishToGoCount = jsonPoI.optInt("wish_to_go_count");
                netPoi.visitedCount = jsonPoI.optInt("visited_count");
                netPoi.sId = jsonPoI.optString("id");
                netPoi.sType = jsonPoI.optString("type");
                JSONObject jObject_location = jsonPoI.optJSONObject("location");
                if (jObject_location != null) {
                    netPoi.lat = jObject_location.optDouble("lat");
                    netPoi.lng = jObject_location.optDouble("lng");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return netPoi;
    }

    /**
     * Parses a flight: number, id, the departure date as text and as a time parsed with
     * yyyy-MM-dd, airports and local dates from flight_statuses, and the user's own city names
     * from flight_statuses_user. status is 0 when flight_statuses is a non-empty object, 1 when in
     * addition its stopovers say need_set, and 2 when flight_statuses is missing or empty.
     */
    public static final Flight parseFlight(String flightStr) {
        Flight flight = new Flight();
        JSONObject jsonFlight;
        try {
            jsonFlight = new JSONObject(flightStr);
            flight.flightNo = jsonFlight.optString("flight");
            flight.id = jsonFlight.optLong("id");
            flight.departureDateStr = jsonFlight.optString("departure_date");
            flight.flightTime = Utility.parseDatePattern(flight.departureDateStr, "yyyy-MM-dd");
            JSONObject jObject_statuses = jsonFlight
                    .optJSONObject("flight_statuses");
            JSONObject statususer = jsonFlight
                    .optJSONObject("flight_statuses_user");
            if(jObject_statuses != null && jObject_statuses.length() > 0) {
                flight.status = 0;
                JSONObject jObject_arrivalAirport = jObject_statuses
                        .optJSONObject("arrival_airport");
                if (jObject_arrivalAirport != null) {
                    flight.arrivalCityName = jObject_arrivalAirport.optString("city_name");
                    flight.arrivalIata = jObject_arrivalAirport.optString("iata");
                }
                JSONObject jObject_arrivalDate = jObject_statuses
                        .optJSONObject("arrival_date");
                if (jObject_arrivalDate != null) {
                    flight.arrivalDateLocal = jObject_arrivalDate.optString("date_local");
                }
                JSONObject jObject_departureDate = jObject_statuses
                        .optJSONObject("departure_date");
                if (jObject_departureDate != null) {
                    flight.departureDateLocal = jObject_departureDate.optString("date_local");
                }
                JSONObject jObject_departureAirport = jObject_statuses
                        .optJSONObject("departure_airport");
                if (jObject_departureAirport != null) {
                    flight.departureCityName = jObject_departureAirport.optString("city_name");
                    flight.departureIata = jObject_departureAirport.optString("iata");
                }
                JSONObject jObject_stopovers = jObject_statuses
                        .optJSONObject("stopovers");
                if (jObject_stopovers != null) {
                    flight.needSetStopovers = jObject_stopovers.optBoolean("need_set");
                    if (flight.needSetStopovers) {
                        flight.status = 1;
                    }

                    // When stopovers is present its airports array is required; the array is kept
                    // as its JSON text, and only when it holds at least one entry.
                    JSONArray jArray_airports = jObject_stopovers.getJSONArray("airports");
                    if (jArray_airports != null && jArray_airports.length() > 0) {
                        flight.stopoverAirports = jArray_airports.toString();
                    }
                }
            } else {
                flight.status = 2;
            }

            // The user's city names are read whatever the status, but a throw from the airports
            // read above skips them.
            if (statususer != null) {
                flight.userDepartureCity = statususer.optString("departure_city");
                flight.userArrivalCity = statususer.optString("arrival_city");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flight;
    }

    /**
     * Parses a hotel booking: check-in and check-out dates with the pattern yyyy-MM-dd, id,
     * currency, and the nested hotel object as a NetPoi whose id, name and verified flag are also
     * copied onto the Hotel itself. The hotel object is expected in every booking.
     */
    public static final Hotel parseHotel(String hotelStr) {
        Hotel hotel = new Hotel();
        JSONObject jsonHotel;
        try {
            jsonHotel = new JSONObject(hotelStr);
            String feeStr = jsonHotel.optString("fee");
            // A missing, empty or JSON null fee is skipped; any other fee text goes to
            // Double.parseDouble.
            if (feeStr != null && !feeStr.isEmpty() && !feeStr.equals("null")) {
                hotel.fee = Double.parseDouble(feeStr);
            }
            hotel.checkInDate = Utility.parseDatePattern(
                    jsonHotel.optString("check_in_date"), "yyyy-MM-dd");
            hotel.checkOutDate = Utility.parseDatePattern(
                    jsonHotel.optString("check_out_date"), "yyyy-MM-dd");
            hotel.id = jsonHotel.optLong("id");
            hotel.currency = jsonHotel.optString("currency");
            JSONObject jObject_hotel = jsonHotel.optJSONObject("hotel");
            NetPoi poi = new NetPoi();
            poi.category = jObject_hotel.optInt("category");
            poi.name = jObject_hotel.optString("name");
            poi.netId = jObject_hotel.optLong("id");
            poi.verified = jObject_hotel.optBoolean("verified");
            poi.address = jObject_hotel.optString("address");
            hotel.hotelId = poi.netId;
            hotel.name = poi.name;
            hotel.verified = poi.verified;
            hotel.netPoi = poi;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hotel;
    }

    /**
     * Parses the items array of flights through parseFlight and marks each as fromServer. items is
     * required, so its absence gives an empty list.
     */
    public static final List<Flight> parseFlightList(String flightslistStr) {
        List<Flight> flightlist = new ArrayList<Flight>();
        JSONObject jFightRoot = null;
        try {
            jFightRoot = new JSONObject(flightslistStr);
            JSONArray flightArray = jFightRoot.getJSONArray("items");
            if (flightArray != null && flightArray.length() > 0) {
                int len = flightArray.length();
                for (int i = 0; i < len; i++) {
                    Flight flight = parseFlight(flightArray.optString(i));
                    flight.fromServer = true;
                    flightlist.add(flight);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flightlist;
    }

    /**
     * Reads a bare array of objects into Flight entries holding only id, with city_name and iata
     * stored as the arrival city and IATA code. A non-object element throws and returns the
     * entries read before it.
     */
    public static final List<Flight> parseFlightListFromArray(String arrayJson) {
        List<Flight> flightlist = new ArrayList<Flight>();
        JSONArray flightArray = null;
        try {
            flightArray = new JSONArray(arrayJson);
            if (flightArray != null && flightArray.length() > 0) {
                int len = flightArray.length();
                for (int i = 0; i < len; i++) {
                    Flight flight = new Flight();
                    JSONObject flightObj = flightArray.getJSONObject(i);
                    flight.id = flightObj.optLong("id");
                    flight.arrivalCityName = flightObj.optString("city_name");
                    flight.arrivalIata = flightObj.optString("iata");
                    flightlist.add(flight);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flightlist;
    }

    /**
     * Parses the required items array of hotel bookings through parseHotel; unparseable text or a
     * missing items array gives an empty list.
     */
    public static final List<Hotel> parseHotelList(String hotellistStr) {
        List<Hotel> hotellist = new ArrayList<Hotel>();
        JSONObject jHotelRoot = null;
        try {
            jHotelRoot = new JSONObject(hotellistStr);
            JSONArray hotelArray = jHotelRoot.getJSONArray("items");
            if (hotelArray != null && hotelArray.length() > 0) {
                int len = hotelArray.length();
                for (int i = 0; i < len; i++) {
                    Hotel hotel = parseHotel(hotelArray.optString(i));
                    hotellist.add(hotel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hotellist;
    }

    /**
     * Parses a day-by-day itinerary array into one NetJourneyLine per day: its date and day number
     * (key days), its flights, its POIs without a location, and its places with their POIs and
     * hotels. Returns null only when the text is not an array; a later failure returns the days
     * completed so far, since each line is added at the end of its pass.
     */
    public static final List<NetJourneyLine> parseJourneyLines(String jsonStr) {
        List<NetJourneyLine> list = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            list = new ArrayList<NetJourneyLine>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                NetJourneyLine netLine = new NetJourneyLine();
                NetDay netDay = new NetDay();
                List<Flight> flights = new ArrayList<Flight>();
                List<NetPlaces> placeList = new ArrayList<NetPlaces>();
                JSONObject dayJson = jsonArray.optJSONObject(i);
                netDay.date = dayJson.optString("date");
                netDay.day = dayJson.optInt("days");
                JSONArray jsonFlightArr = dayJson.optJSONArray("flights");
                if (jsonFlightArr != null && jsonFlightArr.length() > 0) {
                    int flightLength = jsonFlightArr.length();
                    for (int j = 0; j < flightLength; j++) {
                        String flightStr = jsonFlightArr.optString(j);
                        Flight flight = parseFlight(flightStr);
                        flights.add(flight);
                    }
                }
                netLine.flight = flights;
                // POIs and hotels without a location share one list: each noloc_hotels entry wraps
                // the POI under hotel and carries fee and currency beside it, which are copied
                // onto the POI. Two noloc_pois entries and one noloc_hotels entry give three
                // items, the hotel last.
                List<NetPoi> noloc_pois = new ArrayList<NetPoi>();
                JSONArray jArray_noloc_pois = dayJson.optJSONArray("noloc_pois");
                if (jArray_noloc_pois != null && jArray_noloc_pois.length() > 0) {
                    for (int j = 0; j < jArray_noloc_pois.length(); j++) {
                        String poiStr = jArray_noloc_pois.optString(j);
                        NetPoi poi = parsePoiIfNotEmpty(poiStr);
                        noloc_pois.add(poi);
                    }
                }
                
                JSONArray jArray_noloc_hotels = dayJson.optJSONArray("noloc_hotels");
                if (jArray_noloc_hotels != null && jArray_noloc_hotels.length() > 0) {
                    for (int j = 0; j < jArray_noloc_hotels.length(); j++) {
                        JSONObject jObject_hotelObject = jArray_noloc_hotels.optJSONObject(j);
                        NetPoi poi = parsePoiIfNotEmpty(jObject_hotelObject.optString("hotel"));
                        poi.fee = jObject_hotelObject.optString("fee");
                        poi.currency = jObject_hotelObject.optString("currency");
                        noloc_pois.add(poi);
                    }
                }
                netLine.noloc_pois = noloc_pois;
                // places is required for each day, and each place object needs place, pois and
                // hotels; a missing one throws and drops that whole day and the days after it.
                JSONArray jArray_places = dayJson.getJSONArray("places");

                if (jArray_places != null) {
                    int len = jArray_places.length();
                    for (int j = 0; j < len; j++) {
                        JSONObject jObject_placeObject = jArray_places.optJSONObject(j);
                        NetPlaces netPlaces = new NetPlaces();
                        String str_place = jObject_placeObject.getString("place");
                        NetPlace place = parsePlace(str_place);
                        netPlaces.netPlace = place;
                        JSONArray jArray_pois = jObject_placeObject.getJSONArray("pois");
                        NetPois netPois = new NetPois();
                        List<NetPoi> pois = new ArrayList<NetPoi>();
                        if (jArray_pois != null) {
                            int length1 = jArray_pois.length();
                            for (int k = 0; k < length1; k++) {
                                String poiStr = jArray_pois.optString(k);
                                NetPoi poi = parsePoiIfNotEmpty(poiStr);
                                pois.add(poi);
                            }
                        }

                        JSONArray jArray_hotels = jObject_placeObject.getJSONArray("hotels");
                        if (jArray_hotels != null) {
                            int length1 = jArray_hotels.length();
                            for (int k = 0; k < length1; k++) {
                                JSONObject jObject_hotelObject = jArray_hotels.optJSONObject(k);
                                // Hotels of a place are appended after its POIs in the same list,
                                // each carrying the wrapper's fee and currency.
                                NetPoi poi = parsePoiIfNotEmpty(jObject_hotelObject.optString("hotel"));
                                poi.fee = jObject_hotelObject.optString("fee");
                                poi.currency = jObject_hotelObject.optString("currency");
                                pois.add(poi);
                            }
                        }
                        
                        netPois.pois = pois;
                        netPlaces.netPois = netPois;
                        placeList.add(netPlaces);
                    }
                }
                netLine.netPlaces = placeList;
                netLine.netDay = netDay;
                list.add(netLine);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Parses the optional items array; each element's JSON text goes to parseLastModified, and a
     * failure keeps the entries read before it.
     */
    public static final List<NetLastModified> parseLastModifiedList(String lastModifiedJson) {
        List<NetLastModified> list = new ArrayList<NetLastModified>();
        JSONObject jLastModified = null;
        try {
            jLastModified = new JSONObject(lastModifiedJson);
            JSONArray jArrayLastModified = jLastModified.optJSONArray("items");
            if (jArrayLastModified != null && jArrayLastModified.length() > 0) {
                int len = jArrayLastModified.length();
                for (int i = 0; i < len; i++) {
                    list.add(parseLastModified(jArrayLastModified.getString(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null only for unparseable text; last_modified and trivial_last_modified both go
     * through Utility.secondsToMs.
     */
    public static final NetLastModified parseLastModified(String lastModifiedStr) {
        NetLastModified netLastModified = null;
        JSONObject jsonNetLastModified;
        try {
            jsonNetLastModified = new JSONObject(lastModifiedStr);
            netLastModified = new NetLastModified();
            netLastModified.id = jsonNetLastModified.optLong("id");
            netLastModified.lastMofified = Utility.secondsToMs(jsonNetLastModified.optDouble("last_modified"));
            netLastModified.trivial_last_modified = Utility.secondsToMs(jsonNetLastModified.optDouble("trivial_last_modified"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netLastModified;
    }

    /**
     * Parses an SNS login result. The user key is parsed twice, as a full NetUserInfo by
     * parseUserInfo and again by parseSnsUserInfo, and sns_info as a second NetUserInfo; the
     * access token goes through parseToken. The result is never null: unparseable text yields an
     * empty NetSNSUserInfo.
     */
    public static final NetSNSUserInfo parseSnsUser(String snsUserInfo) {
        Logger.i("debug", "snsUserInfo = " + snsUserInfo);
        NetSNSUserInfo netSNSUserInfo = null;
        JSONObject snsUserJson;
        try {
            snsUserJson = new JSONObject(snsUserInfo);
            netSNSUserInfo = new NetSNSUserInfo();
            netSNSUserInfo.newUser = snsUserJson.optBoolean("new_user");
            netSNSUserInfo.needChangeUser = snsUserJson.optBoolean("need_change_name");
            netSNSUserInfo.netUserInfo = parseUserInfo(snsUserJson
                    .optString("user"));
            netSNSUserInfo.netSSOInfo = parseUserInfo(snsUserJson
                    .optString("sns_info"));
            netSNSUserInfo.netUser = parseSnsUserInfo(snsUserJson
                    .optString("user"));
            netSNSUserInfo.netToken = parseToken(snsUserJson.optJSONObject("access_token"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (netSNSUserInfo == null) {
            netSNSUserInfo = new NetSNSUserInfo();
        }

        return netSNSUserInfo;
    }

    /**
     * Parses achievement statistics. Display text and URLs for the title, level and points come
     * from other_info, while their names and values come from the root, and each root value is
     * read only inside the matching branch, so without other_info none of them is set. All
     * exceptions are swallowed; null is returned only when the text does not parse.
     */
    public static final NetAchievement parseAchievement(String netachevement){
        NetAchievement netAchievement = null;
        JSONObject json;
        try{
            json = new JSONObject(netachevement);
            netAchievement = new NetAchievement();
            netAchievement.beenLikeCount = json.optInt("been_liked_count");
            netAchievement.beenDownloadedCount = json.optInt("been_downloaded_count");
            netAchievement.beenRecommendedCount = json.optInt("been_recommended_count");
            netAchievement.beenShareCount = json.optInt("been_shared_count");
            netAchievement.citiesCount = json.optInt("cities_count");
            netAchievement.countriesCount = json.optInt("countries_count");
            netAchievement.mileage = json.optDouble("mileage");
            // first_trip is read as whole seconds, dropping any fraction, before
            // Utility.secondsToMs.
            netAchievement.firstTripTime = Utility.secondsToMs((double) json.optLong("first_trip"));
            netAchievement.wishCount = json.optInt("wish_count");
            netAchievement.browseCount = json.optInt("all_trip_pv");
            JSONObject info = json.optJSONObject("other_info");
            if(info != null){
                JSONObject  other_tittle = info.optJSONObject("title");
                if(other_tittle != null){
                    netAchievement.renZhengDes = other_tittle.optString("display_text");
                    netAchievement.renZhengUrl = other_tittle.optString("url");
                }

                JSONObject root_tittle =  json.optJSONObject("title");
                if(root_tittle != null){
                    netAchievement.renZhengName = root_tittle.optString("name");
                }

                JSONObject other_level = info.optJSONObject("level");
                if(other_level != null){
                    netAchievement.levelDes = other_level.optString("display_text");
                    netAchievement.levelUrl = other_level.optString("url");

                    // The root level name and value are read only when other_info has a level
                    // entry.
                    JSONObject root_level = json.optJSONObject("level");
                    if(root_level != null){
                        netAchievement.levelName = root_level.optString("name");
                        netAchievement.levelValue = root_level.optString("value");
                    }

                }

                JSONObject other_points = info.optJSONObject("points");
                if(other_points != null){
                    netAchievement.pointDes = other_points.optString("display_text");
                    netAchievement.pointUrl = other_points.optString("url");
                    // pointValue comes from the root points number, not from other_info.points.
                    netAchievement.pointValue = json.optDouble("points");
                }
            }

            // The name lists are created even when their arrays are absent, so country, city and
            // wish names are empty lists rather than null once parsing reaches this point.
            netAchievement.countys = new ArrayList<String>();
            JSONArray jCountry = json.optJSONArray("country_names");
            if(jCountry != null){
                for(int i = 0; i < jCountry.length(); i++){
                    netAchievement.countys.add(jCountry.optString(i));
                }
            }

            netAchievement.citys = new ArrayList<String>();
            JSONArray jCity = json.optJSONArray("city_names");
            if(jCity != null){
                for(int i = 0; i < jCity.length(); i++){
                    netAchievement.citys.add(jCity.optString(i));
                }
            }

            netAchievement.wishCounty = new ArrayList<String>();
            JSONArray jWish = json.optJSONArray("wish_names");
            if(jWish != null){
                for(int i = 0; i < jWish.length(); i++){
                    netAchievement.wishCounty.add(jWish.optString(i));
                }
            }

            JSONArray jPassport = json.optJSONArray("passports");
            netAchievement.passports = new ArrayList<NetPassport>();
            if(jPassport != null && jPassport.length() > 0){
                for(int i = 0; i < jPassport.length(); i ++){
                    netAchievement.passports.add(parsePassport(jPassport.optString(i)));
                }
            }

            // Each pin is a two-number array read as latitude then longitude, so [31.2, 121.5]
            // gives lat 31.2 and lon 121.5; arrays of any other length are skipped. A non-array
            // entry makes optJSONArray return null, and the exception that follows ends parsing
            // with the pins read so far.
            netAchievement.wishPoint = new ArrayList<NetAchievement.Point>();
            netAchievement.beenPoint = new ArrayList<NetAchievement.Point>();
            JSONObject jPoints = json.optJSONObject("map_pin_points");
            if(jPoints != null){
                JSONArray jWishPoint = jPoints.optJSONArray("wish");
                JSONArray jBeenPoint = jPoints.optJSONArray("been");
                if(jWishPoint != null){
                    for(int i = 0; i < jWishPoint.length(); i ++){
                        NetAchievement.Point wishPoint = new NetAchievement.Point();
                        JSONArray jWishPointCo = jWishPoint.optJSONArray(i);

                        if(jWishPointCo.length() == 2){
                            wishPoint.lat = jWishPointCo.optDouble(0);
                            wishPoint.lon = jWishPointCo.optDouble(1);
                            netAchievement.wishPoint.add(wishPoint);
                        }

                    }
                }

                if(jBeenPoint != null){
                    for(int i = 0; i < jBeenPoint.length(); i++){
                        NetAchievement.Point beenPoint = new NetAchievement.Point();
                        JSONArray jPointCo = jBeenPoint.optJSONArray(i);
                        if(jPointCo.length() == 2){
                            beenPoint.lat = jPointCo.optDouble(0);
                            beenPoint.lon = jPointCo.optDouble(1);
                            netAchievement.beenPoint.add(beenPoint);
                        }
                    }
                }
            }
        }catch (Exception e){

        }
        return netAchievement;
    }

    /**
     * Same as parseLikesPhotos, but keeps last_modified as raw text instead of reading next_start.
     */
    public static final NetLikesPhotos parseLikesPhotosWithModified(String likesPhotosModifiedStr){
        NetLikesPhotos likes = null;
        try {
            JSONObject json = new JSONObject(likesPhotosModifiedStr);
            likes = new NetLikesPhotos();
            likes.netTracks = new ArrayList<NetTrack>();
            likes.last_modified = json.optString("last_modified");
            JSONArray jArray_items = json.optJSONArray("items");
            if (jArray_items != null) {
                int length = jArray_items.length();
                for (int i = 0; i < length; i++) {
                    NetTrack track = parseTrackDetail(jArray_items.optString(i));
                    if (track != null) {
                        likes.netTracks.add(track);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return likes;
    }

    /**
     * Parses the summary array into items; the model key fills mode, and only items whose mode is
     * image also get their images through parseImages. A missing model gives "", which is not
     * image. Returns null only when the text does not parse.
     */
    public static NetRecommendDestination parseRecommendDestination(String netRdString) {
        NetRecommendDestination netRecommendDestination = null;
        try {
            JSONObject jRootObject = new JSONObject(netRdString);
            netRecommendDestination = new NetRecommendDestination();
            netRecommendDestination.items = new ArrayList<NetRecommendDestination.Item>();
            JSONArray jItemArray = jRootObject.optJSONArray("summary");
            if(jItemArray != null){
                int len = jItemArray.length();
                for (int i = 0; i < len; i++){
                    JSONObject jItemObject = jItemArray.optJSONObject(i);
                    if(jItemObject != null){
                        NetRecommendDestination.Item item = new NetRecommendDestination.Item();
                        item.mode = jItemObject.optString("model");
                        item.text = jItemObject.optString("text");
                        if(item.mode.equals("image")){
                            item.image = parseImages(jItemObject.optString("images"));
                        }
                        netRecommendDestination.items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netRecommendDestination;
    }

    /**
     * Parses an array of images through parseImage, keeping non-null results; invalid text gives
     * an empty list.
     */
    public static List<NetDestinationV2.Image> parseImages(String jsonStr) {
        List<NetDestinationV2.Image> images = new ArrayList<NetDestinationV2.Image>();
        try {
            JSONArray jArray_images = new JSONArray(jsonStr);
            if (jArray_images != null) {
                int length = jArray_images.length();
                for (int i = 0; i < length; i++) {
                    NetDestinationV2.Image image = parseImage(jArray_images.optString(i));
                    if(image != null){
                        images.add(image);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }

    /**
     * Parses one image: waypoint_id fills trackId and trip_id fills tripId, and an optional place
     * becomes a NetPlace. Returns null only when the text does not parse.
     */
    public static NetDestinationV2.Image parseImage(String jsonStr) {
        NetDestinationV2.Image image = null;
        try {
            JSONObject jObject_json = new JSONObject(jsonStr);
            image = new NetDestinationV2.Image();
            image.contentType = jObject_json.optInt("content_type");
            image.url = jObject_json.optString("url");
            image.name = jObject_json.optString("name");
            image.trackId = jObject_json.optLong("waypoint_id");
            image.tripId = jObject_json.optLong("trip_id");
            String str_place = jObject_json.optString("place");
            if (str_place != null && !str_place.isEmpty()) {
                Logger.i("debug", "String json = " + str_place);
                image.netPlace = parsePlace(str_place);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Parses a destination overview: counts and flags, where has_route_maps fills hasOfflineMap,
     * region chains through parseSkipObj, hottest places and sites, abstracts, tools and share
     * arguments. Nested parts are handed over as JSON text and skipped when absent. Returns null
     * only when the text does not parse.
     */
    public static final NetDestinationOverview parseDestinationOverview(String jsonStr) {
        NetDestinationOverview netDestinationOverview = null;
        try {
            JSONObject jObject_json = new JSONObject(jsonStr);
            netDestinationOverview = new NetDestinationOverview();
            netDestinationOverview.name = jObject_json.optString("name");
            netDestinationOverview.commentsCount =  jObject_json.optInt("comment_count");
            netDestinationOverview.description = jObject_json.optString("description");
            netDestinationOverview.haveBeenTo = jObject_json.optInt("have_been_to");
            netDestinationOverview.icon = jObject_json.optString("icon");
            netDestinationOverview.id = jObject_json.optString("id");
            netDestinationOverview.rating = jObject_json.optInt("rating");
            netDestinationOverview.slugUrl = jObject_json.optString("slug_url");
            netDestinationOverview.type = jObject_json.optString("type");
            netDestinationOverview.url = jObject_json.optString("url");
            netDestinationOverview.visitedCount = jObject_json.optInt("visited_count");
            netDestinationOverview.wishedToGo = jObject_json.optBoolean("wished_to_go");
            netDestinationOverview.wishToGoCount = jObject_json.optInt("wish_to_go_count");
            netDestinationOverview.hasIntroduction = jObject_json.optBoolean("has_introduction");
            netDestinationOverview.hasOfflineMap = jObject_json.optBoolean("has_route_maps");
            netDestinationOverview.hasExperience = jObject_json.optBoolean("has_experience");
            netDestinationOverview.photo_count = jObject_json.optLong("photo_count");
            netDestinationOverview.handlingtype = jObject_json.optString("handlingtype");

            // A JSON null region passes the emptiness test as "null", and parseSkipObj then
            // returns null.
            String str_city = jObject_json.optString("city");
            if (str_city != null && !str_city.isEmpty()) {
                netDestinationOverview.city = parseSkipObj(str_city);
            }
            String str_province = jObject_json.optString("province");
            if (str_province != null && !str_province.isEmpty()) {
                netDestinationOverview.province = parseSkipObj(str_province);
            }
            String str_country = jObject_json.optString("country");
            if (str_country != null && !str_country.isEmpty()) {
                netDestinationOverview.country = parseSkipObj(str_country);
            }

            // A JSON null here gives "null", which the list parsers cannot read as an array, so
            // the field gets an empty list.
            String str_hottestPlaces = jObject_json.optString("hottest_places");
            if (str_hottestPlaces != null && !str_hottestPlaces.isEmpty()) {
                netDestinationOverview.hottestPlaces = parsePlaces(str_hottestPlaces);
            }

            String str_hottestSites = jObject_json.optString("hottest_sites");
            if(str_hottestSites != null && !str_hottestSites.isEmpty()){
                netDestinationOverview.hottestNetSites = parseSiteList(str_hottestSites);
            }


            String str_abstract =  jObject_json.optString("abstract");
            if(str_abstract != null && !str_abstract.isEmpty()){
                netDestinationOverview.abstracts = parseAbstracts(str_abstract);
            }

            String str_tools = jObject_json.optString("tools");
            if(str_tools != null && !str_tools.isEmpty()){
                netDestinationOverview.tools = parseTools(str_tools);
            }

            // share_args may hold four channel blocks, wechat_friend, wechat_circle, default and
            // qq, each with shr_url, shr_text, shr_image and shr_title; a missing block leaves its
            // four fields unassigned.
            JSONObject jObject_sharArgs = jObject_json.optJSONObject("share_args");
            if (jObject_sharArgs != null) {
                JSONObject jObject_wechatFriend = jObject_sharArgs.optJSONObject("wechat_friend");
                if(jObject_wechatFriend != null){
                    netDestinationOverview.wechatFriendShareUrl = jObject_wechatFriend.optString("shr_url");
                    netDestinationOverview.wechatFriendShareText = jObject_wechatFriend.optString("shr_text");
                    netDestinationOverview.wechatFriendShareImage = jObject_wechatFriend.optString("shr_image");
                    netDestinationOverview.wechatFriendShareTitle = jObject_wechatFriend.optString("shr_title");
                }

                JSONObject jObject_wechatCircle = jObject_sharArgs.optJSONObject("wechat_circle");
                if(jObject_wechatCircle != null){
                    netDestinationOverview.wechatCircleShareUrl = jObject_wechatCircle.optString("shr_url");
                    netDestinationOverview.wechatCircleShareText = jObject_wechatCircle.optString("shr_text");
                    netDestinationOverview.wechatCircleShareImage = jObject_wechatCircle.optString("shr_image");
                    netDestinationOverview.wechatCircleShareTitle = jObject_wechatCircle.optString("shr_title");
                }

                JSONObject jObject_default = jObject_sharArgs.optJSONObject("default");
                if(jObject_default != null){
                    netDestinationOverview.defaultShareUrl = jObject_default.optString("shr_url");
                    netDestinationOverview.defaultShareText = jObject_default.optString("shr_text");
                    netDestinationOverview.defaultShareImage = jObject_default.optString("shr_image");
                    netDestinationOverview.defaultShareTitle = jObject_default.optString("shr_title");
                }

                JSONObject jObject_qq = jObject_sharArgs.optJSONObject("qq");
                if(jObject_qq != null){
                    netDestinationOverview.qqShareUrl = jObject_qq.optString("shr_url");
                    netDestinationOverview.qqShareText = jObject_qq.optString("shr_text");
                    netDestinationOverview.qqShareImage = jObject_qq.optString("shr_image");
                    netDestinationOverview.qqShareTitle = jObject_qq.optString("shr_title");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netDestinationOverview;
    }


    /**
     * Parses abstract entries with count, text and type, skipping non-objects; invalid text gives
     * an empty list.
     */
    public static final List<NetDestinationOverview.Abstract> parseAbstracts(String jsonStr) {
         List<NetDestinationOverview.Abstract> abstracts = new ArrayList<NetDestinationOverview.Abstract>();
        try {
            JSONArray jArray_abstracts = new JSONArray(jsonStr);
            int length = jArray_abstracts.length();
            for (int i = 0; i < length; i++) {
                JSONObject jObject_json = jArray_abstracts.optJSONObject(i);
                if(jObject_json != null){
                    NetDestinationOverview.Abstract abstract1 = new NetDestinationOverview.Abstract();
                    abstract1.count = jObject_json.optInt("count");
                    abstract1.text = jObject_json.optString("text");
                    abstract1.type = jObject_json.optString("type");
                    abstracts.add(abstract1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return abstracts;
    }

    /**
     * Parses tool entries with url and type, skipping non-objects; invalid text gives an empty
     * list.
     */
    public static final List<NetSpotTools> parseTools(String jsonStr) {
        List<NetSpotTools> netSpotTools = new ArrayList<NetSpotTools>();
        try {
            JSONArray jArray_tools = new JSONArray(jsonStr);
            int length = jArray_tools.length();
            for (int i = 0; i < length; i++) {
                JSONObject jObject_tool =jArray_tools.optJSONObject(i);
                if(jObject_tool != null){
                    NetSpotTools tools = new NetSpotTools();
                    tools.url = jObject_tool.optString("url");
                    tools.type = jObject_tool.optString("type");
                    netSpotTools.add(tools);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netSpotTools;
    }

    /**
     * Parses place texts through parsePlace, skipping empty entries and null results; invalid text
     * gives an empty list.
     */
    public static final List<NetPlace> parsePlaces(String hottestPlacesStr) {
        List<NetPlace> netPlaces = new ArrayList<NetPlace>();
        try {
            JSONArray jArray_hottestPlaces = new JSONArray(hottestPlacesStr);
            int length = jArray_hottestPlaces.length();
            for (int i = 0; i < length; i++) {
                String str_place = jArray_hottestPlaces.optString(i);
                if(str_place != null && !str_place.isEmpty()){
                    NetPlace place = parsePlace(str_place);
                    if(place != null){
                        netPlaces.add(place);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netPlaces;
    }

    /**
     * Parses site texts through parseSite, skipping empty entries and null results such as sites
     * whose text does not parse.
     */
    public static final List<NetSite> parseSiteList(String str_hottestSites) {
        List<NetSite> sites = new ArrayList<NetSite>();
        try {
            JSONArray jArray_sites = new JSONArray(str_hottestSites);
            int length = jArray_sites.length();
            for (int i = 0; i < length; i++) {
                String siteStr = jArray_sites.optString(i);
                if(siteStr != null && !siteStr.isEmpty()){
                    NetSite netSite = parseSite(siteStr);
                    if(netSite != null){
                        sites.add(netSite);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sites;
    }
    /**
     * Returns last_modified converted by Utility.secondsToMs, or 0 when the text does not parse.
     */
    public static final long parseLastModifiedTime(String lastModifiedTimeStr) {
        long modifiedTime = 0;
        try {
            JSONObject json = new JSONObject(lastModifiedTimeStr);
            modifiedTime = Utility.secondsToMs(json.optDouble("last_modified"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return modifiedTime;
    }

    /**
     * Returns followed, false when it is missing or when the text does not parse.
     */
    public static final boolean parseFollowed(String followdStr) {
        boolean followed = false;
        try {
            JSONObject json = new JSONObject(followdStr);
            followed = json.optBoolean("followed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return followed;
    }

    /**
     * Parses a tip: content, like state and count, verification, date text, an optional author
     * through parseUser, and the trip id. Tags become NetTag objects through parseTag, and the tag
     * list is set even when empty.
     */
    public static final NetTip parseTip(String tipStr) {
         NetTip tip = new NetTip();
        try {
            JSONObject json = new JSONObject(tipStr);
            tip.id = json.optLong("id");
            tip.content = json.optString("content");
            tip.liked = json.optBoolean("liked");
            tip.likedCount = json.optInt("liked_count");
            tip.isVerified = json.optBoolean("is_verified");
            String str_user = json.optString("user");
            tip.dataTime = json.optString("datetime");
            if (str_user != null && !str_user.isEmpty()) {
                tip.mNetUser = parseUser(str_user);
            }
            tip.trip_id = json.optLong("trip_id");

            JSONArray tagsArray = json.optJSONArray("tags");
            List<NetTag> tags = new ArrayList<NetTag>();
            if(tagsArray != null && tagsArray.length() > 0){
                for(int i = 0; i < tagsArray.length(); i++){
                    tags.add(parseTag(tagsArray.getString(i)));
                }
            }
            tip.tags = tags;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tip;
    }

    /**
     * Reads id and name; invalid text gives an empty NetTag.
     */
    public static final NetTag parseTag(String tagStr){
        NetTag netTag = new NetTag();
        try{
            JSONObject tagJson = new JSONObject(tagStr);
            netTag.tagId = tagJson.optInt("id");
            netTag.name = tagJson.optString("name");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return netTag;
    }

    /**
     * Parses the club page: current fills the current activity with link, label, title and place,
     * and each history entry becomes a NetClub named by its label with its activities. history and
     * each activities array are required. mNetClubs is assigned after the catch, so it holds the
     * clubs completed before any failure.
     */
    public static NetClubs parseClubs(String clubString) {
        NetClubs netClubs = new NetClubs();
        NetClub netClub;
        List<NetClub> clubs = new ArrayList<NetClub>();
        try {
            JSONObject root = new JSONObject(clubString);
            JSONObject current = root.optJSONObject("current");
            NetClubActivity currentClubActivity = new NetClubActivity();
            currentClubActivity.htmlUrl = current.optString("link");
            currentClubActivity.name = current.optString("label");
            currentClubActivity.title = current.optString("title");
            currentClubActivity.place = current.optString("place");
            netClubs.currnetNetClubActivity = currentClubActivity;

            JSONArray historys = root.getJSONArray("history");
            for(int i = 0 ; i < historys.length(); i++) {
                JSONObject object = historys.getJSONObject(i);
                netClub = new NetClub();
                netClub.city = object.optString("label");
                JSONArray activities = object.getJSONArray("activities");
                List<NetClubActivity> clubActivities = new ArrayList<NetClubActivity>();
                for(int j = 0; j < activities.length(); j ++) {
                    JSONObject ctivity = activities.getJSONObject(j);
                    NetClubActivity netClubActivity = new NetClubActivity();
                    netClubActivity.htmlUrl = ctivity.optString("link");
                    netClubActivity.name = ctivity.optString("label");
                    netClubActivity.title = ctivity.optString("title");
                    clubActivities.add(netClubActivity);
                }
                netClub.clubActivity = clubActivities;
                clubs.add(netClub);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        netClubs.mNetClubs = clubs;
        return netClubs;
    }

    /**
     * Returns null for a null object; otherwise reads access_token, token_type and expires_in.
     */
    public static NetToken parseToken(JSONObject root) {
        NetToken netToken = null;
        if (root != null) {
            netToken = new NetToken();
            netToken.token = root.optString("access_token");
            netToken.type = root.optString("token_type");
            netToken.expiresIn = root.optLong("expires_in");
        }
        return netToken;
    }

    /**
     * Returns null for invalid text and for an empty array; otherwise one NetWebListObject per
     * element with title, return_value and is_current.
     */
    public static List<NetWebListObject> parseWebList(String jsonArrayString) {
        List<NetWebListObject> netWebListObjectlist = null;
        JSONArray jArray = null;
        int len;
        try {
            jArray = new JSONArray(jsonArrayString);
            if (jArray != null && (len = jArray.length()) > 0) {
                netWebListObjectlist = new ArrayList<NetWebListObject>();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonNetJsObjec = jArray.optJSONObject(i);
                    NetWebListObject netWebListObject = new NetWebListObject();
                    netWebListObject.title = jsonNetJsObjec.optString("title");
                    netWebListObject.returnValue = jsonNetJsObjec.optString("return_value");
                    netWebListObject.isCurrent = jsonNetJsObjec.optBoolean("is_current");
                    netWebListObjectlist.add(netWebListObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netWebListObjectlist;
    }

    /**
     * Parses a route map's metadata. Each of the four part timestamps is -1 when absent and
     * otherwise converted by Utility.secondsToMs, so a missing last_modified_map_file gives -1;
     * sizes use optLong's 0 default. Returns null only when the text does not parse.
     */
    public static final NetRouteMap parseRouteMap(String routeMapJson) {
        NetRouteMap netRouteMap = null;
        try {
            JSONObject root = new JSONObject(routeMapJson);
            netRouteMap = new NetRouteMap();
            netRouteMap.summary=root.optString("summary");
            double summaryModifiedTime = root.optDouble("last_modified_summary", -1.0);
            netRouteMap.last_modified_summary = summaryModifiedTime == -1 ? -1 : Utility.secondsToMs(summaryModifiedTime);
            netRouteMap.size_summary=root.optLong("size_summary");

            double mapFileModifiedTime = root.optDouble("last_modified_map_file", -1.0);
            netRouteMap.last_modified_map_file = mapFileModifiedTime == -1 ? -1 : Utility.secondsToMs(mapFileModifiedTime);
            netRouteMap.size_map_file=root.optLong("size_map_file");

            double pointsModifiedTime = root.optDouble("last_modified_points", -1.0);
            netRouteMap.last_modified_points = pointsModifiedTime == -1 ? -1 : Utility.secondsToMs(pointsModifiedTime);
            netRouteMap.size_points=root.optLong("size_points");

            double basicModifiedTime = root.optDouble("last_modified_basic_info", -1.0);
            netRouteMap.last_modified_basic_info = basicModifiedTime == -1 ? -1 : Utility.secondsToMs(basicModifiedTime);
            netRouteMap.size_basic_info=root.optLong("size_basic_info");

            netRouteMap.downloads_count=root.optInt("downloads_count");
            netRouteMap.checkSum=root.optString("checksum");
            netRouteMap.map_url=root.optString("map_url");
            netRouteMap.size=root.optLong("size");

            netRouteMap.netId=root.optLong("id");
            netRouteMap.cover=root.optString("cover");
            netRouteMap.name=root.optString("name");
            netRouteMap.subTitle=root.optString("subtitle");
            netRouteMap.covered_places=root.optString("covered_places");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netRouteMap;
    }

    /**
     * Parses the items array into one NetRouteMapLastModified per entry, with the same -1 rule for
     * the four timestamps as parseRouteMap. The list is created before parsing, so the result is
     * never null.
     */
    public static final List<NetRouteMapLastModified> parseRouteMapLastModifiedList(String lastModifiedJson) {
        List<NetRouteMapLastModified> list = null;
        try {
            list = new ArrayList<NetRouteMapLastModified>();
            JSONObject object = new JSONObject(lastModifiedJson);
            JSONArray lastModifiedArrays = object.optJSONArray("items");
            if (lastModifiedArrays != null && lastModifiedArrays.length() > 0) {
                int len = lastModifiedArrays.length();
                for (int i = 0; i < len; i++) {
                    JSONObject modifiedObject = lastModifiedArrays.optJSONObject(i);
                    NetRouteMapLastModified modified = new NetRouteMapLastModified();
                    modified.id = modifiedObject.optLong("id");
                    double summaryModifiedTime = modifiedObject.optDouble("last_modified_summary", -1.0);
                    modified.last_modified_summary = summaryModifiedTime == -1 ? -1 : Utility.secondsToMs(summaryModifiedTime);
                    modified.size_summary = modifiedObject.optLong("size_summary");

                    double mapFileModifiedTime = modifiedObject.optDouble("last_modified_map_file", -1.0);
                    modified.last_modified_map_file = mapFileModifiedTime == -1 ? -1 : Utility.secondsToMs(mapFileModifiedTime);
                    modified.size_map_file = modifiedObject.optLong("size_map_file");

                    double pointsModifiedTime = modifiedObject.optDouble("last_modified_points", -1.0);
                    modified.last_modified_points =pointsModifiedTime == -1 ? -1 : Utility.secondsToMs(pointsModifiedTime);
                    modified.size_points = modifiedObject.optLong("size_points");

                    double basicInfoTime = modifiedObject.optDouble("last_modified_basic_info", -1.0);
                    modified.last_modified_basic_info = basicInfoTime == -1 ? -1 : Utility.secondsToMs(basicInfoTime);
                    modified.size_basic_info = modifiedObject.optLong("size_basic_info");

                    modified.size  = modifiedObject.optLong("size");
                    list.add(modified);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Collects cover URLs from the line and isolated arrays of a route map. Each entry is a
     * positional array whose element at index 6 is required and holds a place object as JSON text;
     * its non-empty cover is added. Covers from line come first, then isolated, with duplicates
     * kept; entries whose index 6 is empty or JSON null are skipped. The list exists before
     * parsing, so a failure returns the covers read so far.
     */
    public static final List<String> parseCoverUrls(String detailOfflineMap) {
        List<String> list = null;
        try {
            list = new ArrayList<String>();
            JSONObject object = new JSONObject(detailOfflineMap);
            JSONArray lineArray= object.optJSONArray("line");
            if(lineArray != null){
                for(int i = 0 ; i < lineArray.length() ;i ++){
                    JSONArray subLineArray = lineArray.optJSONArray(i);
                    String placeId = subLineArray.getString(6);
                    if(placeId != null && !placeId.isEmpty() && !placeId.equals("null")){
                        JSONObject plaseObect = new JSONObject(placeId);
                        String cover = plaseObect.optString("cover");
                        if(cover != null && !cover.isEmpty()){
                            list.add(cover);
                        }
                    }
                }
            }
            JSONArray isolatedArray = object.optJSONArray("isolated");
            if(isolatedArray != null){
                for(int i = 0 ; i < isolatedArray.length() ;i ++){
                    JSONArray subLineArray = isolatedArray.optJSONArray(i);
                    String placeId = subLineArray.getString(6);
                    if(placeId != null && !placeId.isEmpty() && !placeId.equals("null")){
                        JSONObject plaseObect = new JSONObject(placeId);
                        String cover = plaseObect.optString("cover");
                        if(cover != null && !cover.isEmpty()){
                            list.add(cover);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * parse the search in destination
     * @param netDsString
     * @return
     */
    public static List<NetDestinationSearchData> parseSearchDataList(String netDsString) {
        // Reads data.search_data from the whole response, with data expected to exist. Returns
        // null when the text does not parse and an empty list when search_data is absent; each
        // element's JSON text goes to parseSearchData.
        JSONObject rootObject = null;
        try {
            rootObject = new JSONObject(netDsString);
            JSONObject dataJson = rootObject == null ? null : rootObject.optJSONObject("data");
            List<NetDestinationSearchData> searchDatas = new ArrayList<NetDestinationSearchData>();
            JSONArray jsonArray = dataJson.optJSONArray("search_data");
            if(jsonArray != null){
                int len = jsonArray.length();
                for(int i = 0 ; i < len ; i ++){
                    searchDatas.add(parseSearchData(jsonArray.optString(i)));
                }
            }
            return searchDatas;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * parse the search sub Module in destination
     * @param searchDsString json
     * @return object of the search sub Module
     */
    public static NetDestinationSearchData parseSearchData(String searchDsString) {
        // Returns null only when the text does not parse; otherwise the title and one
        // SearchDataItem per elements entry with id, type, name and url.
        NetDestinationSearchData netDestinationSearchData = null;
        JSONObject searchDataJson = null;
        try {
            searchDataJson = new JSONObject(searchDsString);
            netDestinationSearchData = new NetDestinationSearchData();
            netDestinationSearchData.title = searchDataJson.optString("title");
            netDestinationSearchData.searchDataItems = new ArrayList<SearchDataItem>();
            JSONArray itemArray = searchDataJson.optJSONArray("elements");
            if(itemArray != null){
                int len = itemArray.length();
                for(int i = 0 ; i < len; i ++) {
                    SearchDataItem dataItem = new SearchDataItem();
                    JSONObject jsonObject = itemArray.optJSONObject(i);
                    dataItem.id = jsonObject.optString("id");
                    dataItem.type = jsonObject.optString("type");
                    dataItem.name = jsonObject.optString("name");
                    dataItem.url = jsonObject.optString("url");
                    netDestinationSearchData.searchDataItems.add(dataItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return netDestinationSearchData;
    }

    /**
     * 微信支付信息解析
     * @param netWxPayInfoStr
     * @return
     */
    public static NetWxPayInfo parseWxPayInfo(String netWxPayInfoStr) {
        // Copies the six payment fields as strings under their camelCase keys; returns null only
        // when the text does not parse.
        NetWxPayInfo netWxPayInfo = null;
        try {
            JSONObject jobj = new JSONObject(netWxPayInfoStr);
            netWxPayInfo = new NetWxPayInfo();
            netWxPayInfo.packageValue = jobj.optString("package");
            netWxPayInfo.nonceStr = jobj.optString("nonceStr");
            netWxPayInfo.partnerId = jobj.optString("partnerId");
            netWxPayInfo.prepayId = jobj.optString("prepayId");
            netWxPayInfo.sign = jobj.optString("sign");
            netWxPayInfo.timeStamp = jobj.optString("timeStamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.i("debug", "netWxpayInfo = " + netWxPayInfo);
        return netWxPayInfo;
    }

    public static boolean parseHasExperience(String hasExperience) {
        // Returns has_experience, false when it is missing or when the text does not parse.
        boolean has = false;
        try {
            JSONObject jobj = new JSONObject(hasExperience);
            has = jobj.optBoolean("has_experience");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return has;
    }

    public static List<CountryCode> parseCountryCodes(String countryStr){
        // Parses country dial codes with Chinese and English names; is_show_title fills the first
        // flag. A failure is logged with Log.e and the entries read before it are returned.
        List<CountryCode> countryList = new ArrayList<CountryCode>();
        try {
            JSONArray jsonArray = new JSONArray(countryStr);
            for (int i=0; i<jsonArray.length(); i++){
                JSONObject jo = jsonArray.getJSONObject(i);
                CountryCode countryCode = new CountryCode();
                countryCode.setChName(jo.optString("name_zh"));
                countryCode.setEnName(jo.optString("name_en"));
                countryCode.setCountryCode(jo.optString("country_code"));
                countryCode.setCountryNum(jo.optString("country_num"));
                countryCode.setFirstLetter(jo.optString("first_letter"));
                countryCode.setFirst(jo.optBoolean("is_show_title"));
                countryList.add(countryCode);
            }
        } catch (JSONException e) {
            Log.e(BeanFactory.class.getSimpleName(), e.toString());
        }
        return countryList;
    }

    public static List<NetCityHunterPhoto> parseCityHunterPhotos(String photosStr) {
        // The anonymous TypeReference subclass keeps the generic type, so fastjson builds a list
        // of NetCityHunterPhoto; parse errors are not caught here and reach the caller.
        return JSON.parseObject(photosStr, new TypeReference<List<NetCityHunterPhoto>>() {});
    }

    public static NetCityHunterBase<NetCityHunterPreHandlingOrderCount> parseCityHunterPreHandling(String preHandStr) {
        // Same TypeReference approach for the wrapped pre-handling order count; parse errors reach
        // the caller.
        return JSON.parseObject(preHandStr, new TypeReference<NetCityHunterBase<NetCityHunterPreHandlingOrderCount>>() {});
    }

    /**
     * Parses a brief user holding only id, name and medium avatar.
     */
    public static final NetUser parseUserBrief(String jsonStr) {
        // Empty or unparseable text returns null, since the NetUser is created only after parsing
        // succeeds.
        NetUser netUser = null;
        JSONObject jobj;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                jobj = new JSONObject(jsonStr);
                netUser = new NetUser();
                netUser.id = jobj.optLong("id");
                netUser.name = jobj.optString("name");
                netUser.avatarNorm = jobj.optString("avatar_m");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return netUser;
    }

    public static NetCityHunterBase<HomeSplashBean> parseHomeSplash(String jsonStr) {
        NetCityHunterBase<HomeSplashBean> homeSplashBean = null;
        try {
            // Any exception is swallowed, so null means parsing failed or fastjson produced
            // nothing.
            homeSplashBean = JSON.parseObject(jsonStr, new TypeReference<NetCityHunterBase<HomeSplashBean>>() {});
        }
        catch (Exception e) {
        }
        return homeSplashBean;
    }

    /**
     * The app documents of the city hunter service. Returns null when the text does not parse.
     */
    public static NetCityHunterBase<List<NetAppDocument>> parseCityHunterData(String jsonStr) {
        NetCityHunterBase<List<NetAppDocument>> data = null;
        try {
            data = JSON.parseObject(jsonStr, new AppDocumentListType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public enum HttpDataTag {
        TEST_TAG,
        DEMO_TAG,
        NET_ERROR
    }

    public static UserInfoHunterProduct parseHunterProduct(JSONObject array) {
        // Reads a product card; tab_list strings are copied into an array only when that array is
        // non-empty, and the user object supplies the id, large avatar and name. Exceptions are
        // caught, so a partly filled product is returned rather than null.
        UserInfoHunterProduct hunterProduct = new UserInfoHunterProduct();
        try {
            JSONArray tabArray = array.optJSONArray("tab_list");
            if (tabArray != null  && tabArray.length() > 0) {
                String[] tabList = new String[tabArray.length()];
                for (int j = 0; j < tabArray.length(); j ++) {
                    tabList[j] = tabArray.getString(j);
                }
                hunterProduct.setTab_list(tabList);
            }
            hunterProduct.setStatus(array.optString("status"));
            hunterProduct.setTitle_page(array.optString("title_page"));
            hunterProduct.setLike_count(array.optInt("like_count"));
            JSONObject jsonObject = array.optJSONObject("user");
            if (jsonObject != null) {
                hunterProduct.setId(jsonObject.optLong("id"));
                hunterProduct.setAvatar_l(jsonObject.optString("avatar_l"));
                hunterProduct.setName(jsonObject.optString("name"));
            }

            hunterProduct.setAddress(array.optString("address"));
            hunterProduct.setProduct_id(array.optString("product_id"));
            hunterProduct.setTitle(array.optString("title"));
            hunterProduct.setSold_count(array.optInt("sold_count"));
            hunterProduct.setDate_str(array.optString("date_str"));
            hunterProduct.setPrice(array.optString("price"));
            hunterProduct.setDiscount_price(array.optString("discount_price"));
            hunterProduct.setStock(array.optLong("stock"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hunterProduct;
    }

    public static UserInfoHunterProducts parseHunterProducts(JSONObject result) {
        // Reads result.products: total_count, each data item through parseHunterProduct, and more.
        // A missing products object gives an empty UserInfoHunterProducts; any exception,
        // including one from a null result, gives null.
        UserInfoHunterProducts hunterProducts = null;
        try {
            hunterProducts = new UserInfoHunterProducts();
            JSONObject jsonObject = result.optJSONObject("products");
            if (jsonObject != null) {
                hunterProducts.setTotalCount(jsonObject.optInt("total_count"));

                JSONArray array = jsonObject.optJSONArray("data");
                if (array != null && array.length() > 0) {
                    ArrayList<UserInfoHunterProduct> list = new ArrayList<UserInfoHunterProduct>();
                    for (int i = 0; i < array.length(); i ++) {
                        UserInfoHunterProduct item = parseHunterProduct(array.getJSONObject(i));
                        if (item != null) {
                            list.add(item);
                        }
                    }
                    hunterProducts.setProductList(list);
                }
                hunterProducts.setHasMore(jsonObject.optBoolean("more"));

            }
        } catch (Exception e) {
            e.printStackTrace();
            hunterProducts = null;
        }
        return hunterProducts;
    }

    public static UserInfoComments parseUserInfoComments(JSONObject result, String tag) {
        // Reads the comment block under tag with total_count, data and more; a missing block gives
        // an empty UserInfoComments and any exception gives null.
        UserInfoComments comments = null;
        try {
            comments = new UserInfoComments();
            JSONObject jsonObject = result.optJSONObject(tag);
            if (jsonObject != null) {
                comments.setTotalCount(jsonObject.optInt("total_count"));

                JSONArray array = jsonObject.optJSONArray("data");
                if (array != null && array.length() > 0) {
                    ArrayList<UserInfoComment> list = new ArrayList<UserInfoComment>();
                    for (int i = 0; i < array.length(); i ++) {
                        // The id and avatar keys come from the tag's prefix before the first
                        // underscore: "hunter_comments" gives hunter_id and hunter_avatar, and
                        // "client_comments" gives client_id and client_avatar.
                        String type = tag.split("_")[0];
                        UserInfoComment item = parseUserInfoComment(array.getJSONObject(i), type + "_id", type + "_avatar");

                        if (item != null) {
                            list.add(item);
                        }
                    }
                    comments.setCommentList(list);
                }
                comments.setHasMore(jsonObject.optBoolean("more"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            comments = null;
        }
        return comments;
    }

    public static UserInfoComment parseUserInfoComment(JSONObject jsonObject, String userId, String userImage) {
        // Reads one comment; star, comment_public, datetime_formatted and the named id and avatar
        // keys are required, and the product and order fields and comment_private are read only
        // when present. A failure is caught, so a partly filled comment is returned, never null.
        UserInfoComment comment = new UserInfoComment();
        try {
            comment.setStar((float) jsonObject.getDouble("star"));
            comment.setComment(jsonObject.getString("comment_public"));
            comment.setFormatedTime(jsonObject.getString("datetime_formatted"));
            comment.setUserId(jsonObject.getLong(userId));
            comment.setUserImage(jsonObject.getString(userImage));
            if (jsonObject.has("product_title")) {
                comment.setProductTitle(jsonObject.getString("product_title"));
            }
            if (jsonObject.has("product_id")) {
                comment.setProductId(jsonObject.getLong("product_id"));
            }
            if (jsonObject.has("order_id")) {
                comment.setOrderId(jsonObject.getLong("order_id"));
            }
            if (jsonObject.has("comment_private")) {
                comment.setPrivateComment(jsonObject.getString("comment_private"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return comment;
    }

    /**
     * Parses a comment page where the caller names the id and avatar keys. Returns null when there
     * is no data object; otherwise a pair of the comments and the next start, which is also
     * returned after a failure, holding the comments read before it.
     */
    public static final Pair<List<UserInfoComment>, Integer> parseCommentPage(String respStr, String id, String userImg) {
        List<UserInfoComment> comments = new ArrayList<UserInfoComment>();
        JSONObject jsonObject;
        int nextStart = 0;
        try {
            jsonObject = new JSONObject(respStr);
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null) {
                return null;
            }

            // next_start wins when present; otherwise start plus count is used, so start 20 and
            // count 10 give 30; with neither, 0 is returned.
            if (data.has("next_start")) {
                nextStart = data.optInt("next_start");
            } else if (data.has("start") && data.has("count")) {
                nextStart = data.optInt("start") + data.optInt("count");
            }

            JSONArray itemsArray = data.optJSONArray("items");
            if (itemsArray != null) {
                int length = itemsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = itemsArray.optJSONObject(i);
                    // Non-object entries are skipped; a missing required key below throws and ends
                    // the page early.
                    if (item == null) {
                        continue;
                    }

                    UserInfoComment comment = new UserInfoComment();
                    comment.setStar((float) item.getDouble("star"));
                    comment.setComment(item.getString("comment_public"));
                    // comment_private is first read leniently, giving "" when absent, and replaced
                    // by the strict read below when the key exists.
                    comment.setPrivateComment(item.optString("comment_private"));
                    comment.setFormatedTime(item.getString("datetime_formatted"));
                    comment.setUserId(item.getLong(id));
                    comment.setUserImage(item.getString(userImg));
                    if (item.has("product_title")) {
                        comment.setProductTitle(item.getString("product_title"));
                    }
                    if (item.has("product_id")) {
                        comment.setProductId(item.getLong("product_id"));
                    }
                    if (item.has("order_id")) {
                        comment.setOrderId(item.getLong("order_id"));
                    }
                    if (item.has("comment_private")) {
                        comment.setPrivateComment(item.getString("comment_private"));
                    }
                    comments.add(comment);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Pair<List<UserInfoComment>, Integer>(comments, nextStart);
    }

    /**
     * Parses a hunter comment page. The next start is start plus count, or 0 without both, and the
     * hunter, product, poi and order come as nested objects, each skipped when absent or JSON
     * null. Returns null when there is no data object.
     */
    public static final Pair<List<UserInfoComment>, Integer> parseHunterCommentPage(String respStr){
        List<UserInfoComment> comments = new ArrayList<UserInfoComment>();
        JSONObject jsonObject;
        int nextStart = 0;
        try {
            jsonObject = new JSONObject(respStr);
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null) {
                return null;
            }

            if (data.has("start") && data.has("count")) {
                nextStart = data.optInt("start") + data.optInt("count");
            }

            JSONArray itemsArray = data.optJSONArray("items");
            if (itemsArray != null) {
                int length = itemsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = itemsArray.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }

                    UserInfoComment comment = new UserInfoComment();
                    comment.setStar((float) item.getDouble("star"));
                    comment.setComment(item.getString("comment_public"));
                    // The formatted time here comes from datetime_comment rather than
                    // datetime_formatted.
                    comment.setFormatedTime(item.getString("datetime_comment"));
                    // 设置心得用户人信息
                    if (item.has("hunter") && item.get("hunter") != null
                            && !"null".equals(item.getString("hunter"))) {
                        JSONObject hunter = item.getJSONObject("hunter");
                        comment.setUserImage(hunter.getString("avatar"));
                        comment.setUserId(hunter.getLong("id"));
                    }
                    // 设置商品信息
                    if (item.has("product") && item.get("product") != null &&
                            !"null".equals(item.getString("product"))) {
                        JSONObject product = item.getJSONObject("product");
                        comment.setProductTitle(product.getString("title"));
                        comment.setProductId(product.getLong("id"));
                    }
                    // 设置点信息
                    if (item.has("poi") && item.get("poi") != null && !"null".equals(item.getString("poi"))) {
                        JSONObject poi = item.getJSONObject("poi");
                        // Read after product, so a comment with both a product and a poi ends with
                        // the poi name as its product title.
                        comment.setProductTitle(poi.getString("name"));
                        comment.setCategoryId(poi.getInt("category_id"));
                        comment.setPoiId(poi.getLong("id"));
                    }
                    // 设置订单Id
                    if (item.has("order") && item.get("order") != null && !"null".equals(item.getString("order"))) {
                        JSONObject order = item.getJSONObject("order");
                        comment.setOrderId(order.getLong("id"));
                    }
                    if (item.has("comment_private")) {
                        comment.setPrivateComment(item.getString("comment_private"));
                    }
                    // The comment's own id is set only when present and not JSON null.
                    if (item.has("id") && item.get("id") != null && !"null".equals(item.getString("id"))) {
                        comment.setId(item.getLong("id"));
                    }
                    comments.add(comment);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Pair<List<UserInfoComment>, Integer>(comments, nextStart);
    }

    /**
     * Parses a trip page. Returns null when there is no data object; otherwise a pair of trips and
     * next_start, which is 0 when absent and -1 only when the text does not parse. Trips are read
     * with the keys of parseTripList except last_modified_format and last_modified_text, and
     * non-object entries are skipped.
     */
    public static final Pair<List<NetTrip>, Integer> parseTripPage(String respStr) {
        List<NetTrip> trips = new ArrayList<NetTrip>();
        JSONObject jsonObject;
        int nextStart = -1;
        try {
            jsonObject = new JSONObject(respStr);
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null) {
                return null;
            }
            nextStart = data.optInt("next_start");
            JSONArray tripsArray = data.optJSONArray("trips");
            if (tripsArray != null) {
                int length = tripsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = tripsArray.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }

                    NetTrip netTrip = new NetTrip();
                    netTrip.id = json.optLong("id");
                    netTrip.name = json.optString("name");
                    netTrip.coverImage = json.optString("cover_image_default");
                    netTrip.coverImage640 = json.optString("cover_image_w640");
                    netTrip.recommendCover = json.optString("cover_image");
                    netTrip.description = json.optString("description");
                    netTrip.dateAdded = Utility
                            .secondsToMs(json.optDouble("date_added"));
                    netTrip.dayCount = json.optInt("day_count");
                    netTrip.viewCount = json.optString("view_count");
                    double dateComplete = json.optDouble("date_complete", -1);
                    netTrip.dateComplete = dateComplete == -1 ? -1
                            : Utility.secondsToMs(dateComplete);
                    double lastModified = json.optDouble("last_modified", -1);
                    netTrip.lastModified = lastModified == -1 ? -1
                            : Utility.secondsToMs(lastModified);
                    netTrip.recommendations = json.optInt("recommendations");
                    netTrip.comments = json.optInt("comments");
                    netTrip.mileage = json.optDouble("mileage");
                    netTrip.device = json.optInt("device");
                    netTrip.country = json.optString("country");
                    netTrip.province = json.optString("province");
                    netTrip.privacySettings = json.optInt("privacy");
                    netTrip.city = json.optString("city");
                    netTrip.wifiSync = json.optBoolean("wifi_sync");
                    netTrip.popularPlaceStr = json
                            .optString("popular_place_str");
                    netTrip.isFeaturedTrip = json
                            .optBoolean("is_featured_trip");
                    netTrip.version = json.optInt("version");
                    netTrip.isDefault = json.optBoolean("default");

                    // get start point
                    JSONObject startPointJson = json.optJSONObject("start_point");
                    if (startPointJson != null) {
                        netTrip.startLatitude = startPointJson.optDouble("latitude",
                                2000);
                        netTrip.startLongitude = startPointJson.optDouble(
                                "longitude", 2000);
                    }

                    // get user info
                    NetUser netUser = new NetUser();
                    JSONObject userJson = json.optJSONObject("user");
                    if (userJson != null) {
                        netUser.id = userJson.optLong("id");
                        netUser.name = userJson.optString("name");
                        netUser.avatarSmall = userJson.optString("avatar_s");
                        netUser.avatarNorm = userJson.optString("avatar_m");
                        netTrip.netUser = netUser;
                    }
                    netTrip.isHotTrip = json.optBoolean("is_hot_trip");

                    netTrip.likeCount = json.optString("liked_count");

                    netTrip.commentCount = json.optString("total_comments_count");

                    netTrip.collection = json.optString("recommendations");

                    netTrip.viewCount = json.optString("view_count");

                    netTrip.wayPoint = json.optInt("waypoints");

                    netTrip.spot_count = json.optString("spot_count");
                    trips.add(netTrip);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Pair<List<NetTrip>, Integer>(trips, nextStart);
    }
}
