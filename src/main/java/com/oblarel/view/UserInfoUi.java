/*
 * Shows the signed-in user's own profile screen: it wires the be-hunter and settings buttons,
 * builds a popup menu with like, offline, comment and order entries, offers a cover-change dialog,
 * and updates the header row of the list. Every user action goes to the IUserInfoUiController,
 * which calls the public methods here to open menus and dialogs or to push new header data. A
 * separate guide overlay can be laid over a given parent to point at the menu button, and it stays
 * until hideMenuGuide removes it. Header updates search the adapter's items for view type 0 and
 * cast the match to UserItemMyHeader.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.materialpicker.Utils;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.PopDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Arrays;

public class UserInfoUi extends UserInfoBaseUi {
    private MyOnClickListener menuClickListener;
    private PopupWindow menuPopup;
    private PopDialog coverDialog;
    /**
     * Non-null from the first showMenuGuide until hideMenuGuide; isMenuGuideShown checks only this
     * field.
     */
    RelativeLayout guideLayout;

    public UserInfoUi(Activity activity, IUserInfoUiController controller) {
        super(activity, controller);

        // Runs after the base constructor and uses beHunterButton and settingButton inherited from
        // UserInfoBaseUi.
        initListeners();
    }

    private void initListeners() {
        beHunterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                controller.onBeHunterClicked();
            }
        });

        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The settings button itself goes to the controller as the view argument.
                controller.onSettingClicked(settingButton);
            }
        });

    }

    @Override
    protected void initContentView() {
        // With the default content view the layout is set by resource id and keeps its own
        // padding; otherwise it is inflated here and its root padding cleared.
        if (!controller.useDefaultContentView()) {
            final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.activity_user_info, null, false);
            layout.setPadding(0, 0, 0, 0);
            activity.setContentView(layout);
        } else {
            activity.setContentView(R.layout.activity_user_info);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The popup has to exist before showMoreMenu is called; it is built here, after the base
        // class has found its views.
        menuClickListener = new MyOnClickListener();
        View menuView = LayoutInflater.from(activity).inflate(R.layout.user_pop_menu, null);
        menuView.findViewById(R.id.user_menu_like).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.user_menu_offline).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.user_menu_comment).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.user_menu_order).setOnClickListener(menuClickListener);

        menuPopup = new PopupWindow(menuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
    }

    public void showToHunter(boolean isFuncOpen) {

        backButton.setVisibility(View.VISIBLE);

    }

    public void showOrderDot(boolean isShowDot) {
    }

    public void showMoreMenu(final boolean showMenu, View anchor) {
        if (showMenu) {
            // The -32dp y offset lifts the popup so it overlaps the anchor, the same offset the
            // other user's screen uses.
            VdsAgent.showAsDropDown(menuPopup, anchor, 0, Utils.dpToPx(-32.0f, activity.getResources()));
        } else {
            menuPopup.dismiss();
        }
    }

    public void showCoverDialog() {

        // Built once and cached; position 0 is the take-photo row and 1 the choose-from-photos
        // row, shown under a change-cover title.
        if (coverDialog == null) {
            final String resetCoverText = activity.getString(R.string.tv_change_photo_of_cover);
            final String[] mCoverStrings = new String[]{activity.getString(R.string.btn_take_photo), activity.getString(R.string.btn_choose_by_photos)};
            coverDialog = new PopDialog(activity, resetCoverText, mCoverStrings);
            coverDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    coverDialog.dismiss();
                    controller.onCoverPopDialogItemClicked(position);
                }
            });
        }

        if (!coverDialog.isShowing()) {
            coverDialog.show();
        }
    }

    public void updateHeaderState(int messageCount, boolean hasNotification) {

        // Only the first item with view type 0 is updated, followed by a full adapter refresh; a
        // null or empty list does nothing.
        ArrayList<IUserInfoItem> list = adapter.getData();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                IUserInfoItem item = list.get(i);
                if (item.getViewType() == 0) {
                    ((UserItemMyHeader)item).setUnreadState(messageCount, hasNotification);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void setCover(String coverUrl) {
        // Same search as updateHeaderState: only the cover URL of the first view-type-0 item
        // changes.
        ArrayList<IUserInfoItem> list = adapter.getData();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                IUserInfoItem item = list.get(i);
                if (item.getViewType() == 0) {
                    ((UserItemMyHeader)item).setCoverUrl(coverUrl);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Routes each popup entry to its own controller callback by view id; other ids are ignored.
     */
    class MyOnClickListener implements View.OnClickListener {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            switch (view.getId()) {
                case R.id.user_menu_like:
                    controller.onLikeMenuClicked();
                    break;
                case R.id.user_menu_offline:
                    controller.onOfflineMenuClicked();
                    break;
                case R.id.user_menu_comment:
                    controller.onCommentMenuClicked();
                    break;
                case R.id.user_menu_order:
                    controller.onOrderMenuClicked();
                    break;
            }

        }

    }

    public void showMenuGuide(final Context context, final RelativeLayout parent, View menuPosition) {
        int[] location = new int[2];
        // getLocationInWindow gives window coordinates, and location[1] sets the vertical position
        // of every piece of the overlay.
        menuPosition.getLocationInWindow(location);
        Log.e("menu", "showMenuGuide  menuPositioin = " + Arrays.toString(location));

        if (guideLayout == null) {
            guideLayout = new RelativeLayout(context);
        }
        // The overlay is rebuilt only when it is not already attached, so a repeat call while it
        // is shown adds nothing.
        if (guideLayout.getParent() == null) {
            guideLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Context.getColor exists only from API 23; older releases fall back to the deprecated
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                guideLayout.setBackgroundColor(context.getColor(R.color.color_guide_bg));
            } else {
                guideLayout.setBackgroundColor(context.getResources().getColor(R.color.color_guide_bg));
            }
            RelativeLayout clipLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Example at a density of 3 with the menu at y=300: 35dp is 105 px, so the half-circle
            // starts at 195.
            layoutParams.topMargin = location[1] - Utility.dipToPx(context, 35.0f);
            clipLayout.setLayoutParams(layoutParams);
            clipLayout.setBackgroundResource(R.drawable.menu_guide_half_circle);
            clipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // The overlay is removed first, then the controller gets the trip-menu
                    // callback with whatever findTripMenuAnchor returns.
                    hideMenuGuide(context, parent);
                    controller.onTripMenuClicked(findTripMenuAnchor());
                }
            });
            // With y=300 and a density of 3, the light icon sits at top 290 with a 30 px right
            // margin and the text image at top 330 with a 75 px right margin.
            ImageView menuLightImage = createGuideIcon(context, R.drawable.btn_showmenu_selector, location[1] - 10, Utility.dipToPx(context, 10.0f));
            ImageView guideTextImage = createGuideIcon(context, R.drawable.menu_guide_text, location[1] + Utility.dipToPx(context, 10.0f), Utility.dipToPx(context, 25.0f));
            // Children added later draw on top, so the menu-light icon is painted over the
            // half-circle and the text image lies underneath both.
            guideLayout.addView(guideTextImage);
            guideLayout.addView(clipLayout);
            guideLayout.addView(menuLightImage);
            parent.addView(guideLayout);
            // A click listener that does nothing makes the overlay consume taps, so views
            // underneath get none while the guide is shown.
            guideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                }
            });
        }
    }

    /**
     * Builds a right-aligned icon with no background that is placed by its top margin; the
     * paddingRight argument becomes the right margin.
     */
    private ImageView createGuideIcon(Context context, int imageResId, int topMargin, int paddingRight) {
        ImageView menuGuidIcon = new ImageView(context);
        // View.setBackground exists from API 16; earlier releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            menuGuidIcon.setBackground(null);
        } else {
            menuGuidIcon.setBackgroundDrawable(null);
        }
        menuGuidIcon.setImageResource(imageResId);
        menuGuidIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayoutParams.topMargin = topMargin;
        arrowLayoutParams.rightMargin = paddingRight;
        menuGuidIcon.setLayoutParams(arrowLayoutParams);
        return menuGuidIcon;
    }

    /**
     * Detaches the overlay, clears its children and drops the reference, so the next showMenuGuide
     * builds it from scratch and isMenuGuideShown turns false.
     */
    public void hideMenuGuide(Context context, RelativeLayout parent) {
        if (guideLayout != null) {
            parent.removeView(guideLayout);
            guideLayout.removeAllViews();
            guideLayout = null;
        }
    }

    public View findTripMenuAnchor() {
        if (adapter != null && adapter.getItemCount() > 0) {
            // getChildAt(1) is the second row currently attached to the RecyclerView, not adapter
            // position 1.
            View header = userInfoList.getChildAt(1);
            if (header != null) {
                RecyclerView.ViewHolder holder = userInfoList.getChildViewHolder(header);
                if (holder instanceof ViewHolderListHeader) {
                    ViewHolderListHeader listHeader = (ViewHolderListHeader) holder;
                }
            }
        }
        // Whatever the checks above find, this method returns null on every path.
        return null;
    }

    public boolean isMenuGuideShown() {
        return guideLayout != null;
    }
}
