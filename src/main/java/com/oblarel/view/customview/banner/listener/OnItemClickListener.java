package com.oblarel.view.customview.banner.listener;

/**
 * Told which banner page was tapped, by its position in the banner's data.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
