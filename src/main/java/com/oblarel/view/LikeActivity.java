/*
 * Shows six lists of one user's liked content in a pager, with a horizontally scrolling tab strip
 * above it and an image indicator that slides under the chosen tab. onCreate reads the user id,
 * mode and type from the launching intent, finds the views and attaches listeners. It then builds
 * the six fragments and hands them to the pager adapter. One tab index ties these together: it is
 * the fragment's position in the list, the key of indexToTabId and tabIdToIndex, and the value
 * kept in currentTab. Tab taps and pager swipes both end in moveIndicator, which animates the
 * indicator and scrolls the tab strip when needed.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.animation.CustomScaleAnimation;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.base.PagerAdapter;
import com.oblarel.view.customview.WebViewPager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * “喜欢”列表
 * <p/>
 * 第一个 喜欢的图片，{LikePhotosListFragment}
 */

public class LikeActivity extends BaseFragmentActivity {
    private List<BaseFragment> fragments;
    private WebViewPager pager;
    private PagerAdapter pagerAdapter;
    private HorizontalScrollView tabScrollView;
    private int tabWidth;
    private int screenWidth;
    private ImageView selectedIndicator;
    /**
     * Index of the tab the indicator sits under; starts at 0 and is changed only in moveIndicator.
     */
    private int currentTab;
    private int pendingTab;
    private TextView likedPhotosTab;
    private long userId;
    private int mode;
    private int type;

    private Activity activity;
    private ImageButton btnHome;
    private ImageButton btnBack;
    private TextView titleText;

    /**
     * readIntentExtras must run before the fragments are built, because they read userId, mode and type.
     * initViews must run before initListeners, because the listeners attach to the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.like_activity);
        readIntentExtras();
        initViews();

        initListeners();

        fragments = new ArrayList<>();
        // Tab 0 starts selected to match the pager's first page and currentTab's initial 0;
        // moveIndicator clears it when another tab is chosen.
        likedPhotosTab.setSelected(true);

        // The order of these six adds must match indexToTabId and tabIdToIndex, so reordering or
        // adding a fragment means changing both switch tables too.
        fragments.add(LikePhotosListFragment.newInstance(mode,userId));
        fragments.add(ShowTripsActivity.newInstance(userId,type));
        fragments.add(SpotNewListFragment.newInstanceWithUserId(2, String.valueOf(userId)));
        fragments.add(WishPlaceFragment.newInstance(mode, userId));
        fragments.add(LikedThemesFragment.newInstance(userId,1));
        fragments.add(LikedThemesFragment.newInstance(userId,2));


        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);

        tabScrollView.setVisibility(View.VISIBLE);
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        // Missing extras fall back to -1 for userId and mode and 0 for type; these values go
        // straight into the fragments built in onCreate.
        userId = intent.getLongExtra("userId", -1);
        mode = intent.getIntExtra("mode", -1);
        type = intent.getIntExtra("type",0 );
    }
    private void initViews(){
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnHome = (ImageButton) findViewById(R.id.btnHome);
        btnHome.setVisibility(View.VISIBLE);
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.like);

        likedPhotosTab = (TextView) findViewById(R.id.tvLikedPhotos);


        tabScrollView = (HorizontalScrollView) findViewById(R.id.hsTabbar);
        pager = (WebViewPager) findViewById(R.id.pager);
        selectedIndicator = (ImageView) findViewById(R.id.ivSelected);

        // read the screen width
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        setPendingTab(0);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        // Five tab widths span the screen; tabWidth is used only as the margin in moveIndicator's
        // scroll checks.
        tabWidth = screenWidth / 5;

        final TextView tab = (TextView) findViewById(indexToTabId(0));
        // Tab widths are 0 until layout has run, so the indicator is sized in a global layout
        // callback once the first tab has been measured.
        tab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                tab.getWidth();

                // the indicator takes the width of the first tab
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedIndicator
                    .getLayoutParams();
                params.width = tab.getWidth();

                selectedIndicator.requestLayout();
                ViewTreeObserver obs = tab.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from API 16 and older systems need the
                // deprecated name; removing the listener makes the sizing run once rather than on
                // every layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The home button listener uses activity, so it must be assigned before that button can
        // be clicked.
        activity = this;

    }


    /**
     * Maps the tapped view's id to its tab index; an id outside the six tabs maps to 0, the photos
     * tab.
     */
    public void onTabClick(View v) {
        setCurrentTab(tabIdToIndex(v.getId()));
    }

    /**
     * moveIndicator runs first and sets currentTab, so when setCurrentItem fires onPageSelected,
     * the second moveIndicator call sees the same index and does nothing.
     */
    public void setCurrentTab(int index) {
        moveIndicator(index);
        pager.setCurrentItem(index);
    }

    private void setPendingTab(int index) {
        pendingTab = index;
    }

    private void moveIndicator(int index) {
        // Choosing the tab already under the indicator does nothing, which also keeps
        // setCurrentTab from animating twice.
        if (currentTab != index) {
            // true shares the set's interpolator, so the accelerate curve set below applies to
            // both the scale and the move.
            AnimationSet set = new AnimationSet(true);
            final View previousView = findViewById(indexToTabId(currentTab));
            final View currentView = findViewById(indexToTabId(index));
            Logger.debug("debug", "tvPre dd = " + previousView.getLeft());
            int currentRight = currentView.getRight() + tabWidth; // for instance,screen width = 1080 ,so after
                                                                  // calc,each tab's
                                                                  // width =216
            int currentLeft = currentView.getLeft() - tabWidth;

            // Moves the indicator along x only, from the old tab's left edge to the new tab's;
            // with fillAfter on the set it stays at the end point.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                previousView.getLeft(), currentView.getLeft(), 0, 0);
            translateAnimation.setDuration(250);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The old tab loses its selected state when the animation starts and the new
                    // one gains it when it ends, so for those 250 ms no tab is selected.
                    if (previousView != null) {
                        previousView.setSelected(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (currentView != null) {
                        Logger.debug("debug", "onAnimation width = " + currentView.getWidth());
                        currentView.setSelected(true);
                    }
                }
            });

            float s = (float) currentView.getWidth() / (float) selectedIndicator.getWidth();
            Logger.debug("debug", "pre w = " + previousView.getWidth() + "current w = "
                             + currentView.getWidth() + "scale = " + s);

            // Built from the old and new tab widths and run alongside the move, with the same 250
            // ms duration.
            CustomScaleAnimation scaleAnimation = new CustomScaleAnimation(selectedIndicator,
                previousView.getWidth(), currentView.getWidth());
            scaleAnimation.setDuration(250);

            set.addAnimation(scaleAnimation);
            set.addAnimation(translateAnimation);
            set.setFillAfter(true);
            set.setInterpolator(new AccelerateInterpolator());
            selectedIndicator.startAnimation(set);

            // Updated before the animation finishes, so a new choice made during the animation
            // starts from this tab.
            currentTab = index;

            Logger.debug("debug", "currentRight = " + currentRight + "; currentLeft = " + currentLeft
                             + "; x = " + tabScrollView.getScrollX());

            // Scrolls right when the new tab's right edge plus one tab width reaches the screen
            // width. With 216 px tabs, tab 4 spans 864 to 1080, so currentRight is 1296 and the
            // strip scrolls toward 1296, which the scroll view limits to its maximum. Otherwise,
            // if the left edge less one tab width is within one tab width of the current scroll,
            // it scrolls left to that point. Tab 1 at 216 with scroll 400 gives 0, so the strip
            // returns to its start.
            if (currentRight >= screenWidth) {
                tabScrollView.smoothScrollTo(currentRight, 0);
                Logger.debug("debug", "scrollTo x = " + tabScrollView.getScrollX());
            } else if (currentLeft <= tabScrollView.getScrollX() + tabWidth) {
                tabScrollView.smoothScrollTo(currentLeft, 0);
            }
        }
    }

    /**
     * Valid indices are 0 to 5, matching the fragment list; any other index returns 0, which no
     * tab view uses.
     */
    public int indexToTabId(int index) {
        switch (index) {
        case 0:
            return R.id.tvLikedPhotos;
        case 1:
            return R.id.tvLikedTrips;
        case 2:
            return R.id.tvLikedNewSpot;
        case 3:
            return R.id.tvLikedDestination;
        case 4:
            return R.id.tvLikedThemes;
        case 5:
            return R.id.tvLikedRoute;
        }
        return 0;
    }

    /**
     * Inverse of indexToTabId; an unknown id returns 0.
     */
    private int tabIdToIndex(int id) {
        switch (id) {
        case R.id.tvLikedPhotos:
            return 0;
        case R.id.tvLikedTrips:
            return 1;
        case R.id.tvLikedNewSpot:
            return 2;
        case R.id.tvLikedDestination:
            return 3;
        case R.id.tvLikedThemes:
            return 4;
        case R.id.tvLikedRoute:
            return 5;

        }
        return 0;
    }

    private void initListeners() {

        // Each click handler first reports the click to the analytics agent, then acts: home goes
        // through the activity field and back closes this screen.
        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Utility.toHomePage(activity);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        // Keeps the indicator in step with swipes; setOnPageChangeListener holds a single
        // listener, so setting another one would replace this one.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                moveIndicator(position);
            }
        });

    }

}
