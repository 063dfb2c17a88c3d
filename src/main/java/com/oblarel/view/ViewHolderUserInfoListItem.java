/*
 * Holds the views of one trip card, looked up once in the constructor so the adapter can bind each
 * recycled card without searching its layout again.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Trip card of a user's trip list (view type 3). The cover, its overlay and the card itself sit in
 * RelativeLayouts, since the adapter sets RelativeLayout.LayoutParams on them.
 */
public class ViewHolderUserInfoListItem extends RecyclerView.ViewHolder {
    public RelativeLayout cardLayout;
    public SimpleDraweeView coverImage;
    /**
     * Overlay, shade and cache tag are kept as plain View, so only View-level properties such as
     * visibility can be set on them without a cast.
     */
    public View coverOverlay;
    public View shadeView;
    public ImageView badgeImage;
    public View cacheTag;
    public TextView nameText;
    public TextView dateText;
    public TextView dayCountText;
    public TextView pointCountText;
    public TextView viewCountText;
    public ImageView privateIcon;
    public ImageView likeIcon;
    public TextView likeCountText;
    public ImageView commentIcon;
    public TextView commentCountText;
    public View sectionBottom;

    /**
     * Each lookup searches itemView; an id missing from the inflated layout leaves its field null,
     * and a view of another class than the cast throws ClassCastException here rather than at bind
     * time.
     */
    public ViewHolderUserInfoListItem(View itemView) {
        super(itemView);
        // The card is the only field typed as RelativeLayout, so its layout params can be read as
        // RelativeLayout.LayoutParams without a further cast.
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.rl_trip_card);
        coverImage = (SimpleDraweeView) itemView.findViewById(R.id.ivCover);
        coverOverlay = itemView.findViewById(R.id.v_cover_overlay);
        shadeView = itemView.findViewById(R.id.ivLeftShade);
        badgeImage = (ImageView) itemView.findViewById(R.id.ivBest);
        cacheTag = itemView.findViewById(R.id.tv_cache_tag);
        nameText = (TextView) itemView.findViewById(R.id.tvName);
        dateText = (TextView) itemView.findViewById(R.id.tvDate);
        dayCountText = (TextView) itemView.findViewById(R.id.tvDays);
        pointCountText = (TextView) itemView.findViewById(R.id.tv_point_count);
        viewCountText = (TextView) itemView.findViewById(R.id.tvViewCount);
        privateIcon = (ImageView) itemView.findViewById(R.id.iv_private);
        likeIcon = (ImageView) itemView.findViewById(R.id.iv_like_icon);
        likeCountText = (TextView) itemView.findViewById(R.id.tv_like_count);
        commentIcon = (ImageView) itemView.findViewById(R.id.iv_comment_icon);
        commentCountText = (TextView) itemView.findViewById(R.id.tv_comment_count);
        sectionBottom = itemView.findViewById(R.id.v_section_bottom);
    }
}
