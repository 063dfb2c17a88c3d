/*
 * Drives a RecyclerView for a story's likes and comments: position 0 is a header with the like
 * count, comment count and liker avatars, and each later position is one comment.
 * onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder, which switch on
 * the type from getItemViewType. Avatar taps, in the header and on comment rows, reach the
 * AdapterClickCallback as a user id and name. Row taps reach the OnItemClickListener that each
 * content holder gets when it is created.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.bean.SpotComment;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.Utility;
import com.oblarel.view.SpotCommentBean;
import com.oblarel.view.SpotCommentList;
import com.oblarel.view.customview.RecommendationAvatarLayout;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class StoryCommentsAdapter extends RecyclerView.Adapter {
	private SpotCommentList comments;
	private Context context;
	private OnItemClickListener itemClickListener;
	private AdapterClickCallback clickCallback;
	/**
	 * Avatar edge in pixels, worked out once from 36 dp in the constructor and reused for every
	 * comment row.
	 */
	private int avatarSize;
	private final int TYPE_HEADER = 0;
	private final int TYPE_CONTENT = 1;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createHolder only builds StoryCommentsBaseHolder subclasses.
		bindHolder((StoryCommentsBaseHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public StoryCommentsAdapter(Context context, SpotCommentList comments) {
		this.context = context;
		this.comments = comments;
		avatarSize = Utility.dipToPx(this.context, 36f);
	}

	public SpotCommentList getComments() {
		return comments;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int postion);

		void onItemLongClick(View view, int postion);
	}

	public void setOnPhotoClcikListener(AdapterClickCallback clickCallback) {
		this.clickCallback = clickCallback;
	}

	public interface AdapterClickCallback {
		void onUserClick(long userId, String userName);
	}

	@Override
	public int getItemCount() {
		// One extra item for the header, so 4 comments give 5 items; a null list shows nothing,
		// not even the header.
		return comments == null ? 0 : comments.getCommentCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_CONTENT;
	}

	/**
	 * The item listener is read here and stored in each content holder, so setOnItemClickListener
	 * has to be called before rows are created; later calls do not reach existing holders. A view
	 * type other than the two constants yields null, and getItemViewType produces only those two.
	 */
	public StoryCommentsBaseHolder createHolder(ViewGroup parent, int viewType) {
		StoryCommentsBaseHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		switch (viewType) {
		case TYPE_HEADER:
			View headerView = inflater
					.inflate(R.layout.item_storys_like, parent, false);
			holder = new StoryCommentsHeaderHolder(headerView);
			break;
		case TYPE_CONTENT:
			View contentView = inflater.inflate(R.layout.item_storys_comments,
					parent, false);
			holder = new StoryCommentsContentHolder(contentView,
					itemClickListener);
			break;
		}
		return holder;
	}

	public void bindHolder(StoryCommentsBaseHolder holder, final int position) {
		switch (holder.getItemViewType()) {
		case TYPE_HEADER:
			StoryCommentsHeaderHolder headerHolder = (StoryCommentsHeaderHolder) holder;
			SpannableString likeSpanStr = new SpannableString(
					comments.getLikeCount()
							+ context.getString(R.string.story_like_count));
			ForegroundColorSpan likeColorSpan = new ForegroundColorSpan(
					Color.parseColor("#5c5c5c"));
			// The span covers all but the last three characters; a 10-character text gets its
			// first 7 colored and the last 3 left out of this span.
			likeSpanStr.setSpan(likeColorSpan, 0, likeSpanStr.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			headerHolder.likeCount.setText(likeSpanStr);
			SpannableString commentSpanStr = new SpannableString(
					comments.getCommentCount()
							+ context.getString(R.string.story_comments_count));
			// The same span object is set on the comment text too, with the same
			// all-but-last-three range.
			commentSpanStr.setSpan(likeColorSpan, 0,
					commentSpanStr.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			headerHolder.commentCount.setText(commentSpanStr);
			// With no likes the avatar strip is removed from layout; otherwise its avatars and
			// click listener are set again on every bind.
			if (comments.getLikeCount() == 0) {
				headerHolder.likeAvatars.setVisibility(View.GONE);
			} else {
				headerHolder.likeAvatars.setVisibility(View.VISIBLE);
				headerHolder.likeAvatars.showAvatars(comments.getLikeUsers(),
						comments.getLikeCount());
				headerHolder.likeAvatars
						.setmListener(new RecommendationAvatarLayout.OnAvatarClickListener() {

							@Override
							public void onAvatarClick(SpotComment user) {
								if (clickCallback != null) {
									clickCallback.onUserClick(user.getUserId(),
											user.getUserName());
								}
							}
						});
			}
			break;
		case TYPE_CONTENT:
			StoryCommentsContentHolder contentHolder = (StoryCommentsContentHolder) holder;
			// Comment rows are shifted by one for the header, so position 3 reads list index 2;
			// the list must hold at least getCommentCount entries.
			final SpotCommentBean comment = comments.getCommentList().get(
					position - 1);
			// Without an avatar URL the bundled avatar drawable is shown at the same size.
			if (!TextUtils.isEmpty(comment.getUser().avatarNorm)) {
				Uri uri = ImageManager.getRemoteUri(comment.getUser().avatarNorm);
				ImageManager.displayImage(contentHolder.avatar, uri, avatarSize,
						avatarSize, false);
			} else {
				Uri uri = ImageManager.getResourceUri(context.getPackageName(),
						R.drawable.avatar);
				ImageManager.displayImage(contentHolder.avatar, uri, avatarSize,
						avatarSize, false);
			}
			String commentStr = "<font color='#5C5C5C'> " + comment.getContent()
					+ "</font>";
			// Name and comment pass through Html.fromHtml, so the comment appears after the name
			// and two spaces in the font color set above.
			contentHolder.content.setText(Html.fromHtml(comment.getUser().name
					+ ":  " + commentStr));
			// When set, createdTime must be a decimal string, since Long.valueOf throws
			// NumberFormatException otherwise; when empty, the time view is not updated.
			if (!TextUtils.isEmpty(comment.getCreatedTime())) {
				contentHolder.time.setText(Utility.formatRelativeTime(context,
						Long.valueOf(comment.getCreatedTime())));
			}
			// Copied into finals so the avatar listener, replaced on every bind, reports the user
			// of the comment bound here.
			final long userId = comment.getUser().id;
			final String userName = comment.getUser().name;
			contentHolder.avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					// Reports the click to the GrowingIO agent before the callback runs.
					VdsAgent.onClick(this, v);
					if (clickCallback != null) {
						clickCallback.onUserClick(userId, userName);
					}
				}
			});
			break;
		default:
			break;
		}
	}

}
