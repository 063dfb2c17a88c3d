/*
 * Popup window that wraps the pop_draft_box layout at its own content size. setDraftNum fills in
 * the count text. A tap anywhere on the content calls the LaunchDraftView given to setLaunch.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblarel.R;

/**
 * Small popup telling how many drafts are saved; tapping it opens the draft box.
 */
public class DraftBoxPop extends PopupWindow {

    private final Context context;
    private final TextView numberView;
    private LaunchDraftView launch;

    public DraftBoxPop(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_draft_box, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        View content = getContentView();
        numberView = (TextView) content.findViewById(R.id.tv_draft_box_num);
        // The listener reads the launch field when the tap happens, so setLaunch may be called
        // after construction. With no launch set, a tap does nothing.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (launch != null) {
                    launch.launchDraftView();
                }
            }
        });
    }

    public void setLaunch(LaunchDraftView launch) {
        this.launch = launch;
    }

    public void setDraftNum(int draftNum) {
        // Formats the number into the draft_box_count string, so the text follows the count passed
        // in.
        numberView.setText(context.getString(R.string.draft_box_count, draftNum));
    }

    public interface LaunchDraftView {
        void launchDraftView();
    }
}
