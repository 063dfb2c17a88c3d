/*
 * ViewHolder for the user header. It looks up the header views once and sends taps on the fans
 * container, follow container and level text to the IUserInfoUiController passed in. One listener
 * serves all three views and picks the callback from the tapped view's id. Filling in text and
 * images is left to callers through the public view fields.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 用户信息头 ViewHolder
 */

public class BaseViewHolderHeader extends RecyclerView.ViewHolder {

    public TextView fansCountText;
    public TextView nameText;
    public TextView descText;
    public TextView followsCountText;
    public RelativeLayout fansContainer;
    public RelativeLayout followContainer;
    public SimpleDraweeView avatarImage;
    public ImageView verifiedIcon;
    public TextView levelText;
    public SimpleDraweeView coverImage;
    public View coverShade;

    /**
     * Called only when a tap happens, so it must be non-null by the first click on any of the
     * three views.
     */
    protected IUserInfoUiController userInfoController;
    private MyClickListener clickListener;
    public BaseViewHolderHeader(View itemView, IUserInfoUiController userInfoController) {
        super(itemView);
        this.userInfoController = userInfoController;
        fansCountText = (TextView)itemView.findViewById(R.id.fans);
        nameText = (TextView)itemView.findViewById(R.id.tvUserName);
        descText = (TextView)itemView.findViewById(R.id.user_des);
        followsCountText = (TextView)itemView.findViewById(R.id.follows);
        fansContainer = (RelativeLayout)itemView.findViewById(R.id.fans_container);
        followContainer = (RelativeLayout)itemView.findViewById(R.id.follow_container);
        avatarImage = (SimpleDraweeView)itemView.findViewById(R.id.ivAvatars);
        verifiedIcon = (ImageView)itemView.findViewById(R.id.im_v);
        levelText = (TextView)itemView.findViewById(R.id.user_level);
        coverImage = (SimpleDraweeView)itemView.findViewById(R.id.user_info_cover);
        coverShade = itemView.findViewById(R.id.user_info_cover_shadow);
        // One listener instance is shared by the three views; onClick tells them apart by view id.
        clickListener = new MyClickListener();
        fansContainer.setOnClickListener(clickListener);
        followContainer.setOnClickListener(clickListener);
        levelText.setOnClickListener(clickListener);
    }

    class MyClickListener implements View.OnClickListener{

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Any other id does nothing; only the three views above have this listener registered.
            switch (v.getId()){
                case R.id.fans_container:
                    userInfoController.onFansClick();
                    break;
                case R.id.user_level:
                    userInfoController.onLevelClick();
                    break;
                case R.id.follow_container:
                    userInfoController.onFollowsClick();
                    break;
            }
        }
    }

}
