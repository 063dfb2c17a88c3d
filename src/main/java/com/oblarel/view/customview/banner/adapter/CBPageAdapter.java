/*
 * Supplies a ViewPager with one page per list item. instantiateItem asks the creator for a fresh
 * Holder, lets it build and fill the view, wires the tap and adds the view to the container, and
 * destroyItem removes that view again. The view itself is the page key returned to the pager,
 * which is why isViewFromObject compares by identity.
 */
package com.oblarel.view.customview.banner.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.view.customview.banner.holder.CBViewHolderCreator;
import com.oblarel.view.customview.banner.holder.Holder;
import com.oblarel.view.customview.banner.listener.OnItemClickListener;

import java.util.List;

/**
 * One page per data item, each built by a Holder from the creator. Taps report the item's
 * position to the banner's OnItemClickListener.
 */
public class CBPageAdapter<T> extends PagerAdapter {

    /**
     * Must make holders whose updateUI accepts T, because the cast in instantiateItem is
     * unchecked.
     */
    private final CBViewHolderCreator holderCreator;
    /**
     * May be null, in which case getCount reports zero pages and instantiateItem is not asked for
     * any.
     */
    private List<T> datas;
    private OnItemClickListener onItemClickListener;

    public CBPageAdapter(CBViewHolderCreator holderCreator, List<T> datas) {
        this.holderCreator = holderCreator;
        this.datas = datas;
    }

    /**
     * Only swaps the list. The pager sees the change once notifyDataSetChanged is called, and
     * getItemPosition then drops every page so each is rebuilt.
     */
    public void setDatas(List<T> datas) {
        this.datas = datas;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new holder for every page, because a holder keeps a reference to the single view it
        // created.
        Holder<T> holder = (Holder<T>) holderCreator.createHolder();
        View view = holder.createView(container.getContext());
        holder.updateUI(container.getContext(), position, datas.get(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the pages were built still
                // receives taps with the captured position.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after setDatas, since any item may have changed.
        return POSITION_NONE;
    }
}
