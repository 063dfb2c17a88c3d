package com.oblarel.view.customview;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter for LoopViewPager. With two or more real pages it adds a copy of the last
 * page before the first and a copy of the first after the last, so paging can wrap around; inner
 * positions 1 to realCount are the real pages.
 */
public class LoopPagerAdapterWrapper extends PagerAdapter {

    private final PagerAdapter adapter;
    private final SparseArray<Object> boundaryItems = new SparseArray<Object>();
    private boolean boundaryCaching;
    private boolean boundaryItemsStale;

    public LoopPagerAdapterWrapper(PagerAdapter adapter) {
        this.adapter = adapter;
        // Changes reported by the real adapter are passed on to the pager, which observes this
        // wrapper.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * When on, the real first and last pages are kept instead of destroyed as the pager leaves
     * them, and reused for their copies at the boundaries.
     */
    public void setBoundaryCaching(boolean enabled) {
        boundaryCaching = enabled;
    }

    public PagerAdapter getRealAdapter() {
        return adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    private boolean isLooping() {
        return getRealCount() > 1;
    }

    public int toRealPosition(int position) {
        int realCount = getRealCount();
        if (!isLooping()) {
            return realCount == 0 ? 0 : Math.max(0, Math.min(position, realCount - 1));
        }
        return ((position - 1) % realCount + realCount) % realCount;
    }

    public int toInnerPosition(int realPosition) {
        return isLooping() ? realPosition + 1 : realPosition;
    }

    private boolean isBoundaryCopy(int position) {
        return isLooping() && (position == 1 || position == getRealCount());
    }

    @Override
    public void notifyDataSetChanged() {
        boundaryItemsStale = true;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return isLooping() ? getRealCount() + 2 : getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = toRealPosition(position);
        if (boundaryCaching && !boundaryItemsStale) {
            Object cached = boundaryItems.get(realPosition);
            if (cached != null) {
                boundaryItems.remove(realPosition);
                return cached;
            }
        }
        return adapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realPosition = toRealPosition(position);
        if (boundaryCaching && isBoundaryCopy(position)) {
            boundaryItems.put(realPosition, object);
        } else {
            adapter.destroyItem(container, realPosition, object);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
        if (boundaryItemsStale) {
            for (int i = 0; i < boundaryItems.size(); i++) {
                adapter.destroyItem(container, boundaryItems.keyAt(i), boundaryItems.valueAt(i));
            }
            boundaryItems.clear();
            boundaryItemsStale = false;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return adapter.getItemPosition(object);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }
}
