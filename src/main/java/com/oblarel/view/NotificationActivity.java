/*
 * Loads the notifications for the user id in the "user_id" extra in pages of 20 and shows them in
 * a RecyclerView. Scrolling down to the last row adds the next page, and pull to refresh reloads
 * from the start. Every load goes through loadPage, which reads the shared start offset. Its
 * answer, posted to the UI thread, updates start, hasMore and loading, and either replaces or
 * appends the adapter's rows. A tap on a row sends a read request whose answer is ignored, then
 * opens the intent the message builds.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.EmptyListener;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetMessage;
import com.oblarel.net.bean.NetMessages;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification tab of NotificationAndPrivateMessageActivity: notifications that came from the
 * user of the "user_id" extra, newest first. A tap marks one read and opens what it points to.
 */
public class NotificationActivity extends Activity {
    /**
     * Page size sent with each request; the next offset comes from the number of rows actually
     * returned, not from this value.
     */
    private final int pageSize = 20;
    /**
     * Request codes handed to the network calls, so the list request can be told from the read
     * mark.
     */
    private final int requestNotifications = 1;
    private final int requestRead = 2;
    private long userId;
    /**
     * Offset of the next page: 0 for the first, then the number of rows loaded so far.
     */
    private int start;
    /**
     * Set from the server's isMore flag; once false, the scroll listener stops asking for pages.
     */
    private boolean hasMore = true;
    /**
     * True from the start of a request until its answer is handled, so scrolling does not send a
     * second request for the same page.
     */
    private boolean loading;
    private NetUserManager userManager;
    private NotificationAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_like_list);
        // A missing extra gives -1, which is passed to the server unchanged.
        userId = getIntent().getLongExtra("user_id", -1);
        userManager = new NetUserManager(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.like_refresh_layout);
        RecyclerView listView = (RecyclerView) findViewById(R.id.like_list);
        emptyText = (TextView) findViewById(R.id.tv_like_empty);
        emptyText.setText(R.string.tv_no_notifications);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll that reaches the last row loads more: with 20 rows, row
                // 19 visible against itemCount - 1 = 19 asks for the page at start 20.
                if (dy > 0 && hasMore && !loading
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadPage();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the offset, so its answer replaces the list instead of appending
                // to it.
                start = 0;
                loadPage();
            }
        });
        // The spinner is shown for the first load and turned off when its answer arrives.
        refreshLayout.setRefreshing(true);
        loadPage();
    }

    private void loadPage() {
        loading = true;
        // The offset is copied because start can change, for example when a refresh sets it to 0,
        // before this answer arrives; the answer is applied against the offset it was requested
        // with.
        final int pageStart = start;
        userManager.getUserNotifications(userId, pageStart, pageSize, new HttpTask.EventListener() {
            @Override
            public void onStart(int id) {
            }

            @Override
            public void onReturnBytes(byte[] bytes, int id, int responseCode) {
            }

            @Override
            public void onReturnValues(String json, int id, int responseCode) {
                // Once the activity is finishing, the answer is dropped and no view is touched.
                if (isFinishing()) {
                    return;
                }
                // Anything but a 200 response, or a body that parses to null, is treated as a
                // failure.
                final NetMessages messages = responseCode == 200 ? BeanFactory.parseMessages(json, 0) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messages != null) {
                            hasMore = messages.isMore;
                            // Advances by the rows received: a page of 20 fetched at offset 20
                            // sets start to 40, and an empty page leaves start where it was.
                            start = pageStart + messages.messages.size();
                            // A page fetched at offset 0 replaces the list; later pages are
                            // appended to it.
                            adapter.setData(messages.messages, pageStart == 0);
                            emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            Utility.showToast(NotificationActivity.this, R.string.http_error_netfailed);
                        }
                        // Both outcomes stop the spinner and clear loading, so after a failure the
                        // same page can be requested again by scrolling.
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }
                });
            }
        }, requestNotifications);
    }

    private void openMessage(NetMessage message) {
        // The read mark is sent and its answer discarded; opening the target does not wait for it.
        userManager.readNotification(message.id, new EmptyListener(), requestRead);
        Intent intent = message.getIntent(this);
        // Only an intent with an explicit component is started; a message with no intent or no
        // target is marked read but opens nothing.
        if (intent != null && intent.getComponent() != null) {
            startActivity(intent);
        }
    }

    /**
     * Reuses the row holder of FriendListActivity: the sender's name as the title, the message
     * text, the relative time and the sender's avatar.
     */
    class NotificationAdapter extends RecyclerView.Adapter<FriendListActivity.UserRowHolder> {
        private final List<NetMessage> messages = new ArrayList<>();

        public void setData(List<NetMessage> data, boolean replace) {
            if (replace) {
                messages.clear();
            }
            messages.addAll(data);
            // The whole list is redrawn after every page, whether it was replaced or appended.
            notifyDataSetChanged();
        }

        @Override
        public FriendListActivity.UserRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendListActivity.UserRowHolder(LayoutInflater.from(NotificationActivity.this)
                    .inflate(R.layout.user_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FriendListActivity.UserRowHolder holder, int position) {
            final NetMessage message = messages.get(position);
            // A message without a sender shows an empty name and loads an empty image path.
            holder.titleText.setText(message.fromUser != null ? message.fromUser.name : "");
            holder.text.setText(BeanFactory.getMessageText(NotificationActivity.this, message));
            holder.timeText.setText(Utility.formatRelativeTime(NotificationActivity.this,
                    Utility.secondsToMs(message.dateAdded)));
            FrescoManager.load(message.fromUser != null ? message.fromUser.avatarNorm : "")
                    .placeholder(R.drawable.avatar).circle(true).into(holder.avatarImage);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    openMessage(message);
                }
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
