package com.oblarel.view.adapter;

import android.view.View;

/**
 * First row of a non-empty draft list; its layout is shown as inflated.
 */
public class DraftHeaderHolder extends DraftBoxBaseHolder {

    public DraftHeaderHolder(View itemView) {
        super(itemView);
    }
}
