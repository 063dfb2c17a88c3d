/*
 * Inflates a reload-button layout into itself and turns taps on that button into
 * OnReloadListener.onReload calls. All three constructors run the same initView, so the view works
 * whether built in code or from XML. The listener field is read at click time, and while it is
 * null taps do nothing.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ReloadView extends LinearLayout{

    private OnReloadListener listener;

    private Button reloadButton;

    public ReloadView(Context context) {
        super(context);
        initView(context);
    }

    public ReloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ReloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this layout makes the inflated children its direct content, and v is this
        // layout itself, so the button lookup searches it.
        View v = inflater.inflate(R.layout.view_webview_reload, this, true);
        reloadButton = (Button) v.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (listener != null) {
                    listener.onReload();
                }
            }
        });
    }

    public void setOnReloadListener(OnReloadListener listener) {
        this.listener = listener;
    }

    public static interface OnReloadListener {
        public void onReload();
    }

}
