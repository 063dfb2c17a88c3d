/*
 * Holds the data of one notification message and turns it into the Intent that opens the matching
 * screen. getIntent first maps the raw type code to a local category, logging a TCAgent analytics
 * event for many codes. It then fills the Intent from whichever payload fields that category
 * needs: trip, track, user, private message, story URL, spot, comment or spot list. Categories
 * with no target, or whose payload rules them out, return null so the caller can skip navigation.
 */
package com.oblarel.net.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oblarel.R;
import com.oblarel.bean.SpotList;
import com.oblarel.view.BrowseTripActivity;
import com.oblarel.view.CommentsActivity;
import com.oblarel.view.LifeStoriesCommentsActivity;
import com.oblarel.view.NotificationAndPrivateMessageActivity;
import com.oblarel.view.SpotCommentBean;
import com.oblarel.view.SpotDisplaysDetailsActivity;
import com.oblarel.view.SpotDisplaysFragmentActivity;
import com.oblarel.view.TripCommentsActivity;
import com.oblarel.view.UnreadMessageActivity;
import com.oblarel.view.UserInfoActivity;
import com.oblarel.view.WebViewActivity;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class NetMessage {
    /**
     * Category codes compared inside getIntent. Values 0 to 5 are redeclared as locals there, so
     * only TYPE_SPOT through TYPE_SPOTS are read from these fields, and changing 0 to 5 here has
     * no effect.
     */
    private static final int TYPE_TRIP = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_COMMENT = 2;
    private static final int TYPE_PRIVATE_MESSAGE = 3;
    private static final int TYPE_TRIP_COMMENT = 4;
    private static final int TYPE_COMMENT_BREAD_STORY = 5;
    private static final int TYPE_SPOT = 6;
    private static final int TYPE_SPOT_COMMENT = 7;
    private static final int TYPE_STORIES_COMMENT = 8;
    private static final int TYPE_ONE_SPOT = 9;
    private static final int TYPE_SPOTS = 10;

    public double dateAdded;
    public long id;
    public NetPassport netPassport;
    public String summary;
    public NetUser fromUser;
    public NetUser extUser;
    /**
     * Raw code that getIntent switches on, not one of the TYPE_ categories; for example, code 8
     * maps to category TYPE_TRIP, which is 0.
     */
    public int type;
    public NetTrack nettrack;
    public NetTrip netTrip;
    public String message;
    public NetPrivateMessage privateMessage;
    public String title;
    public String url;// 面包故事链接地址
    public boolean waypoint_is_added;
    public NetMsgWaypointsData netMsgWaypointsData;
    public NetSystemMessage netSystemMessage;
    public NetSpot spot;
    public SpotCommentBean comment;
    public NetComment netComment;
    /**
     * Reached only through its accessors; getIntent reads just its first element for the one-spot
     * category.
     */
    private List<SpotList> spotLists;

    /**
     * Returns the Intent for this message, or null when nothing should open. Any code not listed
     * in the switch keeps tempType at DEFAULT and so returns null, as do codes 6, 7, 12 and 17.
     */
    public Intent getIntent(Context context) {
        final int TYPE_TRIP = 0;
        final int TYPE_USER = 1;
        final int TYPE_TRIP_COMMENT = 4;
        final int TYPE_COMMENT = 2;
        final int TYPE_PRIVATE_MESSAGE = 3;
        final int TYPE_COMMENT_BREAD_STORY = 5;
        // DEFAULT (-1) means no screen; later branches can also reset tempType to it so that the
        // final check returns null.
        final int DEFAULT = -1;
        int tempType = DEFAULT;
        // Created up front so that each category branch sets its class and extras on the same
        // object; only the user branch replaces it.
        Intent intent = new Intent();
        switch (type) {
            case 12:
            case 17:
                tempType = DEFAULT;
                break;
            // trip
            case 8:
                // Every analytics call uses the same event id with a label naming the action;
                // codes with no call, such as 13 to 16 and 45 to 55, are not logged.
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_begin_new_trip));
                tempType = TYPE_TRIP;
                break;
            case 9:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_update_trip));
                tempType = TYPE_TRIP;
                break;
            case 10:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_end_trip));
                tempType = TYPE_TRIP;
                break;
            case 3:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_collent_trip));
                tempType = TYPE_TRIP;
                break;
            // trip_comment
            case 18:
                tempType = TYPE_TRIP_COMMENT;
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_comment_trip));
                break;
            // comment
            case 1:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_comment_photo));
                tempType = TYPE_COMMENT;
                break;
            case 2:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_comment_message));
                tempType = TYPE_COMMENT;
                break;
            case 4:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_like_photo));
                tempType = TYPE_COMMENT;
                break;
            case 5:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_like_message));
                tempType = TYPE_COMMENT;
                break;
            case 11:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_reply_comment));
                tempType = TYPE_COMMENT;
                break;
            // user
            case 13:
            case 14:
            case 15:
                tempType = TYPE_USER;
                break;
            case 22:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_followed));
                tempType = TYPE_USER;
                break;
            case 23:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_add_friend));
                tempType = TYPE_USER;
                break;
            case 24:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_sns_friend_add));
                tempType = TYPE_USER;
                break;
            // 面包故事
            case 25:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_bread_story));
                tempType = TYPE_COMMENT_BREAD_STORY;
                break;
            case 16:
                tempType = TYPE_PRIVATE_MESSAGE;
                break;
            // SPOT
            case 45:
            case 46:
                tempType = TYPE_SPOT;
                break;
            // SPOT评论
            case 47:
                tempType = TYPE_SPOT_COMMENT;
                break;
            // spot关联的UGC游记评论
            case 48:
                tempType = TYPE_STORIES_COMMENT;
                break;
            //ONE_SPOT
            case 54:
                tempType = TYPE_ONE_SPOT;
                break;
            case 55:
                tempType = TYPE_SPOTS;
                break;
            case 7:
                tempType = DEFAULT;
                break;
            // Code 6 logs a private-message event but maps to DEFAULT, so it returns null, while
            // code 16 opens the private-message screen.
            case 6:
                TCAgent.onEvent(context, context.getString(R.string.talking_data_push_message),
                        context.getString(R.string.talking_data_push_message_private_message));
                tempType = DEFAULT;
                break;
            default:
                break;
        }
        // With only a track, the track comment screen opens with track, note and photo extras;
        // with a trip it is the trip comment screen; with neither the method returns null at once.
        if (tempType == TYPE_COMMENT) {
            intent.setClass(context, CommentsActivity.class);
            if (netTrip == null) {
                 if (nettrack == null) {
                    return null;
                }
                intent.putExtra("tripId", nettrack.tripId);
                intent.putExtra("inrush", true);
                intent.putExtra("trackId", nettrack.id);
                intent.putExtra("tripName", nettrack.tripName);
                intent.putExtra("note", nettrack.text);
                intent.putExtra("photo", nettrack.photo);
            } else {
                // Overrides the class set above, so a trip payload takes precedence over a track
                // payload.
                intent.setClass(context, TripCommentsActivity.class);
                intent.putExtra("tripId", netTrip.id);
                intent.putExtra("inrush", true);
            }
        }
        // If both a trip and a track are present, the track's tripId overwrites the trip's id
        // because it is put second.
        if (tempType == TYPE_TRIP) {
            intent.setClass(context, BrowseTripActivity.class);
            if (netTrip != null)
                intent.putExtra("tripId", netTrip.id);
            if (nettrack != null) {
                intent.putExtra("tripId", nettrack.tripId);
                intent.putExtra("trackId", nettrack.id);
            }
        }
        if (tempType == TYPE_USER) {
            // Replaces the shared Intent with one built from the sender's id, dropping anything
            // set on the earlier object.
            intent = UserInfoActivity.createUserInfoIntent(context, fromUser.id);
        }

        // Reads netTrip.id directly, so code 18 requires a trip in the payload.
        if (tempType == TYPE_TRIP_COMMENT) {
            intent.setClass(context, TripCommentsActivity.class);
            intent.putExtra("tripId", netTrip.id);
            intent.putExtra("inrush", true);
        }
        if (tempType == TYPE_PRIVATE_MESSAGE) {       // 如果私信已经读了，则直接返回null
            // Reads privateMessage and fromUser directly, so code 16 requires both; an unread
            // message opens the private-message tab for that sender.
            if (!privateMessage.has_readed) {
                intent.setClass(context, NotificationAndPrivateMessageActivity.class);
                intent.putExtra("user_id", fromUser.id);
                intent.putExtra("user_name", fromUser.name);
                intent.putExtra("currentTab", "private_message");
            } else {
                tempType = DEFAULT;
            }
        }
        if (tempType == TYPE_COMMENT_BREAD_STORY) {
            // The literal text "null" counts as missing, so a null, empty or "null" URL maps back
            // to DEFAULT.
            if (url == null || url.isEmpty() || url.equals("null")) {
                tempType = DEFAULT;
            } else {
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("isLoadJS", true);
            }
        }
        if (tempType == TYPE_SPOT) {
            // Codes 45 and 46 open the unread-message screen on its message page and use no
            // payload fields.
            intent.setClass(context, UnreadMessageActivity.class);
            intent.putExtra("current_page", "current_page_message");
        }

        if (tempType == TYPE_SPOT_COMMENT) {
            // Code 47 reads spot and comment directly; the spot id goes out as a string under
            // param4, together with the comment id.
            if (!TextUtils.isEmpty(String.valueOf(spot.getSpotId())) && !TextUtils.isEmpty(comment.getCommentId())) {
                intent.setClass(context, SpotDisplaysDetailsActivity.class);
                intent.putExtra("param4", String.valueOf(spot.getSpotId()));
                intent.putExtra("key_comment_id", comment.getCommentId());
            }
        }
        if (tempType == TYPE_STORIES_COMMENT) {
            // Code 48 reads netTrip and comment directly and sends the trip id as a string, while
            // the comment branches above put it unconverted.
            if (!TextUtils.isEmpty(String.valueOf(netTrip.id)) && !TextUtils.isEmpty(comment.getCommentId())) {
                intent.putExtra("tripId", String.valueOf(netTrip.id));
                intent.putExtra("commentsId", comment.getCommentId());
                intent.setClass(context, LifeStoriesCommentsActivity.class);
            }
        }
        /** ONE SPOT */
        if (tempType == TYPE_ONE_SPOT) {
            // Only the first entry of spotLists is used; a null or empty list, or a blank spot id,
            // sets no class or extras.
            if (spotLists != null && spotLists.size() > 0) {
                SpotList spotList = spotLists.get(0);
                if (!TextUtils.isEmpty(spotList.getSpotId())) {
                    intent.setClass(context, SpotDisplaysDetailsActivity.class);
                    intent.putExtra("param4", spotList.getSpotId());
                }
            }

        }
        if (tempType == TYPE_SPOTS) {
            // Code 55 sends the trip id as a string under key_new_Trip_id.
            if (netTrip != null && !TextUtils.isEmpty(String.valueOf(netTrip.id))) {
                intent.setClass(context, SpotDisplaysFragmentActivity.class);
                intent.putExtra("key_new_Trip_id", String.valueOf(netTrip.id));
            }

        }

        // The single null exit for categories that were mapped or reset to DEFAULT; every other
        // category returns the Intent as its branch built it.
        if (tempType == DEFAULT)
            return null;
        return intent;
    }

    public List<SpotList> getSpotLists() {
        return spotLists;
    }

    public void setSpotLists(List<SpotList> spotLists) {
        this.spotLists = spotLists;
    }
}
