/*
 * Caches a search-result row that shows two products side by side, each half with its own
 * container, image, title text, star-and-comment text, country and price. rootView is the row
 * itself, and each side's views are found by separate ids so an adapter can fill each half on its
 * own.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ViewHolderDestinationSearchResultProduct extends RecyclerView.ViewHolder {
    public View rootView;
    public RelativeLayout leftContainer;
    public RelativeLayout rightContainer;
    public SimpleDraweeView leftImage;
    public SimpleDraweeView rightImage;
    public TextView leftText;
    public TextView rightText;
    public TextView leftStartAndComment;
    public TextView rightStartAndComment;
    public TextView leftCountry;
    public TextView rightCountry;
    public TextView leftPrice;
    public TextView rightPrice;

    public ViewHolderDestinationSearchResultProduct(View itemView) {
        super(itemView);
        rootView = itemView;
        leftContainer = (RelativeLayout) itemView.findViewById(R.id.ll_left);
        rightContainer = (RelativeLayout) itemView.findViewById(R.id.ll_right);
        leftImage = (SimpleDraweeView) itemView.findViewById(R.id.left_simple);
        rightImage = (SimpleDraweeView) itemView.findViewById(R.id.right_simple);
        // The left title uses the plain id text while the right uses text_right; left and right
        // ids do not follow one pattern, so match them by id rather than by name.
        leftText = (TextView) itemView.findViewById(R.id.text);
        rightText = (TextView) itemView.findViewById(R.id.text_right);
        leftStartAndComment = (TextView) itemView.findViewById(R.id.start_and_comment);
        rightStartAndComment = (TextView) itemView.findViewById(R.id.right_start_and_comment);
        leftCountry = (TextView) itemView.findViewById(R.id.tv_country);
        rightCountry = (TextView) itemView.findViewById(R.id.tv_country_right);
        leftPrice = (TextView) itemView.findViewById(R.id.tv_price);
        rightPrice = (TextView) itemView.findViewById(R.id.tv_price_right);
    }
}
