/*
 * Caches a comment row's views for a RecyclerView: comment text, private comment text, time,
 * avatar, star rating, shadow and product title, each looked up once per holder. Every view is
 * exposed under two field names, so writing through either name changes the same view.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.view.customview.OblaRelRatingBar;
import com.facebook.drawee.view.SimpleDraweeView;

public class ViewHolderComment extends RecyclerView.ViewHolder {
    public View topContentView;
    public View secondContentView;
    public TextView commentView;
    public TextView privateCommentView;
    public TextView commentTimeView;
    public SimpleDraweeView headerImage;
    public OblaRelRatingBar ratingBar;
    public View shadowView;
    public TextView productTitleView;

    // The same views under the names the user info list binds them by
    public View commentLayout;
    public TextView commentText;
    public OblaRelRatingBar starView;
    public SimpleDraweeView avatarImage;
    public TextView timeText;
    public View divider;
    public TextView labelText;

    public ViewHolderComment(View itemView) {
        super(itemView);
        // findViewById returns null for an id missing from the inflated layout, leaving that field
        // and its alias null.
        topContentView = itemView.findViewById(R.id.top_content);
        secondContentView = itemView.findViewById(R.id.second_content);
        commentView = (TextView) itemView.findViewById(R.id.tv_comment);
        privateCommentView = (TextView) itemView.findViewById(R.id.tv_comment_private);
        commentTimeView = (TextView) itemView.findViewById(R.id.tv_comment_time);
        headerImage = (SimpleDraweeView) itemView.findViewById(R.id.tv_header);
        ratingBar = (OblaRelRatingBar) itemView.findViewById(R.id.tv_star);
        shadowView = itemView.findViewById(R.id.shadow);
        productTitleView = (TextView) itemView.findViewById(R.id.tv_product_title);
        // These aliases must come after the lookups above; assigned earlier they would copy null.
        commentLayout = topContentView;
        commentText = commentView;
        starView = ratingBar;
        avatarImage = headerImage;
        timeText = commentTimeView;
        divider = shadowView;
        labelText = productTitleView;
    }
}
