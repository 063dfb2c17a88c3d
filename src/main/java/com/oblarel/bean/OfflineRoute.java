/*
 * Wraps one offline item's JSON description and keeps it in a preference store through
 * OfflineRoutePreference. The constructor pulls fields from raw JSON, and toString writes path,
 * status and userIds back over that JSON. updateRoutesVauelsSP stores that result under a key
 * derived from imgUrl, and loadRoute reads it back. userIds is a JSON list kept as text, which
 * hasUserId and addUserId parse on each call. Static helpers read and write the whole array of
 * routes as one string.
 */
package com.oblarel.bean;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.oblarel.sharepreferences.OfflineRoutePreference;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineRoute {

    private String type;
    private String imgUrl;
    private String title;
    private String description;
    private String path;
    private int status;
    private String userIds;
    private String rawJson;

    public OfflineRoute() {
    }

    /**
     * Empty or unparsable input leaves every field at null or 0, rawJson included. Missing keys
     * give optString's empty string and optInt's 0.
     */
    public OfflineRoute(String rawJson) {
        try {
            if (!TextUtils.isEmpty(rawJson)) {
                JSONObject json = new JSONObject(rawJson);
                type = json.optString("type");
                imgUrl = json.optString("imgurl");
                title = json.optString("title");
                description = json.optString("description");
                path = json.optString("abs_path");
                status = json.optInt("status");
                userIds = json.optString("userIds");
                // rawJson is kept only after parsing succeeds, so toString later overlays its
                // values onto valid JSON.
                this.rawJson = rawJson;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isRouteType() {
        // A null type gives false, because equals is called on the literal.
        return "route".equals(type) ? true : false;
    }

    /**
     * True only when this route's "userIds" value is a list containing userId. Nothing stored, a
     * value of another type, or any exception all give false.
     */
    @SuppressWarnings("unchecked")
    public boolean hasUserId(Context context, long userId) {
        Object userIdsObj = TextUtils.isEmpty(userIds) ? null : JSON.parse(userIds);
        if (userIdsObj != null) {
            try {
                List<Number> userIds = (List<Number>) userIdsObj;
                if (userIds != null) {
                    boolean exist = false;
                    for (int i = 0; i < userIds.size(); i++) {
                        // Each element is widened with longValue, so a list parsed as small
                        // Integers still matches; for example, userIds "[3,7]" with userId 7
                        // returns true.
                        if (userId == userIds.get(i).longValue()) {
                            exist = true;
                            break;
                        }
                    }

                    if (exist) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }

        return false;

    }

    public String getType() {
        return type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void saveUserIds(Object object, Context context) {
        // Writes the serialized list under the fixed key "userIds", then mirrors it into this
        // object so toString includes it.
        String saveUserIds = OfflineRoutePreference.getInstance().toJson(object);
        OfflineRoutePreference.getInstance().putValue("userIds", saveUserIds);
        userIds = saveUserIds;
    }

    public void updateRoutesVauelsSP(Context context) {
        // The record key is Utility.md5 of imgUrl, and loadRoute must be given that same key to
        // read this route back.
        OfflineRoutePreference.getInstance().putString(Utility.md5(imgUrl), toString());
    }

    public static void saveRouteArray(Context context, JSONArray offlineRoutes) {
        OfflineRoutePreference.getInstance().setOfflinesKeyData(offlineRoutes.toString());
    }

    public static OfflineRoute loadRoute(Context context, String key) {
        String rawJson = OfflineRoutePreference.getInstance().getString(key);
        return new OfflineRoute(rawJson);
    }

    public static JSONArray getOfflineRoutesArray(Context context) {
        // Stays null when the stored text does not parse as a JSON array, so callers must check
        // before use.
        JSONArray jsArray = null;
        String jsonStr = OfflineRoutePreference.getInstance().getOfflinesKeyData();
        try {
            jsArray = new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsArray;
    }

    public static void persistRouteArray(Context context, JSONArray jsArray) {
        // Does the same write as saveRouteArray: the whole array replaces the stored text.
        OfflineRoutePreference.getInstance().setOfflinesKeyData(jsArray.toString());
    }

    @SuppressWarnings("unchecked")
    public void addUserId(Context context, long userId) {
        Object userIdsObj = TextUtils.isEmpty(userIds) ? null : JSON.parse(userIds);
        if (userIdsObj == null) {
            // No stored list yet, so this starts a one-element list; for example, userId 7 gives
            // [7].
            List<Long> userIds = new ArrayList<Long>();
            userIds.add(userId);
            saveUserIds(userIds, context);
        } else {
            try {
                List<Long> userIds = (List<Long>) userIdsObj;
                if (userIds != null) {
                    // There is no duplicate check: adding 7 to [7] stores [7,7].
                    userIds.add(userId);
                    saveUserIds(userIds, context);
                    Logger.debug("test", "user ids = " + userIds.toString());
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public String toString() {
        // Falls back to rawJson, which may be null, if building the JSON fails.
        String str = rawJson;
        try {
            JSONObject json = rawJson == null ? new JSONObject() : new JSONObject(rawJson);
            json.put("abs_path", path);
            json.put("status", status);
            // userIds goes in as its JSON text, a string value rather than a nested array, and the
            // constructor reads it back with optString.
            json.put("userIds", userIds);
            str = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only type, imgUrl, title and description, so two equal routes may differ
        // in path, status and userIds.
        if (o instanceof OfflineRoute) {
            OfflineRoute route = (OfflineRoute) o;
            if (TextUtils.equals(route.getType(), type) && TextUtils.equals(route.getImgUrl(), imgUrl)
                    && TextUtils.equals(route.getTitle(), title) && TextUtils.equals(route.getDescription(), description)) {
                return true;
            }
        }
        return false;

    }
}
