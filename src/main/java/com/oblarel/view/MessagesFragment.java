/*
 * Shows two paged comment lists side by side: comments this user received from hunters on the
 * left, and comments this user sent on the right. It uses the list, refresh and page state
 * inherited from BaseSwitchListFragment. onActivityCreated attaches one adapter per side and
 * starts both first loads. Each load fetches a page through NetSpotManager, converts the parsed
 * UserInfoComment beans into list items, stores them in the fragment's lists and hands them to the
 * adapter on the UI thread. Tapping a sent tip opens an editor for a result, and onActivityResult
 * then deletes or patches that row using the position remembered at tap time.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetSpotManager;
import com.oblarel.net.bean.UserInfoComment;
import com.oblarel.utility.UrlUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends BaseSwitchListFragment {
    private NetSpotManager netSpotManager;

    /**
     * Fragment-side copies of the loaded rows. setData adds them into the adapter's own list, so
     * changing these lists alone does not change what is shown until setData or a notify call
     * follows.
     */
    final List<CommentItemFromHunter> receivedItems = new ArrayList<>();
    final List<CommentReceivedOrSended> sendedItems = new ArrayList<>();

    private MyReceivedListAdapter receivedAdapter;
    private MySendedListAdapter sendedAdapter;

    /**
     * Role names used for the received request and its parsing: ownRole is sent to
     * getReceivedComments, and counterpartRole prefixes the field names handed to the parser,
     * giving "hunter_id" and "hunter_avatar".
     */
    private String ownRole;
    private String counterpartRole;
    /**
     * Row index in the sent list, captured when a tip row is tapped and read back in
     * onActivityResult to find the row to delete or update. It only has meaning between that tap
     * and the matching result.
     */
    private int selectedPosition;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads the
     * arguments.
     */
    public static MessagesFragment newInstance() {
        Bundle args = new Bundle();
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        receivedAdapter = new MyReceivedListAdapter();
        leftList.setAdapter(receivedAdapter);
        sendedAdapter = new MySendedListAdapter();
        rightList.setAdapter(sendedAdapter);

        netSpotManager = new NetSpotManager(getActivity());
        ownRole = "client";
        counterpartRole = "hunter";
        // Starts both first loads with the inherited page counters. Each side has its own loading
        // flag, so the two requests run independently.
        loadLeftPage(leftPage);
        loadRightPage(rightPage);
    }

    @Override
    protected void loadLeftPage(final int page) {
        // The loading flag drops repeated calls while a request is in flight. It is cleared at the
        // end of onReturnValues whatever the status.
        if (leftLoading) {
            return;
        }
        leftLoading = true;
        showRefreshingLeft(true);
        // The leading 0 and the trailing ownRole and leftPage are passed to NetSpotManager as they
        // stand. Results arrive in onReturnValues; the byte and start callbacks do nothing here.
        netSpotManager.getReceivedComments(0, new HttpTask.EventListener() {
            @Override
            public void onReturnValues(String content, int resultCode, int resultStatus) {
                if (resultStatus == 200) {
                    Pair<List<UserInfoComment>, Integer> userInfoCommentCurrentPagePair = BeanFactory
                            .parseCommentPage(content, counterpartRole + "_id",
                                    counterpartRole + "_avatar");
                    // A null pair skips every update, so the rows and page counter stay as they
                    // were, but the spinner is still stopped below.
                    if(null != userInfoCommentCurrentPagePair) {
                        List<UserInfoComment> items = userInfoCommentCurrentPagePair.first;
                        if (page == 0) {
                            receivedItems.clear();
                        }
                        for (int i = 0; i < items.size(); i++) {
                            receivedItems.add(MessagesFragment.toHunterItem(items.get(i)));
                        }
                        // The second value of the pair becomes the page counter sent with the next
                        // request.
                        leftPage = userInfoCommentCurrentPagePair.second;
                        Activity activity = getActivity();
                        // Adapter and view changes are posted to the UI thread. If getActivity
                        // returns null because the fragment is detached, the rows are stored but
                        // not shown.
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The empty placeholder is hidden only after a first-page load
                                // that produced at least one row; appending a later page leaves it
                                // as it is.
                                if (page == 0 && receivedItems.size() > 0) {
                                    leftEmpty.setVisibility(View.GONE);
                                }
                                receivedAdapter.setData(receivedItems);

                            }
                        });
                    }
                }
                // Reached for any status, so a failed or unparsed response still ends loading and
                // lets the next call through.
                leftLoading = false;
                showRefreshingLeft(false);
            }

            @Override
            public void onReturnBytes(byte[] bytes, int resultCode, int resultStatus) {

            }

            @Override
            public void onStart(int resultCode) {

            }
        }, ownRole, leftPage);
    }

    @Override
    protected void loadRightPage(final int page) {
        if (rightLoading) {
            return;
        }
        rightLoading = true;
        showRefreshingRight(true);
        netSpotManager.getSentComments(0, new HttpTask.EventListener() {
            @Override
            public void onReturnValues(String content, int resultCode, int resultStatus) {
                if (resultStatus == 200) {
                    Pair<List<UserInfoComment>, Integer> userInfoCommentCurrentPagePair =
                            BeanFactory.parseHunterCommentPage(content);
                    if(null != userInfoCommentCurrentPagePair) {
                        List<UserInfoComment> items = userInfoCommentCurrentPagePair.first;
                        if (page == 0) {
                            sendedItems.clear();
                        }
                        for (int i = 0; i < items.size(); i++) {
                            sendedItems.add(MessagesFragment.toSendedItem(items.get(i)));
                        }
                        rightPage = userInfoCommentCurrentPagePair.second;
                        Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (page == 0 && sendedItems.size() > 0) {
                                    rightEmpty.setVisibility(View.GONE);
                                }
                                sendedAdapter.setData(sendedItems);
                            }
                        });
                    }
                }
                rightLoading = false;
                showRefreshingRight(false);
            }

            @Override
            public void onReturnBytes(byte[] bytes, int resultCode, int resultStatus) {

            }

            @Override
            public void onStart(int resultCode) {

            }
        }, rightPage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("action").equals("delete")) {
                // Removing from the fragment list and then calling setData rebuilds the adapter's
                // own copy; the later notifyDataSetChanged repeats the refresh that setData
                // already does.
                sendedItems.remove(selectedPosition);
                sendedAdapter.setData(sendedItems);
                sendedAdapter.notifyDataSetChanged();
            } else if (data.getStringExtra("action").equals("update")) {
                // The adapter's list holds the same item objects as sendedItems, so changing this
                // object in place and notifying its one position is enough to redraw it.
                CommentReceivedOrSended item = sendedItems.get(selectedPosition);
                item.setComment(data.getStringExtra("content"));
                // If the stars extra is absent, the current rating is kept; for example, a tip
                // rated 4.0 stays 4.0. The comment text and title are taken as returned.
                item.setStar(data.getFloatExtra("stars", item.getStar()));
                item.setProductTitle(data.getStringExtra("restaurant"));
                sendedAdapter.notifyItemChanged(selectedPosition);
            }
        }
    }

    @Override
    public void showRefreshingLeft(final boolean refreshing) {
        // Posting to leftRefresh makes setRefreshing run on the UI thread, so this method can be
        // called from the load callbacks as well as from UI code.
        leftRefresh.post(new Runnable() {
            @Override
            public void run() {
                leftRefresh.setRefreshing(refreshing);
            }
        });
    }

    @Override
    public void showRefreshingRight(final boolean refreshing) {
        rightRefresh.post(new Runnable() {
            @Override
            public void run() {
                rightRefresh.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Adapter for received comments. Rows are CommentItemFromHunter objects stored under the
     * IUserInfoItem type and cast back on bind; the cast holds because setData and addData accept
     * only that subtype.
     */
    class MyReceivedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<IUserInfoItem> items = new ArrayList<>();

        public MyReceivedListAdapter() {

        }

        /**
         * Replaces the contents with the entries of the given list. A null or empty list leaves
         * the adapter empty, and the whole list is redrawn each time.
         */
        public void setData(List<CommentItemFromHunter> items) {
            if (this.items != null && !this.items.isEmpty()) {
                this.items.clear();
            }
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends without clearing. Unlike setData, it needs a non-null list.
         */
        public void addData(List<CommentItemFromHunter> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolderComment holder = new ViewHolderComment(LayoutInflater.from(getActivity()).
                    inflate(R.layout.received_or_sended_comment, parent, false));

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CommentItemFromHunter item = (CommentItemFromHunter) this.items.get(position);
            ViewHolderComment holderComment = (ViewHolderComment) holder;
            // The private note section appears only when the text is non-empty and is not the
            // literal string "null". For example, a value of "null" hides it, while "late" shows
            // the tip string followed by "late".
            if (!TextUtils.isEmpty(item.getPrivateComment()) &&
                    !"null".equals(item.getPrivateComment())) {
                holderComment.secondContentView.setVisibility(View.VISIBLE);
                holderComment.privateCommentView.setText(getResources().getString(
                        R.string.private_comment_tip) + item.getPrivateComment());
            } else {
                holderComment.secondContentView.setVisibility(View.GONE);
            }
            holderComment.commentView.setText(item.getComment());
            holderComment.ratingBar.setCurrentStarToMiddle(item.getStar());
            // Without an image URL, the default avatar is set directly, so a recycled row never
            // keeps the previous row's picture.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                FrescoManager.load(item.getImageUrl()).placeholder(R.drawable.avatar)
                        .into(holderComment.headerImage);
            } else {
                holderComment.headerImage.setImageResource(R.drawable.avatar);
            }
            holderComment.commentTimeView.setText(item.getTime());
            String productTitle = item.getProductTitle();
            if (!TextUtils.isEmpty(productTitle)) {
                holderComment.productTitleView.setText(productTitle);
                // The title link builds the product page address from the product id, adds
                // bts=app_tab, and opens it in WebViewActivity with the isLoadJS extra set.
                holderComment.productTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        String url = String.format("http://web.example/hunter/product/%s/", item.getProductId());
                        url = UrlUtils.appendParam(url, "bts", "app_tab");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("isLoadJS", true);
                        MessagesFragment.this.startActivity(intent);
                    }
                });
            } else {
                holderComment.productTitleView.setText("");
                // Clearing the listener matters because holders are reused: without it, a row with
                // no title would still open the page of an earlier item.
                holderComment.productTitleView.setOnClickListener(null);
            }
            // Tapping the avatar opens the profile of the comment's author by user id.
            holderComment.headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    UserInfoActivity.startUserInfo(getActivity(), item.getUserId());
                }
            });
        }

        @Override
        public int getItemCount() {
            if (this.items == null || this.items.isEmpty()) {
                return 0;
            }
            return this.items.size();
        }
    }

    /**
     * Adapter for sent comments. These mix comments tied to a user (user id above 0) with POI
     * tips, and the branch chosen at bind decides which screens the avatar, title and row open.
     */
    class MySendedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<IUserInfoItem> items = new ArrayList<>();

        public MySendedListAdapter() {

        }

        public void setData(List<CommentReceivedOrSended> items) {
            if (this.items != null && !this.items.isEmpty()) {
                this.items.clear();
            }
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        public void addData(List<CommentReceivedOrSended> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolderComment holder = new ViewHolderComment(LayoutInflater.from(getActivity())
                    .inflate(R.layout.received_or_sended_comment, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CommentReceivedOrSended item = (CommentReceivedOrSended) this.items.get(position);
            ViewHolderComment holderComment = (ViewHolderComment) holder;
            holderComment.commentView.setText(item.getComment());
            if (!TextUtils.isEmpty(item.getPrivateComment()) &&
                    !"null".equals(item.getPrivateComment())) {
                holderComment.secondContentView.setVisibility(View.VISIBLE);
                holderComment.privateCommentView.setText(getResources().
                        getString(R.string.private_comment_tip) + item.getPrivateComment());
            } else {
                holderComment.secondContentView.setVisibility(View.GONE);
            }
            holderComment.ratingBar.setCurrentStarToMiddle(item.getStar());
            // The avatar is chosen in order: the image URL first, then the blue-background
            // category icon keyed by the category id as a string (category 3 looks up "3"), then
            // the default avatar.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                FrescoManager.load(item.getImageUrl()).placeholder(R.drawable.avatar)
                        .into(holderComment.headerImage);
            } else if(Category.getBluebgIcons().
                    containsKey(item.getPoiCategoryId() +"")) {
                holderComment.headerImage.setImageResource(Category.getBluebgIcons()
                        .get(item.getPoiCategoryId() +""));
            } else {
                holderComment.headerImage.setImageResource(R.drawable.avatar);
            }
            holderComment.commentTimeView.setText(item.getTime());
            String productTitle = item.getProductTitle();
            if (!TextUtils.isEmpty(productTitle)) {
                holderComment.productTitleView.setText(productTitle);
            } else {
                holderComment.productTitleView.setText("");
            }
            // Comments with a user link to that user and the product page; the others are POI tips
            if (item.getUserId() > 0) {
                // The row itself is made inert for user comments, so a recycled holder that last
                // showed a tip does not open the tip editor.
                holderComment.itemView.setOnClickListener(null);
                holderComment.headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        UserInfoActivity.startUserInfo(getActivity(), item.getUserId());
                    }
                });
                holderComment.productTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        String url = String.format("http://web.example/hunter/product/%s/", item.getProductId());
                        url = UrlUtils.appendParam(url, "bts", "app_tab");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("isLoadJS", true);
                        MessagesFragment.this.startActivity(intent);
                    }
                });
            } else {
                // Tapping a tip row opens AddAndEditTipsActivity in edit mode, prefilled with the
                // tip's POI, category, title, id, text and rating. The ids are sent as strings and
                // the rating as a double.
                holderComment.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Intent intent = new Intent(getActivity(),
                                AddAndEditTipsActivity.class);
                        intent.putExtra("title", "编辑点评");
                        intent.putExtra("id", "" + item.getPoiId());
                        intent.putExtra("poi_category_type", "" + item.getPoiCategoryId());
                        intent.putExtra("name", item.getProductTitle());
                        intent.putExtra("tipId", "" + item.getId());
                        intent.putExtra("is_edit_tip", true);
                        intent.putExtra("content", item.getComment());
                        intent.putExtra("rating", (double) item.getStar());
                        intent.putExtra("key_from_poi", false);
                        // The position must be stored before the editor starts, because
                        // onActivityResult uses it to find the row. Request code 0 is the one
                        // onActivityResult checks.
                        selectedPosition = position;
                        MessagesFragment.this.startActivityForResult(intent, 0);
                    }
                });
                // For tips, both the avatar and the title open the POI detail screen, passing the
                // POI id and category id as strings.
                holderComment.headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), DestinationPoiDetailActivity.class);
                        intent.putExtra("id", "" + item.getPoiId());
                        intent.putExtra("type", "" + item.getPoiCategoryId());
                        MessagesFragment.this.startActivity(intent);
                    }
                });
                holderComment.productTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), DestinationPoiDetailActivity.class);
                        intent.putExtra("id", "" + item.getPoiId());
                        intent.putExtra("type", "" + item.getPoiCategoryId());
                        MessagesFragment.this.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if (this.items == null || this.items.isEmpty()) {
                return 0;
            }
            return this.items.size();
        }
    }

    /**
     * Copies a parsed comment into a sent-list item. It includes the POI, category and tip ids
     * that the tip editor and POI detail clicks need; the image URL comes from the bean's user
     * image.
     */
    public static CommentReceivedOrSended toSendedItem(UserInfoComment userInfoComment) {
        CommentReceivedOrSended hunter = new CommentReceivedOrSended();
        hunter.setComment(userInfoComment.getComment());
        hunter.setPrivateComment(userInfoComment.getPrivateComment());
        hunter.setImageUrl(userInfoComment.getUserImage());
        hunter.setStar(userInfoComment.getStar());
        hunter.setTime(userInfoComment.getFormatedTime());
        hunter.setProductTitle(userInfoComment.getProductTitle());
        hunter.setUserId(userInfoComment.getUserId());
        hunter.setPoiCategoryId(userInfoComment.getCategoryId());
        hunter.setOrderId(userInfoComment.getOrderId());
        hunter.setProductId(userInfoComment.getProductId());
        hunter.setPoiId(userInfoComment.getPoiId());
        hunter.setId(userInfoComment.getId());
        return hunter;
    }

    /**
     * Copies a parsed comment into a received-list item. It carries the user and product ids used
     * by the avatar and title clicks, but no POI fields.
     */
    public static CommentItemFromHunter toHunterItem(UserInfoComment userInfoComment) {
        CommentItemFromHunter hunter = new CommentItemFromHunter();
        hunter.setComment(userInfoComment.getComment());
        hunter.setPrivateComment(userInfoComment.getPrivateComment());
        hunter.setImageUrl(userInfoComment.getUserImage());
        hunter.setStar(userInfoComment.getStar());
        hunter.setTime(userInfoComment.getFormatedTime());
        hunter.setProductTitle(userInfoComment.getProductTitle());
        hunter.setProductId(userInfoComment.getProductId());
        hunter.setOrderId(userInfoComment.getOrderId());
        hunter.setUserId(userInfoComment.getUserId());
        return hunter;
    }
}
