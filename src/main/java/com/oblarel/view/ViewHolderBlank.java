/*
 * Holds a recycled list row whose only looked-up child, the view with id blank, is exposed as
 * blankView.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.oblarel.R;

public class ViewHolderBlank extends RecyclerView.ViewHolder {
    public View blankView;
    public ViewHolderBlank(View itemView) {
        super(itemView);
        blankView = itemView.findViewById(R.id.blank);
    }
}
