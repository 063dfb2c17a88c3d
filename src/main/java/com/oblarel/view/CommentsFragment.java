/*
 * Shows a paged list of comments about one user in a RecyclerView; recyclerView, nextStart,
 * showRefreshing and setTitle come from BaseListFragment. newInstance stores the identity and user
 * id as arguments, and onCreate reads them back. onActivityCreated must create the adapter and
 * spotManager before the first loadData, because loadData uses spotManager and its callback uses
 * the adapter. Each response is parsed, turned into CommentItem objects according to identity, and
 * posted to the UI thread, where start 0 replaces the list and any other start appends to it.
 */
package com.oblarel.view;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetSpotManager;
import com.oblarel.net.bean.UserInfoComment;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class CommentsFragment extends BaseListFragment {
    private String identity;
    private long userId;
    private NetSpotManager spotManager;
    private MyListAdapter adapter;

    /**
     * Values kept in the argument Bundle are restored when the fragment is recreated, which
     * constructor parameters would not be.
     */
    public static CommentsFragment newInstance(String identity, long userId) {
        Bundle args = new Bundle();
        args.putString("identity", identity);
        args.putLong("user_id", userId);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        identity = getArguments().getString("identity");
        userId = getArguments().getLong("user_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MyListAdapter();
        recyclerView.setAdapter(adapter);
        spotManager = new NetSpotManager(getActivity());
        loadData(nextStart);
        setTitle("评价");
    }

    @Override
    protected void loadData(final int start) {
        spotManager.getHunterComments(0, new HttpTask.EventListener() {
            @Override
            public void onStart(int id) {}

            @Override
            public void onReturnBytes(byte[] bytes, int id, int responseCode) {}

            @Override
            public void onReturnValues(String json, int id, int responseCode) {
                // Results are dropped when the fragment is detached or its activity is finishing,
                // since the code below uses getActivity and the adapter.
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    if (responseCode == 200) {
                        String idStr;
                        String avatarKey;
                        // The JSON keys name the other party: with identity "hunter" the keys are
                        // client_id and client_avatar, and with any other identity they are
                        // hunter_id and hunter_avatar.
                        if ("hunter".equals(identity)) {
                            idStr = "client" + "_id";
                            avatarKey = "client" + "_avatar";
                        } else {
                            idStr = "hunter" + "_id";
                            avatarKey = "hunter" + "_avatar";
                        }
                        Pair<List<UserInfoComment>, Integer> pair = BeanFactory.parseCommentPage(json, idStr, avatarKey);
                        if (pair != null) {
                            List<UserInfoComment> comments = pair.first;
                            final List<CommentItem> data = new ArrayList<>();
                            for (int i = 0; i < comments.size(); i++) {
                                // The converter is chosen by the same identity test that picked
                                // the keys above.
                                if ("hunter".equals(identity)) {
                                    data.add(UserInfoActivity.commentToItem(comments.get(i)));
                                } else {
                                    data.add(UserInfoActivity.hunterCommentToItem(comments.get(i)));
                                }
                            }
                            // nextStart is taken from the response, so the next loadData call asks
                            // for the following page.
                            nextStart = pair.second;
                            // Adapter changes are posted to the UI thread, so the list is only
                            // changed there whatever thread delivers the response.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // start 0 means a first load or a refresh, so the rows are
                                    // replaced; any later page is appended.
                                    if (start == 0) {
                                        adapter.setData(data);
                                    } else {
                                        adapter.addData(data);
                                    }
                                }
                            });
                        }
                    }
                    // The refresh indicator is cleared for any response code, even when parsing
                    // returns null, as long as the fragment is still attached.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRefreshing(false);
                        }
                    });
                }
            }
        }, identity, userId, start);
    }

    class MyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Declared as IUserInfoItem, but only CommentItem objects are ever added, which the cast
         * in onBindViewHolder relies on.
         */
        private List<IUserInfoItem> items;

        public MyListAdapter() {
            items = new ArrayList<>();
        }

        public void setData(List<CommentItem> data) {
            // The list is cleared and then refilled, so passing null or an empty list leaves the
            // adapter empty.
            if (items != null && !items.isEmpty()) {
                items.clear();
            }
            if (data != null && !data.isEmpty()) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        /**
         * newData must not be null, because ArrayList.addAll throws on a null collection.
         */
        public void addData(List<CommentItem> newData) {
            items.addAll(newData);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ViewHolderComment viewHolderComment;
            // Identity "hunter" inflates the client-comment layout and any other value inflates
            // the hunter-comment layout; the view type argument is ignored.
            if ("hunter".equals(identity))
                viewHolderComment = new
                        ViewHolderComment(LayoutInflater.from(getActivity())
                        .inflate(R.layout.userinfo_client_comment, viewGroup, false));
            else
                viewHolderComment = new
                        ViewHolderComment(LayoutInflater.from(getActivity())
                        .inflate(R.layout.userinfo_hunter_comment, viewGroup, false));

            // The very high line limit lets the whole comment text show.
            viewHolderComment.commentView.setMaxLines(10000);
            return viewHolderComment;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final CommentItem item = (CommentItem) items.get(i);
            ViewHolderComment viewHolderComment = (ViewHolderComment)viewHolder;
            viewHolderComment.commentView.setText(item.getComment());
            viewHolderComment.ratingBar.setCurrentStarToMiddle(item.getStar());
            // A null or empty URL sets the placeholder directly, which also resets an avatar left
            // over from a recycled row.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                FrescoManager.loadUrl(item.getImageUrl())
                        .placeholder(R.drawable.avatar).into(viewHolderComment.headerImage);
            } else {
                viewHolderComment.headerImage.setImageResource(R.drawable.avatar);
            }
            viewHolderComment.commentTimeView.setText(item.getTime());
            // A new listener is created on every bind and captures this row's item, so a recycled
            // holder opens the current row's user.
            viewHolderComment.headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    UserInfoActivity.startUserInfo(getActivity(), item.getUserId());
                }
            });
            // Only for identity "client" is the item cast to CommentItemFromHunter, so the
            // converter used for that identity must produce one. An empty title sets empty text so
            // that a recycled row drops its old title.
            if ("client".equals(identity)) {
                String title = ((CommentItemFromHunter) item).getProductTitle();
                if (!TextUtils.isEmpty(title)) {
                    viewHolderComment.productTitleView.setText(title);
                } else {
                    viewHolderComment.productTitleView.setText("");
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null && !items.isEmpty() ? items.size() : 0;
        }
    }
}
