/*
 * Binds keyword search results to list rows. setData swaps in a NetPoi list and redraws, and
 * getView fills each row with a category icon, name, address and check mark. A tap on a row hands
 * that row's NetPoi to the IPoiUiController, which updates the check state and asks for a refresh.
 */
package com.oblarel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.view.display.ViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class PoiSearchAdapter extends BaseAdapter {
    private Context context;
    private List<NetPoi> pois;
    private IPoiUiController controller;

    public PoiSearchAdapter(Context context, IPoiUiController controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so rows later appended to that same list
     * show up after the next notifyDataSetChanged.
     */
    public void setData(List<NetPoi> pois) {
        this.pois = pois;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn until setData is called.
        return pois == null ? 0 : pois.size();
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.poi_list_item, viewGroup, false);
        }
        ImageView tintIcon = ViewHolder.get(view, R.id.poi_category);
        ImageView checkIcon = ViewHolder.get(view, R.id.poi_item_check);
        TextView poiText = ViewHolder.get(view, R.id.poi_name);
        TextView reasonText = ViewHolder.get(view, R.id.poi_address);
        final NetPoi poi = pois.get(i);
        // Looks the category up in the icon table and falls back to the entry stored under 1000
        // when that category has no icon.
        tintIcon.setImageResource(Category.getPoiCategoryIcons().get(poi.category) == null ?
                Category.getPoiCategoryIcons().get(1000) : Category.getPoiCategoryIcons().get(poi.category));
        poiText.setText(poi.name);
        reasonText.setText(poi.address);
        // INVISIBLE rather than GONE keeps the check mark's space, so checked and unchecked rows
        // line up the same.
        checkIcon.setVisibility(poi.isChecked() ? View.VISIBLE : View.INVISIBLE);
        // The listener is set again on every bind, so a recycled row always reports the NetPoi it
        // now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                controller.onCheckSearchPoi(poi);
            }
        });
        return view;
    }
}
