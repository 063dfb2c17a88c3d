/*
 * Base screen for a user profile: a subclass supplies the layout in initContentView, the views are
 * then looked up, and a vertical RecyclerView is bound to a UserInfoAdapter that shares the
 * caller's controller. Rows arrive through setData. The title bar's color and the name text follow
 * the list's scroll position, so the bar goes from transparent to opaque as the header at position
 * 0 scrolls away. The class also toggles a loading overlay and a progress dialog, and sends
 * back-button taps to the controller.
 */
package com.oblarel.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public abstract class UserInfoBaseUi {

    protected Activity activity;
    protected ImageButton settingButton;
    protected Button beHunterButton;
    protected ImageButton backButton;
    protected RecyclerView userInfoList;
    protected RelativeLayout loadingLayout;
    protected LoadAnimationView loadAnimationView;
    protected TextView userNameText;
    protected RelativeLayout titleBar;
    protected ImageButton hideUserButton;

    /**
     * Created in setupList and used by setData, so it is null until the constructor has finished.
     */
    protected UserInfoAdapter adapter;

    protected IUserInfoUiController controller;


    private ProgressDialog progressDialog;

    /**
     * Order matters: initContentView must install the layout before initViews can find views in
     * the activity, and setupList needs the userInfoList that initViews assigns. The abstract
     * method runs from this constructor, so a subclass's own field initializers have not yet run
     * when its initContentView executes.
     */
    public UserInfoBaseUi(Activity activity, IUserInfoUiController controller) {
        this.activity = activity;
        this.controller=controller;

        initContentView();
        initViews();
        setupList();
    }

    protected abstract void initContentView();

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        userInfoList.setLayoutManager(layoutManager);

        adapter = new UserInfoAdapter(activity, controller);
        userInfoList.setAdapter(adapter);

        // For example, if headerHeight is 580 px and the 242 dp value is 484 px, fadeDistance is
        // 96 px, the stretch of scrolling over which the bar fades.
        final int headerHeight = Utility.dipToPx(activity, 290.0F);
        final int fadeDistance = headerHeight - Utility.dipToPx(activity, 242.0F);
        // Fades the title bar in while the header scrolls out of view
        userInfoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set once the bar has been made opaque with the header off screen, so later scroll
            // events skip repeating that work; reset whenever the header is seen again.
            boolean titleShown;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (userInfoList.findViewHolderForAdapterPosition(0) instanceof BaseViewHolderHeader) {
                    // minus is the part of the header height not yet scrolled past. With the
                    // numbers above, an offset of 532 gives 48, so pencent is 1 - 48/96 = 0.5 and
                    // alpha is 127.
                    int minus = headerHeight - userInfoList.computeVerticalScrollOffset();

                    if (minus >= 0 && minus <= fadeDistance) {
                        double pencent = 1 - (minus * 1.0 / fadeDistance);
                        Logger.debug("header_", "==== pencent = "+pencent + " , computeVerticalScrollOffset = " + userInfoList.computeVerticalScrollOffset());
                        titleBar.setBackgroundColor(Color.argb((int)(255*pencent), 73, 189,204));
                        userNameText.setVisibility(View.VISIBLE);
                    } else if (minus < 0) {
                        titleBar.setBackgroundColor(Color.argb(255, 73, 189,204));
                        userNameText.setVisibility(View.VISIBLE);
                    } else if (minus > fadeDistance) {
                        titleBar.setBackgroundColor(Color.argb(0, 73, 189,204));
                        userNameText.setVisibility(View.GONE);
                    }


                    titleShown = false;
                } else {
                    if (!titleShown) {
                        userNameText.setVisibility(View.VISIBLE);
                        titleBar.setBackgroundColor(Color.argb(255, 73, 189,204));
                        titleShown = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });
    }

    protected View findViewById(int id) {
        return activity.findViewById(id);
    }

    public void setData(ArrayList<IUserInfoItem> data) {
        adapter.setData(data);

    }

    public void showV(boolean show) {
    }


    public void showLoading(boolean show) {
        if (show)
            loadAnimationView.startLoading();
        else
            loadAnimationView.stopLoading();
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void initViews() {
        userInfoList = (RecyclerView) findViewById(R.id.user_info_list);
        titleBar = (RelativeLayout)findViewById(R.id.user_info_titlebar);
        // Setting a listener makes the bar clickable, so taps on it are consumed here and do not
        // reach views under it; the handler only reports the click to VdsAgent.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });
        loadingLayout = (RelativeLayout) findViewById(R.id.rlLoadAnimation);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        beHunterButton = (Button) findViewById(R.id.btnBeHunter);
        settingButton = (ImageButton) findViewById(R.id.btnSetting);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        hideUserButton = (ImageButton) findViewById(R.id.btn_hide_user);
        userNameText = (TextView) findViewById(R.id.tvUserName_travel);

        // When this activity is embedded in a parent activity, the dialog is built on the parent
        // so that it attaches to the top-level window.
        if (activity.getParent() != null) {
            progressDialog = new ProgressDialog(activity.getParent());
        } else {
            progressDialog = new ProgressDialog(activity);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                controller.onBackClicked();
            }
        });
    }

    public void dismissProgressDialog() {
        // Showing or dismissing a dialog that belongs to a finishing activity can throw, so both
        // methods skip the call in that case.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
    }


    public void showProgressDialog() {
        if (!progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.show();
        }
    }

    public void setTitle(String title) {
        // Concatenating with an empty string shows a null title as the text null.
        userNameText.setText(title+"");
    }


    public void setTitleBarColor(int color) {
        titleBar.setBackgroundColor(color);
    }

    public boolean isHeaderShowing() {
        RecyclerView.ViewHolder holder = userInfoList.findViewHolderForAdapterPosition(0);
        if (holder != null && holder instanceof BaseViewHolderHeader)
            return true;
        else
            return false;
    }

    public void clearTitle() {
        setTitle("");
    }
}
