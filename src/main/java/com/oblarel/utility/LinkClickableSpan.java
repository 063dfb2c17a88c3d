package com.oblarel.utility;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.oblarel.view.WebViewActivity;

/**
 * A link to one of the app's web pages inside text; a tap opens it in the in-app browser.
 */
public class LinkClickableSpan extends ClickableSpan {
    private final String url;
    private final Context context;

    public LinkClickableSpan(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        String target = url.contains("://") ? url : "http://" + url;
        WebViewActivity.start(context, target);
    }
}
