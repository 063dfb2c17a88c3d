/*
 * Header row for another user's profile: adds follow, followed and private-message views to the
 * fields from BaseViewHolderHeader. One listener is attached to those three views and to the
 * avatar, and dispatches by id to the inherited userInfoController: avatar to onUserPhotoClicked,
 * follow to onFollowUserClicked with the clicked view, followed to onFollowedClicked, private
 * message to onPrivateMessageClicked.
 */
package com.oblarel.view;

import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ViewHolderOtherHeader extends BaseViewHolderHeader{
    public TextView followButton;
    public TextView followedView;
    public TextView privateMessageView;

    public ViewHolderOtherHeader(IUserInfoUiController controller, View itemView) {
        super(itemView, controller);
        followButton = (TextView) itemView.findViewById(R.id.user_follow);
        followedView = (TextView) itemView.findViewById(R.id.user_followed);
        privateMessageView = (TextView) itemView.findViewById(R.id.user_private_msg);

        // Unlike the own-profile header, the row itself gets no listener here, so clicks on empty
        // header space do nothing.
        clickListener = new ViewHolderOtherHeader.MyClickListener();
        followButton.setOnClickListener(clickListener);
        followedView.setOnClickListener(clickListener);
        privateMessageView.setOnClickListener(clickListener);
        // avatarImage is not looked up here, so it must already be set when the base constructor
        // returns.
        avatarImage.setOnClickListener(clickListener);
    }

    private ViewHolderOtherHeader.MyClickListener clickListener;

    class MyClickListener implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            // Every click is reported to VdsAgent first; ids outside the four cases do nothing
            // more.
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.ivAvatars:
                    userInfoController.onUserPhotoClicked(v);
                    break;
                case R.id.user_follow:
                    userInfoController.onFollowUserClicked(v);
                    break;
                case R.id.user_followed:
                    userInfoController.onFollowedClicked();
                    break;
                case R.id.user_private_msg:
                    userInfoController.onPrivateMessageClicked();
                    break;
            }
        }
    }
}
