package com.oblarel.view.customview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * ViewPager that makes infinite scrolling possible by wrapping the user adapter and
 * manipulating the pager state.
 */
public class LoopViewPager extends ViewPager {

    ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Keeps reference to user provided {@link PagerAdapter} wrapped into {@link LoopPagerAdapterWrapper}
     */
    private LoopPagerAdapterWrapper adapterWrapper;
    /**
     * Flag to decide if boundary caching is enabled. Read {@link #setBoundaryCaching(boolean)} for
     * details
     */
    private boolean boundaryCaching = false;

    /**
     * {@link ViewPager.OnPageChangeListener} used to track {@link ViewPager} state internally
     */
    private ViewPager.OnPageChangeListener internalPageChangeListener = new ViewPager.OnPageChangeListener() {

        /**
         * Keep the last value of this to check if we are back to 0 position (to make adjustments)
         * or not
         */

        private float previousOffset = -1;
        /**
         * Keep the last selectedPage value to avoid sending the already sent events further to listeners
         */
        private float lastSelectedPage = -1;

        @Override
        public void onPageSelected(int position) {

            // Wrapped positions are converted first, so a jump from an edge copy to the same real
            // page is reported to the listener only once.
            position = adapterWrapper.toRealPosition(position);

            if (lastSelectedPage != position) {
                lastSelectedPage = position;

                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (adapterWrapper != null) {
                int realPosition = adapterWrapper.toRealPosition(position);

                // the boundary check uses the wrapped position, the jump uses the real one
                if (positionOffset == 0 && previousOffset == 0 && (position == 0 || position == adapterWrapper.getCount() - 1)) {
                    // Two callbacks in a row with zero offset at the first or last wrapped
                    // position mean the pager has settled on an edge copy. It then moves to the
                    // same real page without animation.
                    setCurrentItem(realPosition, false);
                }
                // From here on, only the real position is passed to the listener.
                position = realPosition;
            }

            // This must be stored after the edge check, so the next callback compares against this
            // offset.
            previousOffset = positionOffset;
            if (pageChangeListener != null) {
                // On the last real page the offset scrolls toward the copy of page 0. The listener
                // gets a snapped value instead: past halfway it reports page 0, otherwise the last
                // page, both with zero offset. So it never sees a position above getRealCount() -
                // 1.
                if (position != adapterWrapper.getRealCount() - 1) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                } else {

                    if (positionOffset > .5) {
                        pageChangeListener.onPageScrolled(0, 0, 0);
                    } else {
                        pageChangeListener.onPageScrolled(position, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (adapterWrapper != null) {
                // super.getCurrentItem() is used because this class's getCurrentItem() returns the
                // real position, and the edge check needs the wrapped one.
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = adapterWrapper.toRealPosition(position);

                // When scrolling stops on the first or last wrapped position, the pager moves
                // without animation to the matching real page.
                if (state == SCROLL_STATE_IDLE && (position == 0 || position == adapterWrapper.getCount() - 1)) {
                    setCurrentItem(realPosition, false);
                }
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }

        }
    };

    public LoopViewPager(Context context) {
        super(context);

        // The internal listener is registered through super. The overridden
        // setOnPageChangeListener only stores the caller's listener, so callers cannot replace the
        // internal one.
        registerInternalListener();
    }

    /**
     * Sets whether to ignore cached views beyond boundaries or not (pictures at edge adapter items).
     * Set to <code>true</code> if you care about animation or constant background at boundaries
     *
     * @param enabled true if edges of pager are transparent (or contain windows in absolute layouts).
     */
    public void setBoundaryCaching(boolean enabled) {
        boundaryCaching = enabled;
        if (adapterWrapper != null) {
            adapterWrapper.setBoundaryCaching(enabled);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        adapterWrapper = new LoopPagerAdapterWrapper(adapter);
        // Each call creates a new wrapper, so the stored flag is applied again. A
        // setBoundaryCaching call made before setAdapter still takes effect.
        adapterWrapper.setBoundaryCaching(boundaryCaching);

        super.setAdapter(adapterWrapper);

        // The pager starts on real page 0. setCurrentItem maps it to the inner position.
        setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Returns the caller's adapter, not the wrapper, or null when none is set.
        return adapterWrapper != null ? adapterWrapper.getRealAdapter() : adapterWrapper;
    }

    /**
     * Get current item. This will get you currently displayed item position even with
     * infinite scrolls
     *
     * @return
     */
    @Override
    public int getCurrentItem() {
        // Returns 0 while no adapter is set.
        return adapterWrapper != null ? adapterWrapper.toRealPosition(super.getCurrentItem()) : 0;
    }

    /**
     * Set current item to the corresponding page of the <code>item</code> received.
     *
     * @param item           Logical page of original data that needs to be displayed
     * @param smoothScroll
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Call only after setAdapter, because adapterWrapper is dereferenced without a null check.
        super.setCurrentItem(adapterWrapper.toInnerPosition(item), smoothScroll);
    }

    /**
     * Set current item to the corresponding page of the <code>item</code> received.
     *
     * @param item Logical page of original data that needs to be displayed
     */
    @Override
    public void setCurrentItem(int item) {
        // Compares real positions and skips the call when already on the requested page.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This listener only ever receives real positions from the internal listener.
        this.pageChangeListener = listener;
    }

    private void registerInternalListener() {
        super.setOnPageChangeListener(internalPageChangeListener);
    }
}
