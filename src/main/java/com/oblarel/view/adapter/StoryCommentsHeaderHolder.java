/*
 * Looks up the header row's like count, liker avatar strip and comment count views once, for
 * StoryCommentsAdapter to fill on each bind.
 */
package com.oblarel.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.view.customview.RecommendationAvatarLayout;

public class StoryCommentsHeaderHolder extends StoryCommentsBaseHolder{
	public TextView likeCount;
	public RecommendationAvatarLayout likeAvatars;
	public TextView commentCount;
	
	public StoryCommentsHeaderHolder(View view) {
		super(view);
		likeCount = (TextView) view.findViewById(R.id.tv_storys_like_count);
		likeAvatars = (RecommendationAvatarLayout) view.findViewById(R.id.iv_like_user_photos);
		commentCount = (TextView) view.findViewById(R.id.tv_story_comment_count);
	}

}
