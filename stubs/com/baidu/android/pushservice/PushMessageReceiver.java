/*
 * Stand-in for the Baidu push SDK's PushMessageReceiver: a BroadcastReceiver that turns the push
 * broadcasts it receives into callbacks.
 *   ACTION_MESSAGE: extras EXTRA_MESSAGE, EXTRA_CUSTOM_CONTENT -> onMessage
 *   ACTION_NOTIFICATION_ARRIVED / ACTION_NOTIFICATION_CLICK: extras EXTRA_TITLE,
 *     EXTRA_DESCRIPTION, EXTRA_CUSTOM_CONTENT -> onNotificationArrived / onNotificationClicked
 *   ACTION_RECEIVE: extra EXTRA_METHOD names the finished call, EXTRA_ERROR_CODE (int) its
 *     result, EXTRA_REQUEST_ID its request:
 *     METHOD_BIND (EXTRA_APP_ID, EXTRA_USER_ID, EXTRA_CHANNEL_ID) -> onBind,
 *     METHOD_UNBIND -> onUnbind,
 *     METHOD_SET_TAGS / METHOD_DEL_TAGS (EXTRA_SUCCESS_TAGS, EXTRA_FAIL_TAGS) -> onSetTags / onDelTags,
 *     METHOD_LIST_TAGS (EXTRA_TAGS) -> onListTags.
 * Tag lists are string array list extras.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * An intent whose action or method matches none of the listed constants reaches no callback, and a
 * missing error code arrives as 0. A missing tag list arrives as a new empty list, so tag
 * callbacks never get null lists, while a missing string extra is passed on as null.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

    public static final String EXTRA_MESSAGE = "message_string";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_TITLE = "notification_title";
    public static final String EXTRA_DESCRIPTION = "notification_content";
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SUCCESS_TAGS = "success_tags";
    public static final String EXTRA_FAIL_TAGS = "fail_tags";
    public static final String EXTRA_TAGS = "tags";

    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    public static final String METHOD_SET_TAGS = "method_set_tags";
    public static final String METHOD_DEL_TAGS = "method_del_tags";
    public static final String METHOD_LIST_TAGS = "method_list_tags";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationArrived(context, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_RECEIVE.equals(action)) {
            dispatchResult(context, intent);
        }
    }

    private void dispatchResult(Context context, Intent intent) {
        String method = intent.getStringExtra(EXTRA_METHOD);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        if (METHOD_BIND.equals(method)) {
            onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID),
                    intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
        } else if (METHOD_UNBIND.equals(method)) {
            onUnbind(context, errorCode, requestId);
        } else if (METHOD_SET_TAGS.equals(method)) {
            onSetTags(context, errorCode, tags(intent, EXTRA_SUCCESS_TAGS), tags(intent, EXTRA_FAIL_TAGS), requestId);
        } else if (METHOD_DEL_TAGS.equals(method)) {
            onDelTags(context, errorCode, tags(intent, EXTRA_SUCCESS_TAGS), tags(intent, EXTRA_FAIL_TAGS), requestId);
        } else if (METHOD_LIST_TAGS.equals(method)) {
            onListTags(context, errorCode, tags(intent, EXTRA_TAGS), requestId);
        }
    }

    private static List<String> tags(Intent intent, String key) {
        List<String> tags = intent.getStringArrayListExtra(key);
        return tags != null ? tags : new ArrayList<String>();
    }

    public abstract void onBind(Context context, int errorCode, String appId, String userId,
            String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
            String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);
}
