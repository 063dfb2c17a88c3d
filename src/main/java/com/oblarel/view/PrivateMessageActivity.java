/*
 * Shows a private message conversation with one user and keeps it current. Letters arrive through
 * three request paths: a first page on create, older pages when the list header is tapped, and
 * newer letters fetched by a timer, a broadcast or a successful send. Every request reports to one
 * HttpTask listener. The listener tags a Message with the request type in arg1 and a success flag
 * in arg2, then posts it to a Handler, so all list and view updates happen in that handler. The
 * anchors firstLetterId, lastLetterId and lastLetterTime, and the isLoading and lastActivityTime
 * flags, are shared by all these paths.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetPrivateMessage;
import com.oblarel.net.bean.NetPrivateMessages;
import com.oblarel.net.bean.NetUser;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.controller.CustomLinkMovementMethod;
import com.oblarel.view.customview.LoadAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateMessageActivity extends BaseActivity {
    private Activity activity;
    private ListView chatListView;
    private LoadAnimationView loadAnimationView;
    /**
     * Created in each onResume and cancelled in onPause, so a polling timer only runs between the
     * two.
     */
    private Timer refreshTimer;
    private LinearLayout headerLayout;
    private RelativeLayout loadMoreLayout;
    private Button sendButton;
    private ImageButton backButton;
    private TextView titleView;
    private RelativeLayout actionBarLayout;

    private EditText inputEdit;
    /**
     * Taken from the user_id extra, or -1 when absent. It is the conversation key in every request
     * and decides which rows use the item_to layout.
     */
    private long userId;
    private long productId;
    private int typeId;
    private String userName;
    private int mode;

    private PrivateLetterAdapter letterAdapter;
    private UserCenter userCenter;
    private NetUser currentUser;
    /**
     * Set to the response sender's name when a first page loads, and reset to an empty string in
     * onPause.
     */
    public static String chatPartnerName;
    private NetUserManager userManager;
    private long notificationId;
    private boolean fromNotification;

    /**
     * Id of the oldest loaded letter, passed to getMessagesBefore as the anchor for loading older
     * pages.
     */
    private long firstLetterId;
    /**
     * Id of the newest loaded letter, used as the anchor for getMessagesSince; it is 0 until a
     * page loads.
     */
    private long lastLetterId = 0;
    /**
     * Time of the newest appended letter in milliseconds; a refresh appends only letters dated
     * strictly after it.
     */
    private long lastLetterTime;
    /**
     * Milliseconds of the last load, send or broadcast. The polling timer skips requests within
     * 20000 ms of it, and onPause sets it to 0 so the first tick after resuming counts as timed
     * out.
     */
    private long lastActivityTime;
    public static boolean isForeground = false;
    /**
     * Set before the first request and before refreshes started by the timer or a notification,
     * and cleared once an init or refresh result is handled; while it is set, the timer starts
     * nothing.
     */
    public static boolean isLoading;

    /**
     * These values are request tags passed to NetUserManager and returned as the type argument of
     * onReturnValues, which copies them into Message.arg1. errorCode is used only as the arg1 of
     * the extra network-error message.
     */
    private final int errorCode = -1;
    private final int typeInit = 0;
    private final int typeSend = 2;
    private final int typeRefresh = 5;
    private final int typeLoadMore = 6;
    private final int typeNotification = 7;

    /**
     * Values of Message.arg2. A new Message has arg2 of 0, so any result the listener does not
     * mark as success reads as resultFailure.
     */
    private final int resultFailure = 0;
    private final int resultSuccess = 1;

    /**
     * Number of letters requested per page by every fetch.
     */
    private final int pageSize = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are read first because initViews uses userName and fromNotification.
        initArguments();
        setContentView(R.layout.private_message_activity);
        lastActivityTime = System.currentTimeMillis();
        userCenter = UserCenter.getInstance(this);
        currentUser = userCenter.getNetUser();

        initViews();
        bindListeners();
        // Blocks timer polls until the first page has been handled; the typeInit branch of
        // messageHandler clears it whether or not the request succeeded.
        isLoading = true;
        userManager.getMessages(userId, pageSize, httpListener, typeInit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        registerMessageReceiver();
        refreshTimer = new Timer();
        // The first tick comes after 1 second, then one every 30 seconds. Example: after a pause
        // lastActivityTime is 0, so one second after resuming the tick sees more than 20000 ms
        // elapsed and, if nothing is loading, fetches letters since lastLetterId. The task runs on
        // the timer's thread and only starts the request; the result is still applied by the
        // handler.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean timeOut = System.currentTimeMillis() - lastActivityTime > 20000;
                if (timeOut & !isLoading) {
                    isLoading = true;
                    userManager.getMessagesSince(userId, lastLetterId, pageSize, httpListener, typeRefresh);
                }
            }
        }, 1000, 30000);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        // The timer and the receiver are created and registered in onResume and cancelled or
        // unregistered here; the pairing matters because unregistering a receiver that is not
        // registered throws.
        refreshTimer.cancel();
        lastActivityTime = 0;
        chatPartnerName = "";
        unregisterReceiver(messageReceiver);
    }

    private void initArguments() {
        Intent intent = getIntent();
        // Missing numeric extras default to -1 and fromNotification to false; a null userName
        // leaves the title empty.
        userId = intent.getLongExtra("user_id", -1);
        userName = intent.getStringExtra("user_name");
        mode = intent.getIntExtra("mode", -1);
        productId = intent.getLongExtra("product_id", -1);
        typeId = intent.getIntExtra("type_id", -1);
        fromNotification = intent.getBooleanExtra("key_from_notification_and_private", false);
        Logger.e("userId = " + userId);
    }

    private void initViews() {
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        chatListView = (ListView) findViewById(R.id.chatting_history_lv);
        // The header holds the load-more row. Added before setAdapter, it takes list position 0
        // and pushes each letter one position down in the ListView.
        headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.private_message_listview_header, null);
        loadMoreLayout = (RelativeLayout) headerLayout.findViewById(R.id.head_RelativeLayout);
        chatListView.addHeaderView(headerLayout);
        letterAdapter = new PrivateLetterAdapter();
        chatListView.setAdapter(letterAdapter);

        // userManager is created here and must exist before onCreate issues the first getMessages
        // call.
        userManager = new NetUserManager(this);
        activity = this;
        inputEdit = (EditText) findViewById(R.id.edtInput);
        sendButton = (Button) findViewById(R.id.btnSend);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        actionBarLayout = (RelativeLayout) findViewById(R.id.rl_actionbar);
        titleView.setText(userName);
        // The action bar is made visible only when the screen was not opened from a notification;
        // otherwise its visibility stays as the layout sets it.
        if (!fromNotification) {
            actionBarLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                activity.finish();
            }
        });
        inputEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Alt+Enter inserts a newline, while a plain Enter falls through and
                        // returns false, leaving default handling.
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.isAltPressed()) {
                                inputEdit.append("\n");
                                return true;
                            }
                            break;
                        // The D-pad centre key sends the message.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            sendMessage();
                            return true;
                    }
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                sendMessage();
            }
        });
        // Fetches the page of letters before firstLetterId; the typeLoadMore branch merges it and
        // hides this row once the oldest id is reached. It does not set isLoading, so a timer
        // refresh can run at the same time.
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                loadAnimationView.setVisibility(View.VISIBLE);
                loadAnimationView.startLoading();
                userManager.getMessagesBefore(userId, firstLetterId, pageSize, httpListener, typeLoadMore);
            }
        });
    }

    private void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_receiver_private_message");
        registerReceiver(messageReceiver, filter);
    }

    /**
     * Registered only between onResume and onPause. Each broadcast counts as activity, which holds
     * off the timer for 20 seconds, and fetches the referenced notification; a successful fetch
     * then triggers a refresh since lastLetterId in messageHandler.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if ("action_receiver_private_message".equals(action)) {
                Logger.e("Receiver private Message");
                lastActivityTime = System.currentTimeMillis();
                // The extra key is read exactly as spelled, and the id defaults to 0 when the
                // extra is absent.
                notificationId = intent.getLongExtra("notificaionId", 0);
                userManager.getNotification(notificationId, httpListener, typeNotification);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @TargetApi(11)
        @Override
        public void handleMessage(Message msg) {
            // Posted ahead of the typed message when the request returned result 0; this branch
            // only shows a toast.
            if (msg.arg1 == errorCode) {
                Utility.showToast(activity, R.string.toast_error_network);
            }
            if (msg.arg1 == typeInit) {
                if (msg.arg2 == resultSuccess) {
                    lastActivityTime = System.currentTimeMillis();
                    NetPrivateMessages messages = (NetPrivateMessages) msg.obj;
                    if (messages.sender != null)
                        chatPartnerName = messages.sender.name;
                    List<NetPrivateMessage> list = messages.privateLetters;
                    if (list != null && list.size() > 0) {
                        // Index 0 is treated as the oldest letter and the last index as the
                        // newest. The first id anchors older-page loads, and the last id and time
                        // anchor refreshes. The load-more row appears only when the first letter
                        // is not the server's oldest_id.
                        firstLetterId = list.get(0).id;
                        if (firstLetterId != messages.oldest_id) {
                            loadMoreLayout.setVisibility(View.VISIBLE);
                        }
                        lastLetterId = list.get(list.size() - 1).id;
                        lastLetterTime = Utility.secondsToMs(list.get(list.size() - 1).dateAdded);
                    }
                    // for add time to show
                    list = computeShowTime(list);
                    messages.privateLetters = list;
                    letterAdapter.messages = messages;
                    letterAdapter.notifyDataSetChanged();
                }
                // Runs after failures too, so the send button comes back and the timer is free to
                // retry.
                sendButton.setEnabled(true);
                isLoading = false;
            }
            if (msg.arg1 == typeRefresh) {
                if (msg.arg2 == resultSuccess) {
                    lastActivityTime = System.currentTimeMillis();
                    NetPrivateMessages messages = (NetPrivateMessages) msg.obj;
                    List<NetPrivateMessage> list = messages.privateLetters;
                    if (list != null && list.size() > 0 && !isFinishing()) {
                        //First Page
                        if (letterAdapter.messages == null) {
                            if (messages.sender != null)
                                chatPartnerName = messages.sender.name;
                            if (list != null && list.size() > 0 && !isFinishing()) {
                                firstLetterId = list.get(0).id;
                                if (firstLetterId != messages.oldest_id) {
                                    loadMoreLayout.setVisibility(View.VISIBLE);
                                }
                                lastLetterId = list.get(list.size() - 1).id;
                                lastLetterTime = Utility.secondsToMs(list.get(list.size() - 1).dateAdded);
                            }
                            // for add time to show
                            list = computeShowTime(list);
                            messages.privateLetters = list;
                            letterAdapter.messages = messages;
                            letterAdapter.notifyDataSetChanged();

                        } else {
                            // Only letters dated strictly after lastLetterTime are appended, so
                            // letters a refresh returns again are dropped. Example: with
                            // lastLetterTime at 10:00:00, letters dated 09:59:50 and 10:00:00 are
                            // skipped, and one dated 10:00:05 is appended and becomes the new
                            // lastLetterTime.
                            for (NetPrivateMessage letter : list) {
                                if (Utility.secondsToMs(letter.dateAdded) > lastLetterTime) {
                                    letterAdapter.messages.privateLetters.add(letter);
                                    lastLetterId = list.get(list.size() - 1).id;
                                    lastLetterTime = Utility.secondsToMs(letter.dateAdded);
                                }
                            }
                            // Show-time flags are recomputed over the whole list because each flag
                            // depends on the last shown time before it.
                            letterAdapter.messages.privateLetters = computeShowTime(letterAdapter.messages.privateLetters);
                            // Always-scroll transcript mode makes the list jump to the bottom when
                            // notified, so the appended letters come into view.
                            chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        }
                    } else {
                        // no data
                        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    }
                }
                // Runs after failed refreshes too, and isLoading is cleared either way.
                letterAdapter.notifyDataSetChanged();
                isLoading = false;
            }
            if (msg.arg1 == typeLoadMore) {
                if (msg.arg2 == resultSuccess) {
                    lastActivityTime = System.currentTimeMillis();
                    NetPrivateMessages netPrivateMessages = (NetPrivateMessages) msg.obj;
                    List<NetPrivateMessage> list = netPrivateMessages.privateLetters;
                    if (list != null && list.size() > 0) {
                        // The height and top offset of the current first row are taken before
                        // prepending, because after addAll index 0 holds one of the older letters.
                        // measure(0, 0) measures with an unspecified size, giving the row's
                        // natural height.
                        View view = letterAdapter.getView(0, null, chatListView);
                        view.measure(0, 0);
                        int viewHeight = view.getMeasuredHeight();
                        int position = chatListView.getChildAt(0).getTop();
                        letterAdapter.messages.privateLetters.addAll(0, list);
                        letterAdapter.messages.privateLetters = computeShowTime(letterAdapter.messages.privateLetters);
                        //reset TRANSCRIPT MODE for preventing calling scrolltobottom
                        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        letterAdapter.notifyDataSetChanged();
                        View lastView = letterAdapter.getView(list.size() + 2, null, chatListView);
                        lastView.measure(0, 0);
                        // keep the previously visible item in place, offset by the header height
                        chatListView.setSelectionFromTop(list.size() + 2, viewHeight + headerLayout.getHeight() + position);
                        // The new oldest letter becomes the anchor for the next load; when it
                        // equals oldest_id nothing older remains and the load-more row is hidden.
                        firstLetterId = list.get(0).id;
                        if (firstLetterId == netPrivateMessages.oldest_id) {
                            loadMoreLayout.setVisibility(View.GONE);
                        }
                    }
                }

            }
            // On success the input is cleared; the listener has already started a refresh since
            // lastLetterId. On failure the parsed prompt, if any, is shown. Both cases re-enable
            // the input and button that sendMessage disabled.
            if (msg.arg1 == typeSend) {
                if (msg.arg2 == resultSuccess) {
                    inputEdit.setText("");
                } else {
                    if (null != msg.obj) {
                        Utility.showToastText(getApplicationContext(), msg.obj.toString());
                    }
                }
                inputEdit.setEnabled(true);
                sendButton.setEnabled(true);
            }
            // A notification result only starts a refresh, marking isLoading so timer ticks skip
            // while it runs.
            if (msg.arg1 == typeNotification) {
                if (msg.arg2 == resultSuccess) {
                    lastActivityTime = System.currentTimeMillis();
                    isLoading = true;
                    userManager.getMessagesSince(userId, lastLetterId, pageSize, httpListener, typeRefresh);
                }
            }
            loadAnimationView.stopLoading();
            loadAnimationView.setVisibility(View.GONE);
        }
    };

    private HttpTask.EventListener httpListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int type) {

        }

        @Override
        public void onReturnValues(String values, int type, int result) {
            Logger.e("values = " + values);
            // For result 0 an errorCode message is posted first and a new Message carries the
            // typed result, because a Message cannot be sent again once it has been posted.
            Message message = new Message();
            if (result == 0) {
                message.arg1 = errorCode;
                messageHandler.sendMessage(message);
                message = new Message();
            }
            message.arg1 = type;
            // resultFailure (0) marks a failed response here. Only a 200 status sets resultSuccess
            // and a parsed body.
            if (type == typeInit || type == typeRefresh || type == typeLoadMore) {
                if (200 == result) {
                    message.arg2 = resultSuccess;
                    message.obj = BeanFactory.parsePrivateMessages(values);
                } else {
                    message.arg2 = resultFailure;
                }
            }
            if (type == typeSend) {
                if (200 == result) {
                    message.arg2 = resultSuccess;
                    // A successful send starts a refresh since lastLetterId from inside the
                    // listener without setting isLoading, so new letters are fetched without
                    // waiting for the timer.
                    userManager.getMessagesSince(userId, lastLetterId, pageSize, httpListener, typeRefresh);
                } else {
                    message.arg2 = resultFailure;
                    // Only failed sends carry a parsed prompt in obj, which the handler shows as a
                    // toast when it is not null.
                    message.obj = Utility.parsePrompt(values);
                }
            }
            if (type == typeNotification) {
                if (result == 200) {
                    message.arg2 = resultSuccess;
                    message.obj = BeanFactory.parseMessage(values);
                } else {
                    message.arg2 = resultFailure;
                }

            }
            // Each call ends by posting one typed message, even for a type that no branch handles,
            // and that message still stops the loading animation.
            messageHandler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] values, int type, int result) {

        }
    };

    void sendMessage() {
        final String content = VdsAgent.trackEditTextSilent(inputEdit).toString();
        // Whitespace-only input is ignored, but the untrimmed text is what gets sent. The input
        // and button stay disabled until the typeSend result re-enables them, so the screen has
        // only one send outstanding.
        if (!TextUtils.isEmpty(content.trim())) {
            inputEdit.setEnabled(false);
            sendButton.setEnabled(false);
            hideKeyboard();
            // Counts as activity, which holds off timer polls for 20 seconds.
            lastActivityTime = System.currentTimeMillis();
            userManager.sendMessage(productId, userId, typeId, content, httpListener, typeSend);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
                0);
    }

    //compute show time
    public List<NetPrivateMessage> computeShowTime(List<NetPrivateMessage> list) {
        // A letter shows its time when more than 300000 ms (10 * 30 * 1000, five minutes) have
        // passed since the last letter that showed one. Because lastTime starts at 0, the first
        // letter shows. Example: letters at 12:00, 12:03, 12:06 and 12:09 give true, false, true,
        // false. 12:03 is 180000 ms after 12:00, 12:06 is 360000 ms after it, and 12:09 is
        // measured from 12:06. A gap of exactly five minutes does not show. The same objects are
        // changed and returned in a new list.
        long time;
        long lastTime = 0;
        List<NetPrivateMessage> netPrivateMessageList = new ArrayList<NetPrivateMessage>();
        for (NetPrivateMessage netPrivateMessage : list) {
            time = Utility.secondsToMs(netPrivateMessage.dateAdded);
            if ((time - lastTime) > 10 * 30 * 1000) {
                netPrivateMessage.show_time = true;
                lastTime = time;
            } else {
                netPrivateMessage.show_time = false;
            }
            netPrivateMessageList.add(netPrivateMessage);
        }
        return netPrivateMessageList;
    }

    /**
     * Binds messages.privateLetters to rows with two layouts, chosen by whether the letter's
     * sender is userId. messages is null until the first page loads, and getCount reports 0 until
     * then.
     */
    private class PrivateLetterAdapter extends BaseAdapter {

        public int minItemHeight;
        public NetPrivateMessages messages;
        private ViewHolder holder;
        public final String avatarTag = "avatar";
        public final String timeTag = "time";
        public final int firstTagId = R.id.tag_first;

        @Override
        public int getCount() {
            return messages != null ? messages.privateLetters.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            final NetPrivateMessage letter = messages.privateLetters.get(i);
            long senderId = letter.sneder_id;

            // A recycled view is reused only when its holder was built for the same sender id.
            // Otherwise a new view is inflated, since the two kinds of sender use different
            // layouts.
            if (view != null && ((ViewHolder) view.getTag()).senderId == senderId) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder();
                if (senderId == userId) {
                    view = LayoutInflater.from(activity).inflate(R.layout.private_message_item_to, null);
                    holder.senderId = letter.sneder_id;
                } else {
                    view = LayoutInflater.from(activity).inflate(R.layout.private_message_item_from, null);
                    holder.senderId = letter.sneder_id;
                }

                holder.timeView = (TextView) view.findViewById(R.id.chatting_time_tv);
                holder.contentView = (TextView) view.findViewById(R.id.chatting_content_tv);
                holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.ivAvatar);
                // The click listener is set once per inflated view and reads the row position from
                // the tag refreshed on every bind, so a recycled view opens the profile for its
                // current letter.
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        int position = (Integer) v.getTag(firstTagId);
                        NetPrivateMessage letter = messages.privateLetters.get(position);
                        UserInfoActivity.startUserInfo(activity, letter.sneder_id);
                    }
                });
                view.setTag(holder);

            }

            holder.avatarView.setTag(firstTagId, i);
            holder.timeView.setTag(timeTag + i);
            holder.contentView.setText(letter.content);
            holder.contentView.setMovementMethod(CustomLinkMovementMethod.getInstance(activity));
            // Rebuilt on every bind so the copied text is the current letter's content.
            holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("OblarelMsg", letter.content);
                    clipboard.setPrimaryClip(clip);
                    Utility.showToastText(activity, getResources().getString(R.string.tv_copy_to_clipboard));
                    return true;
                }
            });
            long time = Utility.secondsToMs(letter.dateAdded);
            holder.timeView.setText(Utility.formatRelativeTimeWithToday(activity, time));
            // Keeps the smallest row height seen; while minItemHeight is 0, any height replaces
            // it, including 0 from a view not yet laid out.
            if (minItemHeight == 0 || view.getHeight() < minItemHeight) {
                minItemHeight = view.getHeight();
            }
            if (letter.show_time)
                holder.timeView.setVisibility(View.VISIBLE);
            else
                holder.timeView.setVisibility(View.GONE);

            String avatarNorm = "";
            // Letters whose sender is userId use the sender's avatar from the response, when it
            // has one. All other letters use the logged-in user's avatar.
            if (letter.sneder_id != userId) {
                avatarNorm = currentUser.avatarNorm;
            } else if (messages.sender != null) {
                avatarNorm = messages.sender.avatarNorm;
            }
            if (!TextUtils.isEmpty(avatarNorm)) {
                FrescoManager.load(avatarNorm)
                        .circle(true)
                        .into(holder.avatarView);
            }
            return view;
        }

        /**
         * senderId records which sender the view was inflated for, and getView compares it before
         * reusing a recycled view.
         */
        private class ViewHolder {
            public TextView timeView;
            public TextView contentView;
            public SimpleDraweeView avatarView;
            long senderId;
        }
    }
}
