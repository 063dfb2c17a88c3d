/*
 * Fills this LinearLayout with one inflated avatar view per comment, loading each profile image at
 * a fixed 38dp size. Taps on an avatar are forwarded to an OnAvatarClickListener together with
 * that avatar's SpotComment. showAvatars rebuilds the children from scratch on every call. The
 * listener is looked up at tap time, so it can be set before or after the avatars are shown.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.SpotComment;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.Utility;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class RecommendationAvatarLayout extends LinearLayout {

    /**
     * Upper bound on shown avatars; it is a non-final static, so a change reaches every instance.
     */
    public static int MAX_AVATARS = 7;

    private Context context;
    private LayoutInflater inflater;
    private int avatarSize;
    private OnAvatarClickListener listener;

    public RecommendationAvatarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pixel size used for every image request, computed once from 38dp.
        avatarSize = Utility.dipToPx(context, 38.0F);
    }

    /**
     * 头部头像
     * @param spotComments
     * @param avatarCount
     */
    public void showAvatars(List<SpotComment> spotComments,int avatarCount) {
        // Clamps the count, so asking for 10 shows 7. The list must hold at least the clamped
        // count or get(i) throws; a zero or negative count leaves the layout empty.
        if (avatarCount > MAX_AVATARS) {
            avatarCount = MAX_AVATARS;
        }
        // Clears earlier avatars so repeated calls replace rather than append.
        removeAllViews();

        for (int i = 0; i < avatarCount; i++) {

            RelativeLayout avatarLayout = (RelativeLayout) inflater
                    .inflate(R.layout.comments_header_avatar, null);
            SimpleDraweeView ivAvatar = (SimpleDraweeView) avatarLayout
                    .findViewById(R.id.ivAvatar);
            String profileImageUrl = spotComments.get(i).getProfileImageUrl();

            // A null or empty URL takes the fallback path with the default avatar drawable instead
            // of parsing a missing address.
            if (!TextUtils.isEmpty(profileImageUrl)) {
                ImageManager.displayImage(ivAvatar,R.drawable.avatar, Uri.parse(profileImageUrl),avatarSize,avatarSize,false);
            } else {
                ImageManager.loadFallbackImage(ivAvatar, R.drawable.avatar, Uri.parse("oblarel"),avatarSize, avatarSize,false);
            }
            // Each listener holds its own comment, so a tap reports the comment at the same index
            // as the avatar.
            ivAvatar.setOnClickListener(new ClickListener(spotComments.get(i)));

            addView(avatarLayout);

            requestLayout();
        }
    }

    public OnAvatarClickListener getmListener() {
        return listener;
    }

    public void setmListener(OnAvatarClickListener l) {
        this.listener = l;
    }

    class ClickListener implements OnClickListener {

        private SpotComment spotComment;

        public ClickListener(SpotComment spotComment) {
            this.spotComment = spotComment;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Taps made before a listener is set are ignored.
            if (listener != null) {
                listener.onAvatarClick(spotComment);
            }
        }

    }

    public interface OnAvatarClickListener {
        public void onAvatarClick(SpotComment spotComment);
    }
}
