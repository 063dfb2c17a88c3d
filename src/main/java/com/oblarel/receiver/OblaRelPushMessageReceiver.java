/*
 * Receives Baidu push callbacks and turns each pushed message into either an in-app broadcast or a
 * system notification. onBind stores the push user id and channel id in the "token" preferences
 * and registers them with the server; onMessage parses the payload and passes it to
 * showNotification. Tapping the notification sends a package-scoped broadcast with action
 * com.oblarel.receiver.MESSAGE, carrying the extras that ChannelReceiver reads to choose a screen.
 * The static helpers read and write the shared "token" preferences file, which also holds the
 * access token and its expiry.
 */
package com.oblarel.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.oblarel.R;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUtilityManager;
import com.oblarel.net.bean.NetAccessToken;
import com.oblarel.net.bean.NetChannelMessage;
import com.oblarel.utility.Logger;
import com.oblarel.view.PrivateMessageActivity;

import java.util.List;

public class OblaRelPushMessageReceiver extends PushMessageReceiver {

    /**
     * The push service reports success to onBind with error code 0.
     */
    private final int successCode = 0;

    /**
     * Request codes identify server calls in eventListener; only the token reply is acted on.
     */
    private final int tokenRequestCode = 2;
    private final int bindRequestCode = 3;

    private Context context = null;

    /** 获取{@link #eventListener}接口的一个实例 */
    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {
        /** 处理开始 */
        @Override
        public void onStart(int requestCode) {
        }

        /** 处理String */
        @Override
        public void onReturnValues(String values, int requestCode, int returnCode) {
            // A token reply is saved only when it returned 200 and a context is stored in the
            // field; other replies, including the bind call, are only logged.
            if (requestCode == tokenRequestCode && returnCode == 200 && context != null) {
                NetAccessToken mToken = BeanFactory
                        .parseAccessToken(values);
                saveAccessToken(mToken, context);
            }
            Logger.debug("channel", "requestCode = " + requestCode + "; returnCode = "
                    + returnCode);
        }

        /** 处理byte[] */
        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {
        }
    };

    @Override
    public void onBind(Context context, int errorCode, String appid,
            String user_id, String channel_id, String requestId) {

        // On a failed bind nothing is saved or sent.
        if (errorCode == successCode) {
            saveUserId(user_id, context);
            saveChannelId(channel_id, context);
            NetUtilityManager utilityManager = new NetUtilityManager(context);
            // The bind reply goes to eventListener under bindRequestCode, where it is only logged.
            utilityManager.bindDeviceToken(user_id, channel_id, bindRequestCode,
                eventListener);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucTags,
            List<String> failTags, String requestId) {

    }

    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucTags, List<String> failTags, String requestId) {

    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {

    }

    @Override
    public void onMessage(Context context, String message,
            String customContentString) {

        // Empty or null payloads are dropped without a notification.
        if (!TextUtils.isEmpty(message)) {
            NetChannelMessage msg = BeanFactory.parseChannelMessage(message);
            
            showNotification(context, msg);
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        
    }

    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {

    }

    private static void showNotification(Context context, NetChannelMessage msg) {
        // icon shown as the notification's large icon
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.notification_icon);

        long when = System.currentTimeMillis();

        // create and send a notification
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // When the private chat screen is in front and the text ends with the notification string
        // formatted with the current chat partner's name, the message is passed to that screen as
        // a broadcast instead of being shown in the status bar.
        if (PrivateMessageActivity.isForeground && msg.msg.endsWith(context.getString(R.string.message_NotificationPrivateMessage, PrivateMessageActivity.chatPartnerName))) {
            Intent intentMessage = new Intent();
            intentMessage.putExtra("notificaionId", msg.msgId);
            intentMessage.setAction("action_receiver_private_message");
            context.sendBroadcast(intentMessage);
        } else {
            // get string from resource
            String appName = context.getString(R.string.app_name);
            // create intent and broadcast
            Intent intent = new Intent();
            intent.setAction("com.oblarel.receiver.MESSAGE");
            // Restricting the broadcast to this package means only this app's receivers, such as
            // ChannelReceiver, get it.
            intent.setPackage(context.getPackageName());
            // Each key here is read back by ChannelReceiver under the same name.
            intent.putExtra("notificaionId", msg.msgId);
            intent.putExtra("tripId", msg.tripId);
            intent.putExtra("userId", msg.userId);
            intent.putExtra("htmlUrl", msg.htmlUrl);
            intent.putExtra("destination", msg.destination);
            intent.putExtra("order_id", msg.orderId);
            intent.putExtra("product_id", msg.productId);
            intent.putExtra("order_status", msg.orderStatus);
            intent.putExtra("push_type", msg.pushType);
            intent.putExtra("hunter", msg.hunter);
            intent.putExtra("evaluate_status", msg.hunterReview);

            // create pendingIntent
            int random = (int)(Math.random() * 1000000);
            // One random value in 0..999999 is used as both the PendingIntent request code and the
            // notification id, so successive pushes normally get separate PendingIntents and
            // separate notifications; for example, Math.random() returning 0.4237519 gives 423751.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, random, intent, 0);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true);
            builder.setContentTitle(appName);
            builder.setContentText(msg.msg);          
            builder.setSmallIcon(R.drawable.img_push_notifi_small);
            builder.setLargeIcon(largeIcon);
            builder.setWhen(when);
            builder.setContentIntent(pendingIntent);
            builder.build();
            
            // The notification is cancelled automatically when tapped; after posting it, an
            // action_unread_message broadcast with no extras is sent.
            notificationManager.notify(random, builder.getNotification());
            Intent intentUnreadMessage = new Intent();
            intentUnreadMessage.setAction("action_unread_message");
            context.sendBroadcast(intentUnreadMessage);

        }
    }
    
    /**
     * expiresIn is stored as an absolute time in milliseconds: now plus the lifetime in seconds
     * times 1000, computed in long arithmetic. For example, expiresIn 7200 gives now + 7,200,000.
     * A null token or an empty access token leaves the stored values unchanged.
     */
    public static final void saveAccessToken(NetAccessToken token, Context context) {
        Logger.debug("channel", "saveAccessToken; exIn = " + (token != null ? token.expiresIn : 0));
        if (token != null && !TextUtils.isEmpty(token.accessToken)) {
            SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("access_token", token.accessToken);
            editor.putLong("expiresIn", System.currentTimeMillis() + token.expiresIn * 1000L);
            // commit writes to disk synchronously on the calling thread.
            editor.commit();
        }
    }

    public static final void saveUserId(String userId, Context context) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userId", userId);
        Logger.debug("channel", "save user id = " + userId);
        editor.commit();
    }

    /**
     * Returns an empty string when no user id has been saved.
     */
    public static final String getUserId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        String userId = pref.getString("userId", "");
        Logger.debug("channel", "get user id = " + userId);
        return userId;
    }

    public static void saveChannelId(String channelId, Context context) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("push_channel_id", channelId);
        editor.commit();
    }

    public static String getChannelId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        return pref.getString("push_channel_id", "");
    }

    /**
     * Clears both push ids but keeps the access token entries in the same file.
     */
    public static void removeChannelUserId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("userId");
        editor.remove("push_channel_id");
        editor.commit();
    }
}
