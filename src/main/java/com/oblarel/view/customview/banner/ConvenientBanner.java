/*
 * Stacks a CBLoopViewPager under a row of indicator dots pinned bottom-centre, and drives
 * automatic paging with a Runnable on a main-thread Handler. startAutoScroll sets turning and
 * schedules turnTask, which advances one page and reposts itself while turning stays true;
 * stopAutoScroll clears the flag and removes the pending task. Page selections update the dots
 * through selectIndicator. dispatchTouchEvent first offers each event to the BannerUiController,
 * then withholds the next turn while a finger is down. setOnItemClickListener has no effect until
 * the pager has an adapter.
 */
package com.oblarel.view.customview.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblarel.utility.DisplayUtils;
import com.oblarel.view.customview.banner.adapter.CBPageAdapter;
import com.oblarel.view.customview.banner.listener.OnItemClickListener;
import com.oblarel.view.customview.banner.view.BannerUiController;
import com.oblarel.view.customview.banner.view.CBLoopViewPager;

/**
 * Banner that pages through the pages of its adapter, endlessly and, once started, on its own.
 * Dots at the bottom mark the current page; touching the banner holds the automatic paging.
 */
public class ConvenientBanner extends FrameLayout {

    private final CBLoopViewPager viewPager;
    private final LinearLayout indicatorLayout;
    /**
     * Bound to the main looper, so turnTask runs on the UI thread, where the pager may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int[] indicatorResIds;
    private BannerUiController uiController;
    /**
     * True between startAutoScroll and stopAutoScroll; turnTask and the touch handling check it
     * before rescheduling.
     */
    private boolean turning;
    private long turningInterval;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // Advances only when looping is possible and there are at least two pages; otherwise
            // it keeps waiting, so paging starts once the adapter has pages.
            if (turning && viewPager.isCanLoop() && viewPager.getAdapter() != null
                    && viewPager.getAdapter().getCount() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
            if (turning) {
                // Reschedules itself, so each interval gives one step until stopAutoScroll clears
                // turning.
                handler.postDelayed(this, turningInterval);
            }
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new CBLoopViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        int margin = DisplayUtils.dpToPx(context, 8);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = margin;
        addView(indicatorLayout, indicatorParams);

        // Keeps the dots in step with the page, whether it was paged by hand or by turnTask.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectIndicator(position);
            }
        });
    }

    public CBLoopViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Sets the dot images: index 0 for the other pages, index 1 for the current page.
     */
    public void setPageIndicator(int[] resIds) {
        indicatorResIds = resIds;
        buildIndicator();
    }

    public void setUiController(BannerUiController controller) {
        this.uiController = controller;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().setOnItemClickListener(listener);
        }
    }

    /**
     * Rebuilds the pages and dots after the adapter's data changed.
     */
    public void notifyDataSetChanged() {
        CBPageAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        buildIndicator();
    }

    public void startAutoScroll(int interval) {
        // Stopping first removes any pending turn, so a repeat call does not leave two tasks
        // posting.
        stopAutoScroll();
        turning = true;
        turningInterval = interval;
        // The first turn waits a full interval: startAutoScroll(3000) pages after 3 s, then every
        // 3 s.
        handler.postDelayed(turnTask, interval);
    }

    public void stopAutoScroll() {
        turning = false;
        handler.removeCallbacks(turnTask);
    }

    private void buildIndicator() {
        indicatorLayout.removeAllViews();
        CBPageAdapter adapter = viewPager.getAdapter();
        // No dots without images, without an adapter, or for a single page.
        if (indicatorResIds == null || adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int spacing = DisplayUtils.dpToPx(getContext(), 3);
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(spacing, 0, spacing, 0);
            indicatorLayout.addView(dot);
        }
        // Marks the dot for the pager's current item at once instead of waiting for the next page
        // change.
        selectIndicator(viewPager.getCurrentItem());
    }

    private void selectIndicator(int position) {
        if (indicatorResIds == null) {
            return;
        }
        // Uses index 1 of indicatorResIds for the dot at position and index 0 for all others, so
        // the array needs at least two entries.
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            ((ImageView) indicatorLayout.getChildAt(i))
                    .setImageResource(indicatorResIds[i == position ? 1 : 0]);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A controller that handles the event takes it entirely: it reaches neither the pager nor
        // the auto-paging logic.
        if (uiController != null && uiController.handleTouch(ev)) {
            return true;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Paging by hand holds the automatic paging until the finger lifts.
            if (turning) {
                handler.removeCallbacks(turnTask);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting restarts the countdown, so the next automatic turn comes a full interval
            // after the touch ends.
            if (turning) {
                handler.removeCallbacks(turnTask);
                handler.postDelayed(turnTask, turningInterval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
