package com.oblarel.life;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of the empty padding row at the end of the selection grid; the adapter sizes its view.
 */
public class LSPaddingViewHolder extends RecyclerView.ViewHolder {

    public LSPaddingViewHolder(View itemView) {
        super(itemView);
    }
}
