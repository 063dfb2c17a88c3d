/*
 * Caches the header row of a user info list: a title text with id trip_title and a count text with
 * id tv_trip_count. The IUserInfoUiController passed to the constructor is kept in a
 * package-visible field alongside the two views.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ViewHolderListHeader extends RecyclerView.ViewHolder {

    public TextView titleText;
    public TextView countText;
    private MyClickListener clickListener;
    IUserInfoUiController controller;

    public ViewHolderListHeader(IUserInfoUiController controller, View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.trip_title);
        countText = (TextView) itemView.findViewById(R.id.tv_trip_count);
        clickListener = new MyClickListener();
        this.controller = controller;
    }

    class MyClickListener implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            // Each click is reported to VdsAgent before the id switch.
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
            }
        }
    }
}
