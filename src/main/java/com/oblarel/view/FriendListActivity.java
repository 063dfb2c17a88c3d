/*
 * Hosts FriendsFragment, which pages through a user's followers or followings. The activity adds
 * the fragment only when there is no saved state, so after recreation the restored fragment is
 * reused instead of a second one being added. The fragment reads its arguments in
 * onActivityCreated and calls loadData. The reply arrives in the listener, which updates nextStart
 * and hands the rows to UserAdapter on the UI thread, replacing them for offset 0 and appending
 * them otherwise.
 */
package com.oblarel.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetUsers;
import com.oblarel.utility.Utility;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Followers or followings of a user. Extras: "userId", "mode" (0 followers, 1 followings) and
 * "title". A tap on a row opens that user's page.
 */
public class FriendListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        if (savedInstanceState == null) {
            // userId defaults to -1 when the extra is missing, and mode defaults to 0, followers.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FriendsFragment.newInstance(getIntent().getLongExtra("userId", -1),
                            getIntent().getIntExtra("mode", 0), getIntent().getStringExtra("title")))
                    .commit();
        }
    }

    public static class FriendsFragment extends BaseListFragment {
        /**
         * Rows asked for per request; nextStart then advances by the number of rows actually
         * returned.
         */
        private final int pageSize = 20;
        /**
         * Request id sent with every page request; the listener does not look at it.
         */
        private final int requestUsers = 1;
        private long userId;
        private int mode;
        private NetUserManager userManager;
        private UserAdapter adapter;

        /**
         * The values are kept as arguments because arguments survive when the system recreates the
         * fragment, and constructor parameters would not.
         */
        public static FriendsFragment newInstance(long userId, int mode, String title) {
            Bundle args = new Bundle();
            args.putLong("userId", userId);
            args.putInt("mode", mode);
            args.putString("title", title);
            FriendsFragment fragment = new FriendsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            userId = getArguments().getLong("userId");
            mode = getArguments().getInt("mode");
            setTitle(getArguments().getString("title"));
            userManager = new NetUserManager(getActivity());
            adapter = new UserAdapter();
            recyclerView.setAdapter(adapter);
            // The first page uses the base class's nextStart; the reply replaces the rows only
            // when that start is 0.
            showRefreshing(true);
            loadData(nextStart);
        }

        @Override
        protected void loadData(final int start) {
            HttpTask.EventListener listener = new HttpTask.EventListener() {
                @Override
                public void onStart(int id) {
                }

                @Override
                public void onReturnBytes(byte[] bytes, int id, int responseCode) {
                }

                @Override
                public void onReturnValues(String json, int id, int responseCode) {
                    // The reply may arrive after the fragment has left its activity; then nothing
                    // is touched.
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }
                    if (responseCode == 200) {
                        final NetUsers users = BeanFactory.parseUsersPage(json);
                        // For example, start 20 with 20 users and hasMore set gives nextStart 40.
                        // Without hasMore it becomes 0. This is set before the rows reach the
                        // adapter.
                        nextStart = users.hasMore ? start + users.netUsers.size() : 0;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // start == 0 marks a first page, which replaces the rows; any
                                // other start appends to them.
                                adapter.setData(users.netUsers, start == 0);
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showToast(getActivity(), R.string.http_error_netfailed);
                            }
                        });
                    }
                    // Runs for success and failure alike.
                    showRefreshing(false);
                }
            };
            // mode 0 loads followers; any other value loads followings.
            if (mode == 0) {
                userManager.getFollowers(userId, start, pageSize, listener, requestUsers);
            } else {
                userManager.getFollowingsPaged(userId, start, pageSize, listener, requestUsers);
            }
        }

        class UserAdapter extends RecyclerView.Adapter<UserRowHolder> {
            private final List<NetUser> users = new ArrayList<>();

            /**
             * replace clears the old rows first; either way the whole list is redrawn.
             */
            public void setData(List<NetUser> data, boolean replace) {
                if (replace) {
                    users.clear();
                }
                users.addAll(data);
                notifyDataSetChanged();
            }

            @Override
            public UserRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new UserRowHolder(LayoutInflater.from(getActivity()).inflate(R.layout.user_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(UserRowHolder holder, int position) {
                final NetUser user = users.get(position);
                holder.titleText.setText(user.name);
                // A bio that is empty or the literal string "null" is shown as blank.
                holder.text.setText(TextUtils.isEmpty(user.bio) || "null".equals(user.bio) ? "" : user.bio);
                // The time column of the shared row layout is not used in this list.
                holder.timeText.setVisibility(View.GONE);
                FrescoManager.load(user.avatarNorm).placeholder(R.drawable.avatar).circle(true).into(holder.avatarImage);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Opens the page of the row's user, captured as final for the click.
                        UserInfoActivity.startUserInfo(getActivity(), user.id);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return users.size();
            }
        }
    }

    /**
     * Row of user_list_item: avatar, title, text and time.
     */
    static class UserRowHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatarImage;
        TextView titleText;
        TextView text;
        TextView timeText;

        UserRowHolder(View itemView) {
            super(itemView);
            avatarImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_row_avatar);
            titleText = (TextView) itemView.findViewById(R.id.tv_row_title);
            text = (TextView) itemView.findViewById(R.id.tv_row_text);
            timeText = (TextView) itemView.findViewById(R.id.tv_row_time);
        }
    }
}
