/*
 * Shows another user's profile screen: a drop-down menu with block, like and comment entries,
 * bottom dialogs for follow, add-friend and cancel-friend choices, and a full-screen avatar
 * preview that grows out of a tapped view. Each user action is passed to the
 * IUserInfoUiController, usually with the tapped row position, and the controller calls the public
 * show methods here in response. Showing and hiding the avatar share the animating flag and
 * anchorView, so a hide reverses the last show and any call made while an animation runs is
 * dropped. The preview views come from a ViewStub that is inflated on first use.
 */
package com.oblarel.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.materialpicker.Utils;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.view.customview.PopDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class UserInfoOtherUi extends UserInfoBaseUi {
    private MyOnClickListener menuClickListener;
    private PopupWindow menuPopup;
    private PopDialog itemDialog, friendCancelDialog, addFriendDialog;
    private TextView blockText;
    /**
     * Only looked up in initViews; avatarLayout and avatarView stay null until ensureAvatarView
     * inflates this stub.
     */
    private ViewStub avatarStub;
    private RelativeLayout avatarLayout;
    private SimpleDraweeView avatarView;
    /**
     * Set when an avatar animation starts and cleared in its end listener; while it is true,
     * animateAvatar returns at once.
     */
    private boolean animating = false;
    /**
     * Anchor of the most recent avatar animation, reused by hideAvatarPreview so the image shrinks
     * back into the view it grew from.
     */
    private View anchorView;

    public UserInfoOtherUi(Activity activity, IUserInfoUiController controller) {
        super(activity, controller);

        // initPopupMenu runs after the base constructor and uses backButton and hideUserButton
        // inherited from UserInfoBaseUi.
        initPopupMenu();
    }

    @Override
    protected void initViews() {
        super.initViews();

        avatarStub = (ViewStub) findViewById(R.id.vs_user_avatar);
    }

    private void initPopupMenu() {
        // Both title-bar buttons are forced visible on this screen; the hide-user button does not
        // open the menu itself but tells the controller through onMoreMenuClicked.
        backButton.setVisibility(View.VISIBLE);
        hideUserButton.setVisibility(View.VISIBLE);
        hideUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                controller.onMoreMenuClicked();
            }
        });

        menuClickListener = new MyOnClickListener();

        View menuView = LayoutInflater.from(activity).inflate(R.layout.other_pop_menu, null);
        menuView.findViewById(R.id.tv_block_user).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.user_menu_like).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.user_menu_comment).setOnClickListener(menuClickListener);
        // The same tv_block_user view is both a click target and the label that showMenu rewrites
        // each time the menu opens.
        blockText = (TextView) menuView.findViewById(R.id.tv_block_user);
        // A focusable popup sized to its content, so it takes touch and key focus while open.
        menuPopup = new PopupWindow(menuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(true);
        // A BitmapDrawable with no bitmap gives the popup a blank but non-null background; older
        // Android releases handle outside touches on a PopupWindow only when a background is set.
        menuPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
    }

    @Override
    protected void initContentView() {
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.activity_user_info, null, false);
        // Any padding on the inflated root is cleared before it becomes the activity content.
        layout.setPadding(0, 0, 0, 0);
        activity.setContentView(layout);
    }

    public void showMoreMenu() {
        // Always anchors to the hide-user button, the same button whose click reaches the
        // controller.
        showMenu(true, hideUserButton);
    }

    public void showMenu(final boolean show, View view) {
        if (show) {
            //显示隐藏用户按钮
            String hideUser = activity.getString(R.string.dialog_btn_block_user);
            // A block state of 0 switches the label to the unblock string; any other value keeps
            // the block string.
            if (controller.getBlockState() == 0) hideUser = activity.getString(R.string.dialog_btn_unblock_user);
            blockText.setText(hideUser);
            // The -32dp y offset lifts the popup so it overlaps its anchor; at a density of 3 that
            // is -96 px.
            VdsAgent.showAsDropDown(menuPopup, view, 0, Utils.dpToPx(-32.0f, activity.getResources()));
        } else {
            menuPopup.dismiss();
        }
    }

    public void showItemDialog(int title, String[] items) {
        // A new dialog is built on every call, so each call shows exactly the items passed in.
        itemDialog = new PopDialog(activity, items);
        itemDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Dismisses first, then hands the zero-based row position in items to the
                // controller.
                itemDialog.dismiss();
                controller.onFollowUserDialogItemClieck(position);
            }
        });
        if (!itemDialog.isShowing()) {
            itemDialog.show();
        }
    }

    public void showFriendCancelDialog() {

        // The dialog is built once and cached; later calls reuse it and only show it again.
        if (friendCancelDialog == null) {
            final String[] mFriendStrings = new String[]{activity.getString(R.string.btn_canel_friend), activity.getString(R.string.btn_canel_friend_and_follow)};
            if (friendCancelDialog == null) {
                friendCancelDialog = new PopDialog(activity, mFriendStrings);
                friendCancelDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                    @Override
                    @Instrumented
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        VdsAgent.onItemClick(this, parent, view, position, id);
                        friendCancelDialog.dismiss();
                        // Position 0 is the btn_canel_friend row and 1 the
                        // btn_canel_friend_and_follow row, following the array order.
                        controller.onCancelFriendDialogItemClicked(position);
                    }
                });
            }
        }
        if (!friendCancelDialog.isShowing()) {
            friendCancelDialog.show();
        }
    }

    public void showAddFriendDialog() {

        if (addFriendDialog == null) {
            final String[] mAddFriendStrings = new String[]{activity.getString(R.string.btn_add_friend), activity.getString(R.string.btn_only_follow)};
            // Built once and cached; position 0 is the btn_add_friend row and 1 the
            // btn_only_follow row.
            addFriendDialog = new PopDialog(activity, mAddFriendStrings);
            addFriendDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    addFriendDialog.dismiss();
                    controller.onAddFriendPopDialogItemClicked(position);
                }
            });

        }
        // The guard keeps a cached dialog that is already open from being shown a second time.
        if (!addFriendDialog.isShowing()) {
            addFriendDialog.show();
        }

    }

    class MyOnClickListener implements View.OnClickListener {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            switch (view.getId()) {
                // Passes the current block state so the controller can choose between block and
                // unblock, matching the label set in showMenu; ids not listed in the switch are
                // ignored.
                case R.id.tv_block_user:
                    // 点击屏蔽用户
                    controller.onBlockItemClicked(controller.getBlockState());
                    break;
                case R.id.user_menu_like:
                    controller.onLikeMenuClicked();
                    break;

                case R.id.user_menu_comment:
                    controller.onCommentMenuClicked();
                    break;
            }

        }

    }

    /**
     * Updates only the first item whose view type is 1, then refreshes the whole adapter; a null
     * or empty list leaves everything unchanged.
     */
    public void changeRelationShip(int relationState) {
        ArrayList<IUserInfoItem> list = adapter.getData();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                IUserInfoItem item = list.get(i);
                // View type 1 is what UserItemOtherHeader reports, which is what the cast below
                // relies on.
                if (item.getViewType() == 1) {
                    ((UserItemOtherHeader)item).setRelationShip(relationState);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public boolean isAvatarVisible() {
        // False until the stub has been inflated; isShown also requires every ancestor to be
        // visible.
        return (avatarLayout != null && avatarLayout.isShown());
    }

    public void showAvatarPreview(View anchor, String uri) {
        animateAvatar(anchor, uri, true);
    }

    public void hideAvatarPreview() {
        // Needs an earlier showAvatarPreview, because it reuses that call's anchor.
        animateAvatar(anchorView, null, false);
    }

    /**
     * Moves and scales avatarView between the anchor's on-screen box and a screen-wide square,
     * while the whole overlay fades between 0.2 and 1 alpha over 400 ms.
     */
    private void animateAvatar(View anchor, String uri, final boolean show) {
        /**
         * 1.矩形大小动画:A.Rect(0,0,width,width) B.w_scale = anchor.width()/A.width()
         *              h_scale = anchor.height()/A.height()
         * 2.图片位置动画:By setTranslationX/Y
         * 3.图片缩放动画:By setScaleX/Y
         * 4.图片过度动画:By setAlpha
         * */

        if (animating) {
            return;
        }
        // The flag is set before any view work, so a second tap during the 400 ms run is ignored
        // rather than starting a conflicting animation.
        animating = true;
        anchorView = anchor;

        ensureAvatarView();
        if (!TextUtils.isEmpty(uri)) {
            // With a null or empty uri, as in a hide, the image already loaded stays in place.
            FrescoManager.load(uri).aspectRatio(1.0f).autoPlayAnimations(true).into(avatarView);
        }

        avatarLayout.setVisibility(View.VISIBLE);

        Rect rect_anchor = new Rect();
        // The anchor's visible box in screen coordinates supplies its centre; its size comes from
        // getWidth and getHeight instead.
        anchor.getGlobalVisibleRect(rect_anchor);
        Rect rect_popup = getScreenRect();

        float anchorCenterX = average(rect_anchor.left, rect_anchor.right);
        float anchorCenterY = average(rect_anchor.top, rect_anchor.bottom);
        float anchorWidth = anchor.getWidth();
        float anchorHeight = anchor.getHeight();
        float popupCenterX = average(rect_popup.left, rect_popup.right);
        float popupCenterY = average(rect_popup.top, rect_popup.bottom);
        float popupWidth = rect_popup.right - rect_popup.left;
        float popupHeight = rect_popup.bottom - rect_popup.top;

        // Example on a 1080x1920 screen: the square is (0,420,1080,1500) with centre (540,960). An
        // anchor at (40,200,200,360), 160x160, has centre (120,280), so xOffset is -420, yOffset
        // is -680 and both rates are 160/1080, about 0.148.
        int xOffset = (int) anchorCenterX - (int) popupCenterX;
        int yOffset = (int) anchorCenterY - (int) popupCenterY;
        float xRate = anchorWidth * 1.0f / popupWidth;
        float yRate = anchorHeight * 1.0f / popupHeight;

        // For a show the image starts over the anchor, at that offset and scale, and ends at
        // translation 0 and scale 1; a hide swaps start and end, so the same numbers drive both
        // directions.
        int sx = show ? xOffset : 0;
        int ex = show ? 0 : xOffset;
        int sy = show ? yOffset : 0;
        int ey = show ? 0 : yOffset;
        float sxr = show ? xRate : 1;
        float exr = show ? 1 : xRate;
        float syr = show ? yRate : 1;
        float eyr = show ? 1 : yRate;
        float sta = show ? 0.2f : 1f;
        float eta = show ? 1 : 0.2f;

        ObjectAnimator tx = ObjectAnimator.ofFloat(avatarView, "translationX", sx, ex);
        ObjectAnimator ty = ObjectAnimator.ofFloat(avatarView, "translationY", sy, ey);
        ObjectAnimator tsx = ObjectAnimator.ofFloat(avatarView, "scaleX", sxr, exr);
        ObjectAnimator tsy = ObjectAnimator.ofFloat(avatarView, "scaleY", syr, eyr);
        // Alpha runs on avatarLayout, so the backdrop fades together with the image while only
        // avatarView moves and scales.
        ObjectAnimator tta = ObjectAnimator.ofFloat(avatarLayout, "alpha", sta, eta);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(tx, ty, tsx, tsy, tta);
        animatorSet.setDuration(400);
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only a hide resets the views; after a show the overlay stays visible at full
                // size.
                if (!show) {
                    // reset views
                    avatarLayout.setVisibility(View.INVISIBLE);
                    // Rewinding each child animator to play time 0 applies the hide's start values
                    // again (translation 0, scale 1, alpha 1) to the now invisible views.
                    List<Animator> animatorList = animatorSet.getChildAnimations();
                    for (Animator ani : animatorList) {
                        if (ani instanceof ValueAnimator) {
                            ((ValueAnimator) ani).setCurrentPlayTime(0);
                        }
                    }
                }
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }

    /**
     * A ViewStub can be inflated only once, so the null check on avatarLayout also guards against
     * inflating it again.
     */
    private void ensureAvatarView() {
        if (avatarLayout == null) {
            avatarLayout = (RelativeLayout) avatarStub.inflate();
            avatarView = (SimpleDraweeView) avatarLayout.findViewById(R.id.sdv_user_avatar);
            avatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // A tap anywhere on the overlay goes to the controller, which decides whether
                    // to hide the preview.
                    controller.onViewAvatarClicked(v);
                }
            });
        }
    }

    /**
     * A square as wide as the screen and centred vertically: on 1080x1920 the top is 960-540=420
     * and the bottom 960+540=1500.
     */
    private Rect getScreenRect() {
        int width = DisplayUtils.getScreenWidth(activity);
        int height = DisplayUtils.getScreenHeight(activity);
        return new Rect(0, height / 2 - width / 2, width, height / 2 + width / 2);
    }

    /**
     * Arithmetic mean of the arguments, or 0 when none are given; for example average(40, 200) is
     * 120.
     */
    private float average(float... numbers) {
        if (numbers == null || numbers.length == 0) {
            return 0;
        } else {
            float total = 0;
            for (float n : numbers) {
                total += n;
            }
            return total / numbers.length;
        }
    }
}
