/*
 * Holds the three views of an image cell for a RecyclerView: the thumbnail, the check icon and a
 * selected-state overlay. Each is found once when the holder is built, so binding code reuses
 * them.
 */
package com.oblarel.life;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.oblarel.R;
import com.oblarel.gallery.RecyclingImageView;

public class LSImageViewHolder extends RecyclerView.ViewHolder {
    public RecyclingImageView image;
    public ImageView checkIcon;
    public View selectedOverlay;

    public LSImageViewHolder(View itemView) {
        super(itemView);
        image = (RecyclingImageView)itemView.findViewById(R.id.ls_grid_img);
        checkIcon = (ImageView) itemView.findViewById(R.id.ls_grid_check);
        selectedOverlay = itemView.findViewById(R.id.ls_img_selected);
    }
}
