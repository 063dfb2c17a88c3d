/*
 * Holds the views of one draft card in the draft list. DrafeBoxAdapter.bindHolder fills these
 * fields on each bind: sizes, text, cover image and the two click targets.
 */
package com.oblarel.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class DraftListHolder extends DraftBoxBaseHolder {

    public SimpleDraweeView coverImage;
    public TextView descText;
    public TextView timeText;
    /**
     * Its margins, width, height and click listener are all rewritten on each bind.
     */
    public RelativeLayout cardLayout;
    public ImageView deleteIcon;
    /**
     * Its height is set to match cardLayout's on each bind: dipToPx(158) without a cover and
     * dipToPx(128) with one.
     */
    public RelativeLayout rootLayout;

    public DraftListHolder(View itemView) {
        super(itemView);
        coverImage = (SimpleDraweeView)itemView.findViewById(R.id.sdv_draft_cover);
        descText = (TextView)itemView.findViewById(R.id.tv_draft_des);
        timeText = (TextView)itemView.findViewById(R.id.tv_draft_time);
        cardLayout = (RelativeLayout)itemView.findViewById(R.id.layout_draft_card);
        deleteIcon = (ImageView)itemView.findViewById(R.id.iv_delete_draft);
        rootLayout = (RelativeLayout)itemView.findViewById(R.id.layout_root);
    }
}
