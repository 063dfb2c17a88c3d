package com.oblarel.view.adapter;

import android.view.View;

/**
 * The only row of an empty draft list; its layout is shown as inflated.
 */
public class DraftEmptyHolder extends DraftBoxBaseHolder {

    public DraftEmptyHolder(View itemView) {
        super(itemView);
    }
}
