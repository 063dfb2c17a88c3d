/*
 * Fills the header of the signed-in user's own profile list: besides fields inherited from
 * BaseViewHolderHeader it finds fans and follows counts, name, description, avatar, two
 * containers, and a message entry with an unread count and dot. One listener instance serves the
 * message entry, the avatar and the whole row, routing each click by view id to the inherited
 * userInfoController.
 */
package com.oblarel.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ViewHolderMyHeader extends BaseViewHolderHeader {
    public TextView messageView;
    public TextView messageCountText;
    public View unreadDot;

    public ViewHolderMyHeader(IUserInfoUiController controller, View itemView) {
        super(itemView, controller);
        fansCountText = (TextView) itemView.findViewById(R.id.fans);
        nameText = (TextView) itemView.findViewById(R.id.tvUserName);
        descText = (TextView) itemView.findViewById(R.id.user_des);
        messageView = (TextView) itemView.findViewById(R.id.user_message);
        messageCountText = (TextView) itemView.findViewById(R.id.user_msg_count);
        unreadDot = itemView.findViewById(R.id.user_msg_dot);
        followsCountText = (TextView) itemView.findViewById(R.id.follows);
        fansContainer = (RelativeLayout) itemView.findViewById(R.id.fans_container);
        followContainer = (RelativeLayout) itemView.findViewById(R.id.follow_container);
        avatarImage = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatars);
        // The listener is created after the lookups, so the views it is attached to below are
        // already set.
        clickListener = new ViewHolderMyHeader.MyClickListener();
        messageView.setOnClickListener(clickListener);
        avatarImage.setOnClickListener(clickListener);
        // Clicks on the row itself reach onHeaderClicked through the user_info_header case, which
        // matches only when the inflated row carries that id.
        itemView.setOnClickListener(clickListener);
    }
    private ViewHolderMyHeader.MyClickListener clickListener;

    class MyClickListener implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Clicks on views with other ids pass through the switch with only the VdsAgent
            // report.
            switch (v.getId()) {
                case R.id.user_info_header:
                    userInfoController.onHeaderClicked();
                    break;
                case R.id.ivAvatars:
                    userInfoController.onUserPhotoClicked(v);
                    break;
                case R.id.user_message:
                    userInfoController.onMessageClicked();
                    break;
            }
        }
    }
}
