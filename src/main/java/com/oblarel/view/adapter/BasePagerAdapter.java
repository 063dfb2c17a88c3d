package com.oblarel.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class provides a default {@link PagerAdapter} implementation for cases where
 * its data store is a {@link java.util.List}, or {@link java.util.ArrayList}. If you
 * need more complex operations, extend {@link PagerAdapter} directly.
 *
 * @param <T> type of the items held in the internal {@link List}.
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {
    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;

    private final Object lock = new Object();
    private final RecycleBin recycleBin;

    /**
     * Calls the overridable getViewTypeCount() while a subclass is still being constructed, so an
     * override must return a value that does not depend on the subclass's own fields. A count
     * below 1 throws IllegalArgumentException here.
     */
    BasePagerAdapter(Context context, RecycleBin recycleBin) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.recycleBin = recycleBin;
        recycleBin.setViewTypeCount(getViewTypeCount());
    }

    public BasePagerAdapter(Context context) {
        this(context, new RecycleBin());
    }

    @Override
    public void notifyDataSetChanged() {
        // Hands the active views to the scrap lists before the pager re-queries its pages, so they
        // can be reused for the new data.
        recycleBin.moveActiveToScrap();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager can be shown before any items are set.
        return items != null ? items.size() : 0;
    }

    /**
     * Get the item at the supplied position.
     *
     * @param position the position to get the object from.
     * @return the item at the specified position.
     */
    public T getItem(int position) {
        // Throws if no items were ever set, since the list is created lazily.
        return items.get(position);
    }

    /**
     * Add the specified item to the adapter.
     *
     * @param item the object to add at the end of the array.
     */
    public void add(T item) {
        // The mutators only change the list and never notify, so callers must call
        // notifyDataSetChanged() afterwards.
        synchronized (lock) {
            if (items == null) {
                items = new ArrayList<T>();
            }
            items.add(item);
        }
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection the Collection to add at the end of the array.
     */
    public void addAll(List<T> collection) {
        synchronized (lock) {
            if (items == null) {
                items = new ArrayList<T>();
            }
            items.addAll(collection);
        }
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items the items to add at the end of the array.
     */
    public void addAll(T... items) {
        synchronized (lock) {
            if (this.items == null) {
                this.items = new ArrayList<T>();
            }
            Collections.addAll(this.items, items);
        }
    }

    /**
     * Remove the specified item from the adapter.
     *
     * @param item the object to remove.
     */
    public void remove(T item) {
        synchronized (lock) {
            if (items != null) {
                items.remove(item);
            }
        }
    }

    /**
     * Returns the list itself, not a copy, and edits made through it do not take the lock.
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        synchronized (lock) {
            if (items != null) {
                items.clear();
            }
        }
    }

    /**
     * Sorts the content using the supplied comparator.
     *
     * @param comparator the comparator used to sort the objects contained
     *                   in this pager adapter.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (items != null) {
                Collections.sort(items, comparator);
            }
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem() returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    /**
     * Return the view to display in the pager.
     *
     * @param position     the position of the item within the adapter's data set of
     *                     the item whose view we want.
     * @param convertView  the old view to reuse, if possible. Note: You should check
     *                     that this view is non-null and of an appropriate type before
     *                     using. If it is not possible to convert this view to display
     *                     the correct data, this method can create a new view.
     * @param parentView   the parent that this view will eventually be attached to
     * @return the view which represents the data at the specified position.
     */
    public abstract View getView(int position, View convertView, ViewGroup parentView);

    /**
     * Get the number of view types in this adapter. Returns 1 by default.
     *
     * @return the number of different view types in this adapter.
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Get which view type is for the object at position.
     *
     * @param position the position to get the object from.
     * @return the type of the object at position.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // A view type of -1 opts the page out of recycling in both directions: it gets no scrap
        // view here and is not stored in destroyItem().
        int viewType = getItemViewType(position);
        // a view type of -1 is never recycled
        View view = getView(position, viewType != -1 ? recycleBin.getScrapView(position, viewType) : null, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The view is detached before it goes to scrap, so a reused scrap view has no parent when
        // getView() adds it again.
        container.removeView(view);
        // The type is recomputed from the position with the current data, not remembered from
        // instantiateItem().
        int viewType = getItemViewType(position);
        if (viewType != -1) {
            recycleBin.addScrapView(view, position, viewType);
        }
    }

    /**
     * Keeps one SparseArray of detached page views per view type, keyed by the position each view
     * last showed, so a page coming back to the same position gets its own old view.
     */
    public static class RecycleBin {
        private int viewTypeCount;

        private SparseArray<View> defaultScrap;
        private SparseArray<View>[] viewTypeArrays;

        private View[] activeViews = new View[0];
        private int[] activeViewPositions = new int[0];

        /**
         * Sets the type count expected to be used to sort the views.
         * Must be greater than or equal to 1.
         *
         * @param viewTypeCount the number of view types we're going to get.
         */
        public void setViewTypeCount(int viewTypeCount) {
            if (viewTypeCount < 1) {
                throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
            }
            //noinspection unchecked
            SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
            for (int i = 0; i < viewTypeCount; i++) {
                scrapViews[i] = new SparseArray<View>();
            }
            this.viewTypeCount = viewTypeCount;
            defaultScrap = scrapViews[0];
            viewTypeArrays = scrapViews;
        }

        protected boolean isValidPosition(int position) {
            return position >= 0;
        }

        /**
         * Takes a recycled view of the given type out of the recycle bin,
         * preferring one that was last used for the same position.
         *
         * @param position the position to display the data.
         * @param viewType the view type, see
         *                 {@link android.widget.BaseAdapter#getItemViewType(int)}
         * @return the view to be reused, or null if none is available.
         */
        View getScrapView(int position, int viewType) {
            // With a single type, viewType is ignored and every view shares defaultScrap. With
            // several types, an out-of-range type gets no scrap view and null is returned.
            if (viewTypeCount == 1) {
                return findScrapView(defaultScrap, position);
            } else if (viewType >= 0 && viewType < viewTypeArrays.length) {
                return findScrapView(viewTypeArrays[viewType], position);
            }
            return null;
        }

        /**
         * Puts a view back into the recycler.
         */
        @SuppressLint("NewApi")
        void addScrapView(View view, int position, int viewType) {
            // put() replaces any earlier scrap view stored under the same position, so at most one
            // view per position and type is kept. In the multi-type branch viewType must lie in
            // [0, viewTypeCount).
            if (viewTypeCount == 1) {
                defaultScrap.put(position, view);
            } else {
                viewTypeArrays[viewType].put(position, view);
            }
            // Clears any delegate set while the view was bound, so a reused view does not keep it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setAccessibilityDelegate(null);
            }
        }

        /**
         * Move all views remaining in activeViews to scrapViews.
         */
        @SuppressLint("NewApi")
        void moveActiveToScrap() {
            final View[] activeViews = this.activeViews;
            final int[] activeViewPositions = this.activeViewPositions;
            final boolean multipleType = viewTypeCount > 1;

            SparseArray<View> scrapView = defaultScrap;
            for (int i = activeViews.length - 1; i >= 0; i--) {
                final View view = activeViews[i];
                if (view != null) {
                    int position = activeViewPositions[i];
                    activeViews[i] = null;
                    activeViewPositions[i] = -1;

                    if (isValidPosition(position)) {
                        if (multipleType) {
                            scrapView = viewTypeArrays[position];
                        }
                        scrapView.put(i, view);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            view.setAccessibilityDelegate(null);
                        }
                    }
                }
            }
            trimScrap();
        }

        /**
         * Makes sure that the size of the scrap caches does not exceed the number
         * of active views.
         */
        private void trimScrap() {
            // Keeps at most maxScrap entries per type. Example: 5 entries and maxScrap 3 gives n =
            // 2, which removes the entries at indexes 4 and 3 and keeps the three lowest
            // positions.
            final int maxScrap = activeViews.length;
            final int typeCount = viewTypeCount;
            final SparseArray<View>[] scrapViews = viewTypeArrays;

            for (int i = 0; i < typeCount; i++) {
                final SparseArray<View> scrap = scrapViews[i];
                final int size = scrap.size();
                final int n = size - maxScrap;
                final int last = size - 1;
                for (int j = 0; j < n; j++) {
                    // removes entries starting from the end
                    scrap.remove(scrap.keyAt(last - j));
                }
            }
        }

        /**
         * Returns the scrap view stored under @param position and removes it from the array;
         * if there is none, returns the last scrap view and removes it too;
         * or returns null.
         *
         * @param array    a recycle array that maintains scrap views.
         * @param position the position hint.
         * @return a scrap view, null if none.
         */
        static View findScrapView(SparseArray<View> array, int position) {
            // An exact position match wins. Otherwise the highest-keyed entry is taken, because
            // SparseArray keeps its keys sorted. Example: keys {1, 4, 7} and position 4 returns
            // the view under 4; position 5 returns the view under 7. In both cases the view is
            // removed from the array.
            int size = array.size();
            if (size > 0) {
                View result;
                for (int i = 0; i < size; i++) {
                    int key = array.keyAt(i);
                    result = array.get(key);
                    if (key == position) {
                        array.remove(key);
                        return result;
                    }
                }
                int last = size - 1;
                result = array.valueAt(last);
                array.remove(array.keyAt(last));
                return result;
            }
            return null;
        }
    }
}
