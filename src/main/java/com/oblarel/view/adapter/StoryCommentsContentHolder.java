/*
 * Holds the avatar, text and time views of one comment row for StoryCommentsAdapter, which fills
 * them in bindHolder. The listener is fixed when the holder is built, and both row listeners are
 * attached once in the constructor, so a reused holder keeps them.
 */
package com.oblarel.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Comment row holder; a tap or long tap anywhere on the row goes to the adapter's item listener
 * with its adapter position.
 */
public class StoryCommentsContentHolder extends StoryCommentsBaseHolder {

	public SimpleDraweeView avatar;
	public TextView content;
	public TextView time;
	private StoryCommentsAdapter.OnItemClickListener itemClickListener;

	public StoryCommentsContentHolder(View view,
			StoryCommentsAdapter.OnItemClickListener itemClickListener) {
		super(view);
		avatar = (SimpleDraweeView) view.findViewById(R.id.iv_user_header);
		content = (TextView) view.findViewById(R.id.tv_comment_content);
		time = (TextView) view.findViewById(R.id.tv_comments_time);
		this.itemClickListener = itemClickListener;
		setListeners(view);
	}

	private void setListeners(View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The position is read at tap time, so it reflects the row's current place, with
				// the header counted at 0.
				itemClickListener.onItemClick(v, getAdapterPosition());
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				itemClickListener.onItemLongClick(v, getAdapterPosition());
				// Returning true consumes the long press, so the plain click handler does not also
				// fire for it.
				return true;
			}
		});
	}
}
