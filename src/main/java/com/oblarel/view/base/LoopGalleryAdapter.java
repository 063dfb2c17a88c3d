/*
 * Base adapter for a looping gallery. With more than one real item it reports a virtual count of
 * Integer.MAX_VALUE, and getRealPosition maps any virtual position back to a real item by modulo.
 * Subclasses supply getRealCount and the item views.
 */
package com.oblarel.view.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.oblarel.view.customview.NavigationGallery;

public class LoopGalleryAdapter extends BaseAdapter {

    private NavigationGallery gallery;

    public LoopGalleryAdapter(NavigationGallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public int getCount() {
        if (getRealCount() == 0) return 0;
        if (getRealCount() == 1) return 1;
        return Integer.MAX_VALUE;
    }

    public int getRealCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * For example, with 5 real items, virtual position 5003 maps to real item 3.
     */
    public int getRealPosition(int position) {
        if (getRealCount() == 0) return 0;
        return position % getRealCount();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // With 5 real items, the selection becomes 5000, which is a multiple of the real count and
        // so maps to real item 0.
        if (getCount() > 1) {
            // start in the middle of the virtual range so it can scroll both ways
            gallery.setSelection(getRealCount() * 1000);
        }
    }
}
