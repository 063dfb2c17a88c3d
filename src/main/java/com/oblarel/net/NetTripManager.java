/*
 * Turns trip, spot, comment, recommendation and payment actions into HTTP requests and never
 * parses a response itself. Each public method either builds a list of name/value pairs and hands
 * it to addTask, or builds a query (as pairs for addGetTaskWithParams, or formatted straight into
 * the URL for addUrlTask). The caller's requestId and EventListener are always passed through
 * unchanged, so the caller can match the reply to the request. The only shared state is one
 * HttpCommCenter made in the constructor, so the methods can be called in any order and keep
 * nothing between calls. Older "trips/" endpoints and newer "v2/new_trip/" endpoints are served
 * side by side.
 */
package com.oblarel.net;

import android.content.Context;
import android.text.TextUtils;

import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.bean.Trip;
import com.oblarel.bean.TripParams;
import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class NetTripManager {
    private Context context;
    /**
     * Every method sends its request through this one instance, which is assigned only in the
     * constructor.
     */
    private HttpCommCenter httpCommCenter;

    public NetTripManager(Context context) {
        this.context = context;
        // Built here from the same Context, so the manager can send requests as soon as it is
        // constructed, with no separate setup call.
        httpCommCenter = new HttpCommCenter(context);
    }


    /**
     * 创建行程
     */
    public void createTrip(Trip trip, int requestId, HttpTask.EventListener eventListener) {
        // Pairs are added in a fixed order, and the location block is added only when both
        // coordinates differ from the sentinel.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("name", trip.name));

        // Milliseconds become whole seconds by integer division, which truncates: a startTime of
        // 1234567 gives "1234".
        long startSecond = trip.startTime / 1000;
        String startSecondStr = String.valueOf(startSecond);
        nameValuePairs.add(new BasicNameValuePair("time", startSecondStr));

        // 2000.0 表示没有位置
        if (trip.longitude != 2000.0 && trip.latitude != 2000.0) {

            // Reached only when neither coordinate is 2000.0. If either one is, lon, lat, country,
            // province and city are all left out together rather than sent empty.
            String lonStr = String.valueOf(trip.longitude);
            nameValuePairs.add(new BasicNameValuePair("lon", lonStr));

            String latStr = String.valueOf(trip.latitude);
            nameValuePairs.add(new BasicNameValuePair("lat", latStr));

            nameValuePairs.add(new BasicNameValuePair("country", trip.country));
            nameValuePairs.add(new BasicNameValuePair("province", trip.province));
            nameValuePairs.add(new BasicNameValuePair("city", trip.city));
        }

        // The boolean is sent as the text 1 or 0.
        String wifiSync = (trip.wifiSync ? "1" : "0");
        nameValuePairs.add(new BasicNameValuePair("wifi_sync", wifiSync));

        // Privacy is sent as the decimal text of its numeric value.
        String privacy = String.valueOf(trip.privacy);
        nameValuePairs.add(new BasicNameValuePair("privacy", privacy));

        // Posted to the older trips endpoint using the six-argument addTask overload.
        httpCommCenter.addTask("http://api.travel.example/trips/create/", nameValuePairs, null,
                eventListener, requestId, true);
    }


    /**
     * @param coverPhotoKey 封面照片key
     */
    public void saveTripParams(TripParams tripParams,
                               int requestId, HttpTask.EventListener eventListener, String coverPhotoKey) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // An id of 0 is sent as an empty trip_id rather than "0", and any other id as its decimal
        // text. getNetTrip() is called repeatedly, so it must not return null.
        nameValuePairs.add(new BasicNameValuePair("trip_id",  tripParams.getNetTrip().id == 0 ? "" : String.valueOf(tripParams.getNetTrip().id)));

        // A null or empty name is normalised to "" so the pair value is never null.
        nameValuePairs.add(new BasicNameValuePair("name", TextUtils.isEmpty(tripParams.getNetTrip().getName()) ? "" : tripParams.getNetTrip().getName()));
        // For a default trip the photo_key is always empty and coverPhotoKey is ignored. Otherwise
        // coverPhotoKey is sent as given, even if it is null.
        if (tripParams.getNetTrip().isDefault) {
            nameValuePairs.add(new BasicNameValuePair("photo_key", ""));
        } else {
            nameValuePairs.add(new BasicNameValuePair("photo_key", coverPhotoKey));
        }
        // start_point, timezone and description are always sent as empty strings from this method.
        nameValuePairs.add(new BasicNameValuePair("start_point", ""));
        String wifiSync = (!tripParams.getNetTrip().isWifiSync() ? "1" : "0");
        nameValuePairs.add(new BasicNameValuePair("wifi_sync", wifiSync));
        nameValuePairs.add(new BasicNameValuePair("privacy", String.valueOf(tripParams.getNetTrip().getPrivacySettings())));
        nameValuePairs.add(new BasicNameValuePair("timezone", ""));
        nameValuePairs.add(new BasicNameValuePair("description", ""));
        // spot_list is taken as the ready-made string from TripParams and is not built here.
        nameValuePairs.add(new BasicNameValuePair("spot_list", tripParams.getSpotList()));
        nameValuePairs.add(new BasicNameValuePair("default", tripParams.getNetTrip().isDefault ? "1" : "0"));
        // Same endpoint as saveNetTrip, so both save paths post to v2/new_trip with the trip_id
        // rule described above.
        httpCommCenter.addTask("http://api.travel.example/v2/new_trip/", nameValuePairs, null, eventListener, requestId, true);
    }

    /**
     * 获取行程列表
     */
    public void getTripList(int requestId, HttpTask.EventListener eventListener) {
        // Plain GET with no parameters; the list arrives through the listener under requestId.
        httpCommCenter.addUrlTask("http://api.travel.example/v2/new_trip/list/", eventListener, requestId);
    }

    /**
     * 保存行程
     * @param netTrip         行程基础参数
     * @param coverPhoto      封面照片
     */
    public void saveNetTrip(NetTrip netTrip, SpotPreviewImage coverPhoto, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // As in saveTripParams, an id of 0 becomes an empty trip_id.
        nameValuePairs.add(new BasicNameValuePair("trip_id",  netTrip.id == 0 ? "" : String.valueOf(netTrip.id)));
        nameValuePairs.add(new BasicNameValuePair("privacy", String.valueOf(netTrip.privacySettings)));
        // A null coverPhoto sends an empty photo_key, and the detail-id pair below is skipped as
        // well.
        nameValuePairs.add(new BasicNameValuePair("photo_key", coverPhoto == null ? "" : coverPhoto.getQiNiuKey()));
        nameValuePairs.add(new BasicNameValuePair("start_point", ""));
        nameValuePairs.add(new BasicNameValuePair("description", ""));
        nameValuePairs.add(new BasicNameValuePair("name", netTrip.name));
        nameValuePairs.add(new BasicNameValuePair("wifi_sync", netTrip.isWifiSync() ? "0" : "1"));
        // cover_spot_detail_id is added only when a cover exists and its detail id is non-null and
        // non-empty. A cover without a detail id therefore sends only photo_key.
        if (coverPhoto != null && !TextUtils.isEmpty(coverPhoto.getDetailId())) {
            nameValuePairs.add(new BasicNameValuePair("cover_spot_detail_id", coverPhoto.getDetailId()));
        }
        // The default flag is sent as 1 or 0, last in the list.
        nameValuePairs.add(new BasicNameValuePair("default", netTrip.isDefault ? "1" : "0"));

        httpCommCenter.addTask("http://api.travel.example/v2/new_trip/", nameValuePairs, null, eventListener, requestId, true);
    }

    public void getQiniuUploadToken(HttpTask.EventListener eventListener, int requestId) {
        // Bare GET with no parameters; the response goes to the listener under requestId.
        String url = "http://api.travel.example/misc/qiniu_upload_token/";
        httpCommCenter.addUrlTask(url, eventListener, requestId);
    }


    public void getTrip(String tripId, HttpTask.EventListener eventListener, int requestId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The trip id goes in as a query parameter through addGetTaskWithParams. getTripDetail
        // reaches the same v2/new_trip/ path by formatting trip_id into the URL instead.
        nameValuePairs.add(new BasicNameValuePair("trip_id", tripId));
        httpCommCenter.addGetTaskWithParams("http://api.travel.example/v2/new_trip/", nameValuePairs, eventListener, requestId);
    }

    public void getSpot(String spotId, HttpTask.EventListener eventListener, int requestId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("spot_id", spotId));
        // Same pattern as getTrip, keyed by spot_id on the spot path.
        httpCommCenter.addGetTaskWithParams("http://api.travel.example/v2/new_trip/spot/", nameValuePairs, eventListener, requestId);
    }



    /**
     * The spot being edited is chosen by poi.getSpotId() in the URL path, while the id argument is
     * sent as detail_list. The trip supplies name, trip_id and the default flag, and poi supplies
     * the rest, so neither may be null.
     */
    public void editSpot(NetTrip trip, String text, String id, SpotPreviewPoi poi, HttpTask.EventListener eventListener, int requestId) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("name", trip.name));
        nameValuePairs.add(new BasicNameValuePair("date_tour", String.valueOf(ISODateUtils.format(poi.getSpotTime()))));
        nameValuePairs.add(new BasicNameValuePair("text", text));

        nameValuePairs.add(new BasicNameValuePair("detail_list", id));
        nameValuePairs.add(new BasicNameValuePair("trip_id", String.valueOf(trip.id)));
        nameValuePairs.add(new BasicNameValuePair("is_hiding_location", poi.isHidingLocation() ? "1" : "0"));
        nameValuePairs.add(new BasicNameValuePair("location_alias", poi.getLocationAlias() ));
        // A poi id of 0 is sent as an empty poi_id, and any other id as its decimal text.
        nameValuePairs.add(new BasicNameValuePair("poi_id", poi.getPoiId() == 0 ? "" : String.valueOf(poi.getPoiId())));
        nameValuePairs.add(new BasicNameValuePair("poi_verified", poi.isVerified() ? String.valueOf(1) : String.valueOf(0)));
        // Coordinates are sent only when both are non-zero. A point at latitude 0 with longitude
        // 30 sends neither lat nor lng.
        if (poi.getLat() != 0 && poi.getLng() != 0) {
            nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(poi.getLat())));
            nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(poi.getLng())));
        }
        nameValuePairs.add(new BasicNameValuePair("default", trip.isDefault ? "1" : "0"));
        // The spot id is formatted into the path with %s, so the edit URL differs for each spot.
        httpCommCenter.addTask(String.format("http://api.travel.example/v2/new_trip/spot/%s/edit/", poi.getSpotId()), nameValuePairs, null, eventListener, requestId, true);
    }

    /**
     * 添加“值得去”
     */
    public void addRecommendation(long id, int type, int requestId, HttpTask.EventListener eventListener) {

        // type and id are sent as decimal text. removeRecommendation builds the same two pairs and
        // differs only in the endpoint.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("type", "" + type));
        nameValuePairs.add(new BasicNameValuePair("id", "" + id));
        httpCommCenter.addTask("http://api.travel.example/v2/new_trip/recommendation/", nameValuePairs, null, eventListener, requestId, true);
    }

    /**
     * 删除“值得去”
     */
    public void removeRecommendation(long id, int type, int requestId, HttpTask.EventListener eventListener) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("type", "" + type));
        nameValuePairs.add(new BasicNameValuePair("id", "" + id));
        httpCommCenter.addTask("http://api.travel.example/v2/new_trip/recommendation/delete/", nameValuePairs, null, eventListener, requestId, true);
    }

    /**
     * 返回“值得去”和评论
     * @param id 行程／景点 id
     * @param type 对象类型
     */
    public void getRecommendationAndComment(String id, int type, HttpTask.EventListener eventListener, int requestId) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // Sent as a GET with the pairs as query parameters. The id here is a String, unlike the
        // long ids of the add and remove methods.
        nameValuePairs.add(new BasicNameValuePair("type", "" + type));
        nameValuePairs.add(new BasicNameValuePair("id", id));
        httpCommCenter.addGetTaskWithParams("http://api.travel.example/v2/new_trip/recommendation_and_comment/", nameValuePairs, eventListener, requestId);
    }

    /**
     * 添加评论
     * @param id       要评论的对象 id
     * @param type     评论对象类型
     * @param content  评论内容
     * @param toId     要回复的 user id
     */
    public void addTripComment(String id, int type, String content, String toId, HttpTask.EventListener eventListener, int requestId) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("type", "" + type));
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("comment", content));
        // "to" is added only when toId is non-null and non-empty; otherwise the request is a plain
        // comment with no reply target.
        if (!TextUtils.isEmpty(toId))
            nameValuePairs.add(new BasicNameValuePair("to", toId));
        httpCommCenter.addTask("http://api.travel.example/v2/new_trip/comment/", nameValuePairs, null, eventListener, requestId, true);
    }

    /**
     * 删除评论
     */
    public void deleteTripComment(String id, HttpTask.EventListener eventListener, int requestId) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        httpCommCenter.addTask("http://api.travel.example/v2/new_trip/comment/delete/", nameValuePairs, null, eventListener, requestId, true);
    }

    /**
     * 更新行程信息
     */
    public void updateTrip(Trip trip, int requestId, HttpTask.EventListener eventListener) {
        // The id sent is the trip's netId, not any local id.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(trip.netId)));
        nameValuePairs.add(new BasicNameValuePair("name", trip.name));

        // Same truncating millisecond-to-second division as createTrip.
        long startSecond = trip.startTime / 1000;
        String startSecondStr = String.valueOf(startSecond);
        nameValuePairs.add(new BasicNameValuePair("data_added", startSecondStr));

        // Same 2000.0 no-location sentinel as createTrip. Both coordinates must differ from it, or
        // the five location pairs are skipped.
        if (trip.longitude != 2000.0 && trip.latitude != 2000.0) {
            String lonStr = String.valueOf(trip.longitude);
            nameValuePairs.add(new BasicNameValuePair("lon", lonStr));

            String latStr = String.valueOf(trip.latitude);
            nameValuePairs.add(new BasicNameValuePair("lat", latStr));

            nameValuePairs.add(new BasicNameValuePair("country", trip.country));
            nameValuePairs.add(new BasicNameValuePair("province", trip.province));
            nameValuePairs.add(new BasicNameValuePair("city", trip.city));
        }

        String wifiSync = (trip.wifiSync ? "1" : "0");
        nameValuePairs.add(new BasicNameValuePair("wifi_sync", wifiSync));

        String privacy = String.valueOf(trip.privacy);
        nameValuePairs.add(new BasicNameValuePair("privacy", privacy));

        // Uses the five-argument addTask overload, like the other older trips endpoints.
        httpCommCenter.addTask("http://api.travel.example/trips/update/", nameValuePairs, null, eventListener, requestId);
    }

    public void updateTripPrivacy(String tripId, String privacy, int requestId,
                                  HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Sends only id and privacy to the same update endpoint as updateTrip, and privacy is
        // passed through as the caller formatted it.
        nameValuePairs.add(new BasicNameValuePair("id", tripId));
        nameValuePairs.add(new BasicNameValuePair("privacy", privacy));
        httpCommCenter.addTask("http://api.travel.example/trips/update/", nameValuePairs, null, eventListener,
                requestId);
    }

    /**
     * 更改封面
     */
    public void changeTripCover(long tripId, long waypointId, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The trip id appears both in the body and in the URL path formatted below.
        nameValuePairs.add(new BasicNameValuePair("trip_id", "" + tripId));
        nameValuePairs.add(new BasicNameValuePair("waypoint_id", "" + waypointId));
        httpCommCenter.addTask(String.format("http://api.travel.example/trips/%s/change_cover/", tripId), nameValuePairs, null, eventListener, requestId);
    }

    public void deleteTrip(long tripId, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(tripId)));

        httpCommCenter.addTask("http://api.travel.example/trips/delete/", nameValuePairs, null, eventListener, requestId);
    }

    /**
     * 结束行程，保存结束时间
     */
    public void endTrip(Trip trip, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The end time is converted by Utility.msToSeconds before sending, keyed by the trip's
        // netId.
        nameValuePairs.add(new BasicNameValuePair("id", "" + trip.netId));
        nameValuePairs.add(new BasicNameValuePair("time", String.valueOf(Utility
                .msToSeconds(trip.endTime))));
        httpCommCenter.addTask("http://api.travel.example/trips/end/", nameValuePairs, null, eventListener, requestId);
    }

    /**
     * 返回最新的首页汇总信息
     * @param lat 纬度
     * @param lng 经度
     * @param nextStart 分页接口必须的数据
     */
    public void getHomeIndex(double lat, double lng, long nextStart, int requestId, HttpTask.EventListener eventListener) {
        // String.format with no arguments returns the pattern unchanged, so this is simply the
        // base URL.
        String url = String.format("http://api.travel.example/v2/index/");
        // Location is added only when both values are non-zero. A lat of 0 with a lng of 121.5
        // sends no location at all.
        if (lat != 0 && lng != 0) {
            url += "?lat=" + lat + "&lng=" + lng;
        }

        // A nextStart of 0 is left out. The separator depends on whether a query already exists:
        // lat 31.2, lng 121.5 and nextStart 42 give "?lat=31.2&lng=121.5&next_start=42", while lat
        // 0, lng 0 and nextStart 42 give "?next_start=42".
        if (nextStart != 0) {
            url += (url.contains("?") ? "&" : "?") + "next_start=" + nextStart;
        }
        httpCommCenter.addUrlTask(url, eventListener, requestId);
    }

    /**
     * 获取行程里的插段信息
     */
    public void getWaypoints(long tripId, int requestId, HttpTask.EventListener eventListener) {
        // The trip id is formatted into the path, and no query parameters are sent.
        httpCommCenter.addUrlTask(String.format("http://api.travel.example/trips/%s/waypoints/", tripId), eventListener, requestId);
    }

    /**
     * 添加值得推荐
     */
    public void addRecommendationRecord(long tripId, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The type is fixed to 0 and only the trip id varies. This targets the older
        // recommendations endpoint, not the v2 recommendation one.
        nameValuePairs.add(new BasicNameValuePair("type", "" + 0));
        nameValuePairs.add(new BasicNameValuePair("id", "" + tripId));
        httpCommCenter.addTask("http://api.travel.example/recommendations/add/", nameValuePairs, null, eventListener, requestId);
    }

    public void removeRecommendationRecord(long tripId, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("type", "" + 0));
        nameValuePairs.add(new BasicNameValuePair("id", "" + tripId));
        httpCommCenter.addTask("http://api.travel.example/recommendations/delete/", nameValuePairs, null, eventListener, requestId);
    }

    /**
     * 获取某行程中某一天的评论
     */
    public void getWaypointReplies(long tripId, long waypointId, int requestId, HttpTask.EventListener eventListener) {
        // Fixed count and recommenders_count values are appended after formatting, and no paging
        // arguments are accepted.
        String getUrl = String.format("http://api.travel.example/trips/%s/waypoints/%s/replies/", tripId, waypointId) + "?count=32767&recommenders_count=29";
        httpCommCenter.addUrlTask(getUrl, eventListener, requestId);
    }

    /**
     * 获取日程当天的推荐信息
     */
    public void getWaypointRecommendations(long tripId, long waypointId, int start, int count, int requestId, HttpTask.EventListener eventListener) {
        // start and count are formatted into the query as decimal text alongside the two path ids.
        String realUrl = String.format("http://api.travel.example/trips/%s/waypoints/%s/recommendations/?start=%s&count=%s", tripId, waypointId, start, count);
        httpCommCenter.addUrlTask(realUrl, eventListener, requestId);
    }

    /**
     * 获取用户行程列表
     */
    public void getUserTrips(long userId, int start, int count, int requestId, HttpTask.EventListener eventListener) {
        // Same start/count paging shape as getWaypointRecommendations, keyed by user id in the
        // path.
        String realUrl = String.format("http://api.travel.example/users/%s/trips/?start=%s&count=%s", userId, start, count);
        httpCommCenter.addUrlTask(realUrl, eventListener, requestId);
    }

    /**
     * 获取用户游记列表
     */
    public void getUserRecommendations(long userId, int start, int count, int requestId, HttpTask.EventListener eventListener) {
        String realUrl = String.format("http://api.travel.example/users/%s/recommendations/?start=%s&count=%s", userId, start, count);
        httpCommCenter.addUrlTask(realUrl, eventListener, requestId);
    }

    public void getTripComments(long tripId, int start, int count, int requestId, HttpTask.EventListener eventListener) {
        String realUrl = String.format("http://api.travel.example/trips/%s/comments/?start=%s&count=%s", tripId, start, count);
        httpCommCenter.addUrlTask(realUrl, eventListener, requestId);
    }

    /**
     * 添加评论
     */
    public void addComment(int commentType, long pid, String comment, long to, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("type", "" + commentType));
        nameValuePairs.add(new BasicNameValuePair("id", "" + pid));
        // time is the device's wall-clock milliseconds at the moment of the call.
        nameValuePairs.add(new BasicNameValuePair("time", "" + System.currentTimeMillis()));
        // Only -1 suppresses the reply target; any other value, including 0, is sent as "to".
        if (to != -1) {
            nameValuePairs.add(new BasicNameValuePair("to", "" + to));
        }
        nameValuePairs.add(new BasicNameValuePair("comment", comment));
        httpCommCenter.addTask("http://api.travel.example/comments/add/", nameValuePairs, null, eventListener, requestId, true);
    }

    public void deleteComment(long id, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", "" + id));
        // The comment id is sent as decimal text in the body.
        httpCommCenter.addTask("http://api.travel.example/comments/delete/", nameValuePairs, null, eventListener, requestId);
    }

    /**
     * 获取行程日程
     */
    public void getTripSchedule(long tripId, boolean offlineSchedule, int requestId, HttpTask.EventListener eventListener) {
        // %s formats the boolean as the text true or false, giving for example "?offline=true".
        httpCommCenter.addUrlTask(String.format("http://api.travel.example/trips/%s/schedule/?offline=%s", tripId, offlineSchedule), eventListener, requestId);
    }

    /**
     * 获取行程最后更新时间
     */
    public void getTripLastModified(long tripId, int requestId, HttpTask.EventListener eventListener) {
        // GET keyed only by the trip id in the path.
        httpCommCenter.addUrlTask(String.format("http://api.travel.example/trips/%s/last_modified/", tripId), eventListener, requestId);
    }

    /**
     * 获取行程覆盖的地区
     */
    public void getTripCoveredPlaces(long tripId, int requestId, HttpTask.EventListener eventListener) {
        httpCommCenter.addUrlTask(String.format("http://api.travel.example/trips/%s/covered_places/", tripId), eventListener, requestId);
    }

    /**
     * 周边POIS匹配api，按地名查询
     */
    public void getNearbyPois(String locations, int requestId, HttpTask.EventListener eventListener) {
        // The locations text is placed in the query unchanged by this method.
        String url = String.format("http://api.travel.example/trips/pois/nearby/?locations=%s", locations);
        httpCommCenter.addUrlTask(url, eventListener, requestId);
    }

    /**
     * 返回指定行程的行程信息
     */
    public void getTripDetail(String tripId, int  requestId, HttpTask.EventListener eventListener) {
        // The string trip id is formatted straight into the query, so the request carries only
        // trip_id.
        httpCommCenter.addUrlTask(String.format("http://api.travel.example/v2/new_trip/?trip_id=%s", tripId), eventListener, requestId);
    }

    /**
     * 删除行程
     */
    public void deleteNewTrip(String tripId, int  requestId, HttpTask.EventListener eventListener) {
        String url = String.format("http://api.travel.example/v2/new_trip/%s/delete/", tripId);
        // The path alone identifies the trip, so no pairs are sent (null) and the final flag is
        // false.
        httpCommCenter.addTask(url, null, null, eventListener, requestId, false);
    }

    /**
     * 删除某个位置点
     *
     * @param backTripDetail true 返回行程， false 默认返回景点
     */
    public void deleteSpot(String spotId, int  requestId, HttpTask.EventListener eventListener, boolean backTripDetail) {
        String url = String.format("http://api.travel.example/v2/new_trip/spot/%s/delete/", spotId);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // String.valueOf(boolean) sends the text true or false as return_trip.
        nameValuePairs.add(new BasicNameValuePair("return_trip",  String.valueOf(backTripDetail)));

        httpCommCenter.addTask(url, nameValuePairs, null, eventListener, requestId, false);
    }

    /**
     * 周边POIS匹配api。
     * 有 locations 时按地名查询，否则按经纬度查询
     */
    public void getNearbySpotPois(double lat, double lng, String locations, int requestId, HttpTask.EventListener eventListener) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Only null selects the coordinate branch. An empty string still takes this branch and
        // sends an empty locations value with no coordinates.
        if (locations != null) {
            nameValuePairs.add(new BasicNameValuePair("locations", locations));
        } else {
            nameValuePairs.add(new BasicNameValuePair("latitude",  String.valueOf(lat)));
            nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
        }


        httpCommCenter.addGetTaskWithParams("http://api.travel.example/v2/new_trip/spot/pois/nearby/", nameValuePairs, eventListener, requestId);
    }


    /**
     * 返回热门景点
     */
    public void getHotSpots(int start, int requestId, HttpTask.EventListener eventListener) {
        // start is turned into text first and then inserted with %s, which yields the same decimal
        // as formatting the int directly.
        String url = String.format("http://api.travel.example/v2/new_trip/spot/hot/list/?start=%s", "" + start);
        httpCommCenter.addUrlTask(url, eventListener, requestId);
    }

    /**
     * 分页返回用户的“值得推荐”的景点
     */
    public void getUserRecommendSpots(String userId, int start, int count, int requestId, HttpTask.EventListener eventListener) {
        // The user id is a String here, unlike the long user ids of getUserTrips and
        // getUserRecommendations.
        String realUrl = String.format("http://api.travel.example/v2/new_trip/user/%s/recommend_spots/?start=%s&count=%s", userId, start, count);
        httpCommCenter.addUrlTask(realUrl, eventListener, requestId);
    }



    /**
     * 请求打赏
     *
     * @param targetId   打赏对象id
     * @param price      打赏金额
     * @param payType    支付方式
     */
    public void rewardUser(long targetId, float price, int payType, HttpTask.EventListener eventListener, int requestId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // target_type is fixed to "0", so only targetId, price and payType vary.
        nameValuePairs.add(new BasicNameValuePair("target_type", "0"));
        nameValuePairs.add(new BasicNameValuePair("target_id", String.valueOf(targetId)));
        // The float is sent through String.valueOf, so 5f becomes "5.0" and 0.5f becomes "0.5".
        nameValuePairs.add(new BasicNameValuePair("price", String.valueOf(price)));
        nameValuePairs.add(new BasicNameValuePair("pay_type", String.valueOf(payType)));
        httpCommCenter.addTask("http://api.travel.example/user/reward/", nameValuePairs, null, eventListener, requestId);
    }

    /**
     * 获取订单详情
     * 
     * @param chargeId 订单id
     */
    public void getPaymentOrderDetail(String chargeId,  HttpTask.EventListener eventListener, int requestId) {
        // The charge id is formatted into the path, and the detail is fetched by a parameterless
        // GET.
        httpCommCenter.addUrlTask(String.format("http://api.travel.example/payment/order/%s/detail/", chargeId),
                eventListener, requestId);
    }
}
