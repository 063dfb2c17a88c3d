package com.oblarel.view.customview.banner.holder;

import android.content.Context;
import android.view.View;

/**
 * Builds the view of one banner page and fills it with that page's data.
 */
public interface Holder<T> {
    View createView(Context context);

    void updateUI(Context context, int position, T data);
}
