/*
 * Shows the comments and likes for one trip story and lets the signed-in user post comments or
 * replies, like or unlike the story, and delete comments. onCreate binds the views, wires the
 * listeners, then reads the intent extras and asks NetTripManager for the story's comments. Each
 * network callback parses the JSON reply and posts a numbered message to the handler, which then
 * updates the adapter, the like button and the input box. The reply target, the pending delete
 * index and the liked flag are fields shared by click handlers, network callbacks and the handler,
 * so the handler acts on whatever they hold when its message arrives. Leaving the screen returns
 * the liked state and, from onBackPressed, the change in comment count to the caller.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotComment;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetUser;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.StoryCommentsAdapter;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeStoriesCommentsActivity extends BaseActivity implements View.OnClickListener, StoryCommentsAdapter.AdapterClickCallback, StoryCommentsAdapter.OnItemClickListener {
    private EditText commentEdit;
    private RelativeLayout inputLayout;
    private ImageButton submitButton;
    private ImageButton backButton;
    private ImageButton likeButton;
    private TextView storyName;
    private RecyclerView commentsList;
    private StoryCommentsAdapter adapter;
    /**
     * Comment list parsed from the load reply and handed to the adapter in message 0; onItemClick
     * and onItemLongClick index into it with adapter positions minus one.
     */
    private SpotCommentList comments;

    private UserCenter userCenter;


    /**
     * Text put before a posted comment while replying to someone, with replyToId holding that
     * user's id. onItemClick sets both, and both are reset to empty after a successful post or
     * whenever the input is emptied; an empty replyToId is what sendComment receives for a plain
     * comment.
     */
    private String replyPrefix = "";
    private String replyToId = "";

    private AlertDialog dialog;

    /**
     * Story id from the intent, used for loading and posting and, parsed as a long, for like and
     * unlike requests.
     */
    private String tripId;
    private String tripName = "";
    /**
     * Whether the current user likes the story. It starts from the intent extra, is replaced by
     * the server's is_liked on load, and flips only after a like or unlike call reports success;
     * it picks which request the like button sends and is returned to the caller.
     */
    private boolean liked;
    private String commentsId;

    /**
     * List index of the comment chosen for deletion by a long press, or -1 before any; message 5
     * removes the entry at this index.
     */
    private int pendingDeletePosition = -1;
    /**
     * Comment count passed in by the caller, used by onBackPressed to report how many comments
     * were added or removed here; it stays -1 when the screen was opened through startActivity.
     */
    private int commentCount;
    /**
     * Author of the story, parsed from the load reply; onItemLongClick lets this user delete any
     * comment.
     */
    private NetUser targetUser = null;

    private NetTripManager tripManager;
    private LoadAnimationView loadingView;

    /**
     * Receives every UI update from the network callbacks by message code: 0 story loaded, 1
     * comment failed, 2 comment posted, 3 liked, 4 unliked, 5 deleted, 6 delete failed. Created in
     * a field initializer, it is bound to the looper of the thread that constructs the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Refreshes the title and like icon from the server values that loadComments
                    // stored before posting this message, then builds the adapter on the loaded
                    // list.
                    storyName.setText(tripName);
                    if (liked) {
                        likeButton.setImageResource(R.drawable.btn_like_passed);
                    } else {
                        likeButton.setImageResource(R.drawable.btn_spot_liked_normal);
                    }
                    adapter = new StoryCommentsAdapter(LifeStoriesCommentsActivity.this, comments);
                    adapter.setOnItemClickListener(LifeStoriesCommentsActivity.this);
                    adapter.setOnPhotoClcikListener(LifeStoriesCommentsActivity.this);
                    commentsList.setAdapter(adapter);

                    // Finds the comment named by commentsId and scrolls to it. Adapter rows run
                    // one ahead of list indexes, so a match at index 2 scrolls to row 3; with no
                    // id or no match the list stays at row 0.
                    int pos = 0;
                    if (!TextUtils.isEmpty(commentsId) && comments != null && comments.getComments() != null) {
                        for (int i = 0; i < comments.getComments().size(); i++) {
                            if (commentsId.equalsIgnoreCase(comments.getComments().get(i).getId())) {
                                pos = i + 1;
                                break;
                            }
                        }
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) commentsList.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(pos, 0);

                    // The like button stays disabled from initListeners until here, so a like or
                    // unlike is never sent before the server's liked state is known.
                    likeButton.setClickable(true);
                    break;
                case 1:
                    Utility.showToastText(getApplicationContext(), getString(R.string.comment_failed));
                    break;
                case 2:
                    Utility.showToast(getApplicationContext(), R.string.comment_success);
                    // Builds a local copy of the posted comment instead of reloading: the text is
                    // read again from the input, which still holds what was submitted, with the
                    // same reply prefix, and the id comes from the server reply.
                    SpotCommentBean comment = new SpotCommentBean();
                    comment.setContent(replyPrefix + VdsAgent.trackEditTextSilent(commentEdit).toString().trim());
                    comment.setTime(String.valueOf(System.currentTimeMillis()));
                    comment.setNetUser(userCenter.getNetUser());
                    comment.setId(msg.getData().getString("id"));

                    // New comments go to the top. Inserting at index 0 shifts every existing
                    // comment down by one, so a pending delete index is bumped to keep pointing at
                    // the same comment, for example 3 becomes 4.
                    if (adapter.getComments().getComments() != null) {
                        adapter.getComments().getComments().add(0, comment);
                        if (pendingDeletePosition >= 0) {
                            pendingDeletePosition++;
                        }
                    } else {
                        // With no list yet, a fresh one holding just this comment is installed.
                        List<SpotCommentBean> newComments = new ArrayList<SpotCommentBean>();
                        newComments.add(comment);
                        adapter.getComments().setComments(newComments);
                    }
                    // The shown count follows the list size rather than a server total.
                    adapter.getComments().setCommentCount(adapter.getComments().getComments().size());
                    adapter.notifyDataSetChanged();
                    commentsList.scrollToPosition(0);
                    // Clearing the input also fires afterTextChanged, which resets the hint and
                    // reply state too.
                    commentEdit.setText("");
                    commentEdit.setHint(getString(R.string.detail_comment_hint));
                    replyPrefix = "";
                    replyToId = "";
                    break;
                case 3:
                    // Puts the current user's avatar at the head of the like list, creating the
                    // list if the load returned none, and sets the like count to the new size.
                    likeButton.setImageResource(R.drawable.btn_like_passed);
                    List<SpotComment> likes = adapter.getComments().getLikes();
                    if (likes == null) {
                        likes = new ArrayList<SpotComment>();
                        adapter.getComments().setSpotLikes(likes);
                    }
                    SpotComment ownLike = new SpotComment();
                    ownLike.setAvatarUrl(userCenter.getNetUser().avatarNorm);
                    ownLike.setId(userCenter.getNetUser().id);
                    ownLike.setName(userCenter.getNetUser().name);
                    likes.add(0, ownLike);

                    adapter.getComments().setLikeCount(likes.size());
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    likeButton.setImageResource(R.drawable.btn_spot_liked_normal);
                    // Removes the first like whose id equals the current user's; the break right
                    // after remove ends the loop before the iterator is used again. The count is
                    // then taken from the list size.
                    List<SpotComment> likeList = adapter.getComments().getLikes();

                    for (SpotComment c : likeList) {
                        if (c.getId() == userCenter.getNetUser().id) {
                            likeList.remove(c);
                            break;
                        }
                    }

                    adapter.getComments().setLikeCount(likeList.size());
                    adapter.notifyDataSetChanged();
                    break;
                case 5:
                    // Removes the comment at pendingDeletePosition, which onItemLongClick set and
                    // message 2 keeps aligned, and recounts from the list size.
                    Utility.showToastText(getApplicationContext(), "删除成功");
                    List<SpotCommentBean> commentList = adapter.getComments().getComments();
                    commentList.remove(pendingDeletePosition);
                    adapter.getComments().setCommentCount(commentList.size());
                    adapter.notifyDataSetChanged();
                    break;
                case 6:
                    Utility.showToastText(getApplicationContext(), "删除失败");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before listeners are attached, and both before initData, which
        // writes to the title and like button and starts the load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_story_comments);
        initViews();
        initListeners();
        initData();
    }

    private void initViews() {
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        inputLayout = (RelativeLayout) findViewById(R.id.comment_edit_input);
        submitButton = (ImageButton) findViewById(R.id.comment_submit);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        likeButton = (ImageButton) findViewById(R.id.ib_story_like);
        storyName = (TextView) findViewById(R.id.tv_storys_name);
        loadingView = (LoadAnimationView) findViewById(R.id.view_cloud_loading);
        commentsList = (RecyclerView) findViewById(R.id.rv_story_comments_list);

        // Vertical list; message 0 later casts this manager back to LinearLayoutManager to scroll
        // to a given row.
        LinearLayoutManager manager = new LinearLayoutManager(LifeStoriesCommentsActivity.this);
        commentsList.setLayoutManager(manager);
        commentsList.setItemAnimator(new DefaultItemAnimator());
    }

    private void initData() {
        userCenter = UserCenter.getInstance(this);
        Intent intent = getIntent();
        // A missing commentCount extra leaves -1, which is what startActivity gives since it never
        // sets that extra.
        commentCount = intent.getIntExtra("commentCount", -1);
        tripId = intent.getStringExtra("tripId");
        tripName = intent.getStringExtra("tripName");
        // Title and like icon are shown from the extras at once, then replaced by server values in
        // message 0.
        if (!TextUtils.isEmpty(tripName)) {
            storyName.setText(tripName);
        }
        liked = intent.getBooleanExtra("like", false);
        if (liked) {
            likeButton.setImageResource(R.drawable.btn_like_passed);
        } else {
            likeButton.setImageResource(R.drawable.btn_spot_liked_normal);
        }
        commentsId = intent.getStringExtra("commentsId");

        tripManager = new NetTripManager(this);
        loadComments(tripId);
    }

    /**
     * Opens the screen without asking for a result and without a commentCount extra.
     */
    public static void startActivity(Context context, String tripId, String commentsId, String tripName, boolean like) {
        Intent intent = new Intent(context, LifeStoriesCommentsActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("tripName", tripName);
        intent.putExtra("commentsId", commentsId);
        intent.putExtra("like", like);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a result; the caller gets back the like flag and, on back press, the
     * final count minus the commentCount it passed in.
     */
    public static void startForResult(Activity activity, String tripId, String commentsId, String tripName, boolean like, int commentCount, int requestCode) {
        Intent intent = new Intent(activity, LifeStoriesCommentsActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("tripName", tripName);
        intent.putExtra("commentsId", commentsId);
        intent.putExtra("like", like);
        intent.putExtra("commentCount", commentCount);
        activity.startActivityForResult(intent, requestCode);
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        // Disabled until message 0 shows the loaded like state.
        likeButton.setClickable(false);

        // Tapping anywhere in the input area focuses the edit box and opens the keyboard.
        inputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                commentEdit.setFocusable(true);
                commentEdit.requestFocus();
                Utility.showInput(commentEdit, LifeStoriesCommentsActivity.this);
            }
        });

        commentsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * Callback method to be invoked when the RecyclerView has been scrolled. This will be
             * called after the scroll has completed.
             * <p>
             * This callback will also be called if visible item range changes after a layout
             * calculation. In that case, dx and dy will be 0.
             *
             * @param recyclerView The RecyclerView which scrolled.
             * @param dx           The amount of horizontal scroll.
             * @param dy           The amount of vertical scroll.
             */
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            /**
             * Callback method to be invoked when RecyclerView's scroll state changes.
             *
             * @param recyclerView The RecyclerView whose scroll state has changed.
             * @param newState     The updated scroll state. One of {@link #SCROLL_STATE_IDLE},
             *                     {@link #SCROLL_STATE_DRAGGING} or {@link #SCROLL_STATE_SETTLING}.
             */
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change hides the keyboard, so touching the list to scroll
                // dismisses it.
                Utility.hideKeyboard(commentEdit, LifeStoriesCommentsActivity.this);
            }
        });
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled and styled only while the trimmed text is non-empty. Emptying
                // the box also cancels any reply, so deleting the text of a reply turns the next
                // post back into a plain comment.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    submitButton.setClickable(true);
                    submitButton.setBackgroundResource(R.drawable.comment_submit_selector);
                } else {
                    commentEdit.setHint(getString(R.string.detail_comment_hint));
                    submitButton.setClickable(false);
                    replyPrefix = "";
                    replyToId = "";
                    submitButton.setBackgroundResource(R.drawable.submit_comment_disable);
                }
            }
        });
    }

    private void loadComments(String targetId) {
        // Loads comments, likes and story details for the trip. The loading view is shown on start
        // and hidden when any reply arrives. On status 0, comments, targetUser, liked and tripName
        // are set before message 0 is posted, so the handler sees them; any other status, an empty
        // reply or bad JSON leaves the screen as is, with the like button still disabled.
        tripManager.getRecommendationAndComment(targetId, 0, new HttpTask.EventListener() {
            @Override
            public void onStart(int task) {
                showLoading();
            }

            @Override
            public void onReturnValues(String value, int task, int tag) {
                hideLoading();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optInt("status") == 0) {
                            JSONObject jsData = object.optJSONObject("data");
                            comments = BeanFactory.parseSpotCommentList(jsData.toString());
                            JSONObject target = jsData.optJSONObject("target");
                            targetUser = BeanFactory.parseUser(target.optJSONObject("user").toString());
                            liked = target.optBoolean("is_liked");
                            tripName = target.optString("name");
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReturnBytes(byte[] value, int task, int tag) {

            }
        }, 100);
    }

    /**
     * Posts a comment or reply and re-enables the submit button on any reply. Status 0 posts
     * message 2 with the new comment's id in its bundle; any other status, an empty reply or bad
     * JSON posts message 1.
     */
    private void sendComment(String targetId, String comment, String replyUserId, int type) {
        tripManager.addTripComment(targetId, 0, comment, replyUserId, new HttpTask.EventListener() {
            @Override
            public void onStart(int task) {

            }

            @Override
            public void onReturnValues(String value, int task, int tag) {
                submitButton.setClickable(true);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optInt("status") == 0) {
                            JSONObject data = object.optJSONObject("data");
                            String id = data.optString("id");
                            Message message = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("id", id);
                            message.setData(bundle);
                            message.what = 2;
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(1);
                }

            }

            @Override
            public void onReturnBytes(byte[] value, int task, int tag) {

            }
        }, type);

    }

    /**
     * Deletes a comment by id. Only status 0 with data.success equal to 1 posts message 5; every
     * other outcome posts message 6.
     */
    private void deleteComment(String commentId) {
        tripManager.deleteTripComment(commentId, new HttpTask.EventListener() {
            @Override
            public void onStart(int task) {

            }

            @Override
            public void onReturnValues(String value, int task, int tag) {
                if (!TextUtils.isEmpty(value)) {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optInt("status") == 0) {
                            int success = object.optJSONObject("data").optInt("success");
                            if (success == 1) {
                                handler.sendEmptyMessage(5);
                            } else {
                                handler.sendEmptyMessage(6);
                            }
                        } else {
                            handler.sendEmptyMessage(6);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(6);
                    }
                } else {
                    handler.sendEmptyMessage(6);
                }
            }

            @Override
            public void onReturnBytes(byte[] value, int task, int tag) {

            }
        }, 3);

    }

    /**
     * Likes the story. Only status 0 with success 1 sets liked and posts message 3; any other
     * reply changes nothing and shows nothing.
     */
    private void likeComment(long targetId, int type) {
        tripManager.addRecommendation(targetId, type, 1, new HttpTask.EventListener() {
            @Override
            public void onStart(int task) {

            }

            @Override
            public void onReturnValues(String value, int task, int tag) {
                if (!TextUtils.isEmpty(value)) {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optInt("status") == 0) {
                            int succes = object.optJSONObject("data").optInt("success");
                            if (succes == 1) {
                                liked = true;
                                handler.sendEmptyMessage(3);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReturnBytes(byte[] value, int task, int tag) {

            }

        });
    }

    /**
     * Mirror of likeComment: on status 0 with success 1 it clears liked and posts message 4.
     */
    private void unlikeComment(long targetId, int type) {
        tripManager.removeRecommendation(targetId, type, 2, new HttpTask.EventListener() {
            @Override
            public void onStart(int task) {

            }

            @Override
            public void onReturnValues(String value, int task, int tag) {
                if (!TextUtils.isEmpty(value)) {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optInt("status") == 0) {
                            int succes = object.optJSONObject("data").optInt("success");
                            if (succes == 1) {
                                liked = false;
                                handler.sendEmptyMessage(4);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReturnBytes(byte[] value, int task, int tag) {

            }
        });
    }

    /**
     * Opens the given user's profile unless that user is the one signed in.
     */
    public void openUserProfile(long authorId, String authorName) {
        long uId = UserCenter.getInstance(this.getApplicationContext()).getNetUserId();
        if (uId != authorId) {
            UserInfoActivity.startUserInfo(this, authorId);
        }
    }

    @Override
    public void onUserClick(long userId, String name) {

        openUserProfile(userId, name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one goToLogin uses; after login returns with data, the user
        // center is fetched again so later checks see the new user.
        if (data != null) {
            if (requestCode == 100) {
                userCenter = UserCenter.getInstance(this);
            }
        }
    }

    /**
     * Starts login for a result under request code 100, which onActivityResult handles.
     */
    private void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),
                LoginActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.comment_submit:
                // A local user id of -1 means no one is signed in, so login opens instead of
                // posting.
                if (userCenter.getLocalUserId() == -1) {
                    goToLogin();
                    return;
                }
                if (!Utility.isNetworkConnected(getApplicationContext())) {
                    Utility.showToastText(getApplicationContext(), getString(R.string.http_error_netfailed));
                } else {
                    // Submit stays disabled until the server replies, so a double tap cannot post
                    // twice. The text sent is the reply prefix plus the trimmed input, and
                    // replyToId names the user replied to, or is empty.
                    if (!TextUtils.isEmpty(VdsAgent.trackEditTextSilent(commentEdit).toString().trim())) {
                        submitButton.setClickable(false);
                        Utility.hideKeyboard(commentEdit, this);

                        String comment = replyPrefix + VdsAgent.trackEditTextSilent(commentEdit).toString().trim();
                        sendComment(tripId, comment, replyToId, 1);
                        TCAgent.onEvent(this, getString(R.string.tc_event_click_newtripdiscuss));
                    }
                }
                break;
            case R.id.ib_back:
                // The back button returns only the like flag, while onBackPressed also returns the
                // change in comment count.
                Intent intent = new Intent();
                intent.putExtra("like", liked);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_story_like:
                if (userCenter.getLocalUserId() == -1) {
                    goToLogin();
                    return;
                }
                // tripId must parse as a long here. Which request is sent depends on the liked
                // flag as last confirmed by the server.
                if (liked) {
                    unlikeComment(Long.parseLong(tripId), 0);
                } else {
                    likeComment(Long.parseLong(tripId), 0);
                    TCAgent.onEvent(this, getString(R.string.tc_event_click_newtriplike),
                            getString(R.string.tc_label_InTripDiscussView));
                }
                break;
            default:
                break;
        }
    }

    /**
     * An Item has been clicked
     *
     * @param view clicked Item
     * @param pos  position
     */
    @Override
    public void onItemClick(View view, int pos) {
        // Adapter positions run one ahead of list indexes, so row 1 is the first comment. Tapping
        // a comment starts a reply to its author: the prefix becomes the hint and is put before
        // the text on submit.
        SpotCommentBean comment = comments.getComments().get(pos - 1);
        replyPrefix = getString(R.string.reply_people_spot, comment.getNetUser().name);
        replyToId = String.valueOf(comment.getNetUser().id);
        commentEdit.setHint(replyPrefix);
        commentEdit.requestFocus();
        Utility.showInput(commentEdit, LifeStoriesCommentsActivity.this);
    }

    /**
     * An Item has been long clicked
     *
     * @param view clicked Item
     * @param pos  position
     */
    @Override
    public void onItemLongClick(View view, int pos) {
        // Stores the list index for message 5. The delete dialog opens only for a signed-in user
        // who wrote the story or this comment; for anyone else the long press does nothing.
        pendingDeletePosition = pos - 1;
        SpotCommentBean comment = comments.getComments().get(pendingDeletePosition);
        if (userCenter.getLocalUserId() != -1) {
            if (userCenter.getNetUserId() == targetUser.id || userCenter.getNetUserId() == comment.getNetUser().id) {
                showDeleteDialog(comment);
            }
        }
    }

    /**
     * Builds and shows the confirm dialog. The negative button dismisses it; the positive one
     * sends the delete, or opens login if no user is signed in by then.
     */
    private void showDeleteDialog(final SpotCommentBean comment) {
        dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        dialog.setMessage("确定删除这个评论吗？");
        dialog.setTitle("提示");
        dialog.setIcon(0);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                if (LifeStoriesCommentsActivity.this.dialog.isShowing()) {
                    LifeStoriesCommentsActivity.this.dialog.dismiss();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.display_spot_delete), new DialogInterface.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                if (userCenter.getLocalUserId() == -1) {
                    goToLogin();
                } else {
                    deleteComment(comment.getId());
                }
            }
        });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    @Override
    public void onBackPressed() {
        // Returns the like flag and, once the adapter exists, the shown comment count minus the
        // count passed in, so 7 now and 5 passed gives 2. If the screen was opened without a
        // count, -1 is subtracted, giving one more than the shown count.
        Intent i = new Intent();
        i.putExtra("like", liked);
        if (adapter != null) {
            i.putExtra("commentCount", adapter.getComments().getCommentCount() - commentCount);
        }
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Goes through runOnUiThread, so the view changes run on the UI thread whichever thread the
     * network callback uses; hideLoading below does the same.
     */
    private void showLoading() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startLoading();
            }

        });
    }

    private void hideLoading() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
                loadingView.stopLoading();
            }

        });
    }
}
