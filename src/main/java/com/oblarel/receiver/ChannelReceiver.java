/*
 * Handles the com.oblarel.receiver.MESSAGE broadcast fired when a push notification is tapped, and
 * opens the screen the push points to. onReceive copies the intent extras into fields. When
 * OblaRelActivity.isRunning is false it hands one chosen extra to MainActivity; otherwise it opens
 * the target screen itself. For a notification id it first fetches the notification through
 * NetUserManager, and the listener then parses the reply, starts the resulting intent and marks
 * the notification read, using the context field stored by onReceive.
 */
package com.oblarel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetChannelMessage;
import com.oblarel.net.bean.NetMessage;
import com.oblarel.utility.Logger;
import com.oblarel.view.OblaRelActivity;
import com.oblarel.view.BrowseTripActivity;
import com.oblarel.view.DestinationPoiDetailActivity;
import com.oblarel.view.MainActivity;
import com.oblarel.view.SpotActivity;
import com.oblarel.view.ToastNetworkErrorActivity;
import com.oblarel.view.UserInfoActivity;
import com.oblarel.view.WebViewActivity;

/**
 * 通知栏点击的广播
 */
public class ChannelReceiver extends BroadcastReceiver {

    /**
     * These fields hold the extras of the latest broadcast; 0, null or false means the extra was
     * absent.
     */
    private long notificationId = 0;
    private long tripId;
    private long userId;
    private String htmlUrl;
    private boolean hunter;
    private NetChannelMessage.Destination destination;
    private NetChannelMessage.HunterReview evaluateStatus;

    private Context context;
    private NetUserManager userManager;
    /**
     * Request codes let the shared listener tell the notification fetch (0) from the mark-as-read
     * call (1).
     */
    private final int mainRequestCode = 0;
    private final int userRequestCode = 1;

    /** 获得{@link HttpTask.EventListener}接口实例 */
    public HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String values, int requestCode,
                int returnCode) {

            Logger.e("MainActivity values = " + values + "; returnCode = "
                    + returnCode);

            // A return code of 0 is handled as a failed request and opens the network-error
            // screen, whichever request code it came with.
            if (returnCode == 0) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, ToastNetworkErrorActivity.class);
                context.startActivity(intent);
            }
            if (requestCode == mainRequestCode) {
                if (returnCode == 200) {
                    // Only a 200 reply to the fetch is parsed; the message builds its own target
                    // intent, which may be null.
                    NetMessage msg = BeanFactory.parseMessage(values);
                    Intent mIntent = msg.getIntent(context);
                    // The nettrack extra is attached only when the intent exists and nettrack
                    // carries videoInfo.
                    if (mIntent != null && msg.nettrack != null) {
                        if (msg.nettrack.videoInfo != null) {
                            mIntent.putExtra("key_nettrack", msg.nettrack);
                        }
                    }

                    Logger.e("intent = " + mIntent);
                    if (mIntent != null) {
                        // NEW_TASK is needed because the activity is started from a receiver
                        // context, not from an activity.
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mIntent);

                        // Marking the notification read uses userRequestCode, so its reply reaches
                        // this same listener, where only the return-code-0 check applies to it.
                        userManager.readNotification(msg.id, listener,
                                userRequestCode);
                    }
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {
            
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.e("receive message action = " + action);
        this.context = context;
        if (action != null && "com.oblarel.receiver.MESSAGE".equals(action)) {
            // These keys match the ones the push receiver writes into the notification's pending
            // intent.
            notificationId = intent.getLongExtra("notificaionId", 0);
            tripId = intent.getLongExtra("tripId", 0);
            userId = intent.getLongExtra("userId", 0);
            htmlUrl = intent.getStringExtra("htmlUrl");
            hunter = intent.getBooleanExtra("hunter", false);
            destination = (NetChannelMessage.Destination)intent.getSerializableExtra("destination");
            evaluateStatus = (NetChannelMessage.HunterReview)intent.getSerializableExtra("evaluate_status");
            long orderId = intent.getLongExtra("order_id", -1);
            int orderStatus = intent.getIntExtra("order_status", -1);
            int pushType = intent.getIntExtra("push_type", -1);
            long productId = intent.getLongExtra("product_id", -1);
            Logger.e("receiver notificationId = " + notificationId);
            // When the app is not running, MainActivity is launched with exactly one routing
            // extra, picked in this order: notification id, user id, positive order id (with
            // product id, push type and status), non-empty html url, destination, review, hunter,
            // and otherwise tripId.
            if(!OblaRelActivity.isRunning){
                Intent mainIntent = new Intent(this.context,MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (notificationId != 0) {
                    mainIntent.putExtra("notificaionId", notificationId);
                } else if (userId != 0){
                    mainIntent.putExtra("userId", userId);
                } else if(orderId > 0) {
                    mainIntent.putExtra("order_id", orderId);
                    mainIntent.putExtra("product_id", productId);
                    mainIntent.putExtra("push_type", pushType);
                    mainIntent.putExtra("order_status", orderStatus);
                }else if (htmlUrl != null && !htmlUrl.isEmpty()) {
                    mainIntent.putExtra("html_url", htmlUrl);
                }else if (destination != null) {
                    mainIntent.putExtra("destination", destination);
                } else if (evaluateStatus != null){
                    mainIntent.putExtra("review", evaluateStatus);
                } else if(hunter) {
                    mainIntent.putExtra("hunter", hunter);
                }else {
                    mainIntent.putExtra("tripId", tripId);
                }
                this.context.startActivity(mainIntent);
            } else {
                // With the app running, the target is opened directly. Order, review and hunter
                // extras are not consulted here, so such broadcasts end in the trip branch unless
                // an earlier field is set.
                if (notificationId != 0) {
                    // The manager is created lazily and kept, and the listener later relies on it
                    // to mark the notification read.
                    if (userManager == null) {
                        userManager = new NetUserManager(context);
                    }
                    userManager.getNotification(notificationId, listener,
                            mainRequestCode);
                }  else if (userId != 0) {
                    Intent friendCircleIntent = UserInfoActivity.createUserInfoIntent(context, userId);
                    friendCircleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(friendCircleIntent);
                } else if (htmlUrl != null && !htmlUrl.isEmpty()) {
                    Intent htmlIntent = new Intent();
                    htmlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    htmlIntent.setClass(context, WebViewActivity.class);
                    htmlIntent.putExtra("url", htmlUrl);
                    htmlIntent.putExtra("isLoadJS", true);
                    context.startActivity(htmlIntent);
                } else if (destination != null) {
                    // Destinations of type "5" open the POI detail screen with id and type
                    // converted to strings; any other type opens SpotActivity with the raw values.
                    if (destination.type.equals("5")) {
                        Intent distIntent = new Intent();
                        distIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        distIntent.setClass(context, DestinationPoiDetailActivity.class);
                        distIntent.putExtra("id", "" + destination.id);
                        distIntent.putExtra("type", "" + destination.type);
                        context.startActivity(distIntent);
                    } else {
                        Intent distIntent = new Intent();
                        distIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        distIntent.setClass(context, SpotActivity.class);
                        distIntent.putExtra("id", destination.id);
                        distIntent.putExtra("type", destination.type);
                        context.startActivity(distIntent);
                    }
                } else {
                    // The fallback opens the trip viewer with tripId, which is 0 when the
                    // broadcast carried none.
                    Logger.e("receiver tripId = " + tripId);
                    Intent tripIntent = new Intent();
                    tripIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    tripIntent.setClass(context, BrowseTripActivity.class);
                    Logger.e("receiver tripId set class");
                    tripIntent.putExtra("tripId", tripId);
                    Logger.e("receiver tripId set id");
                    context.startActivity(tripIntent);
                    Logger.e("receiver tripId is start!");
                } 
            }
        }
    }
}
