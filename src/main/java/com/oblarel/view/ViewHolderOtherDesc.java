/*
 * Caches a profile description row: the signature text with id tv_user_desc and the gender image
 * with id iv_user_desc.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;

public class ViewHolderOtherDesc extends RecyclerView.ViewHolder {
    public TextView signatureText;
    public ImageView genderImage;

    public ViewHolderOtherDesc(View itemView) {
        super(itemView);
        signatureText = (TextView) itemView.findViewById(R.id.tv_user_desc);
        genderImage = (ImageView) itemView.findViewById(R.id.iv_user_desc);
    }
}
