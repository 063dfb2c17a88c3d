package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;

/**
 * Row holding the user description text and image.
 */
public class ViewHolderOtherDesc extends RecyclerView.ViewHolder {
    public TextView descView;
    public ImageView descImage;

    public ViewHolderOtherDesc(View itemView) {
        super(itemView);
        descView = (TextView) itemView.findViewById(R.id.tv_user_desc);
        descImage = (ImageView) itemView.findViewById(R.id.iv_user_desc);
    }
}
