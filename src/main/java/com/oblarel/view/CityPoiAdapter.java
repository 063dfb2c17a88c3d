/*
 * Binds a list of NetPlaces entries to rows that each show a place name and, beneath it, a nested
 * ListView of that entry's pois filled by a PoiAdapter. Each nested list is collapsed or expanded
 * by the entry's netPois.hasMore flag: true hides the list and shows a down arrow, false shows it
 * with an up arrow and sets its height to fit all its items. The arrow listener flips that flag
 * and asks the outer journeyLineAdapter to refresh, while the row-header listener opens a detail
 * screen for the place. Both listeners read the row index back from a string tag written in
 * getView, so the tag format and prefixes must stay in step.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetPlace;
import com.oblarel.net.bean.NetPlaces;
import com.oblarel.net.bean.NetPois;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class CityPoiAdapter extends BaseAdapter {

    /**
     * Source rows; getView and both click listeners index into this list by position, and the
     * arrow listener changes the hasMore flags held inside it.
     */
    private List<NetPlaces> places;
    private Context context;
    /**
     * Holder for the row bound most recently; it is reassigned on every getView call rather than
     * kept per row, so it only means something during that call.
     */
    private ViewHolder viewHolder;
    /**
     * Outer adapter whose notifyDataSetChanged is called after a toggle so that the expanded or
     * collapsed state is redrawn.
     */
    private JourneyLineActivity.JourneyLineAdapter journeyLineAdapter;
    /**
     * day and poiType are not used here except to be passed unchanged to each nested PoiAdapter.
     */
    private NetDay day;
    private int poiType;
    static class ViewHolder {
        TextView cityName;
        ListView poiList;
        ImageView arrowButton;
        ImageView cityArrow;
        RelativeLayout cityInfoLayout;
        ImageView shadow3d;
    }

    /**
     * A tag is a prefix plus the row index, for example "btnArrow3" for row 3; the listeners
     * remove the prefix and parse 3 back out.
     */
    public final String btnArrowPrefix = "btnArrow";
    public final String cityPrefix = "city";

    public CityPoiAdapter(List<NetPlaces> places, Context context, JourneyLineActivity.JourneyLineAdapter journeyLineAdapter, NetDay day, int poiType) {
        this.places = places;
        this.context = context;
        this.journeyLineAdapter = journeyLineAdapter;
        this.day = day;
        this.poiType = poiType;
    }

    /**
     * A null list gives zero rows instead of throwing.
     */
    public int getCount() {
        return places!= null ? places.size() : 0;
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup parent) {
        // Views are inflated and listeners attached only for a fresh view; a recycled view keeps
        // its holder and listeners, so only the tags and contents below are bound again.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.city_poi_item_listview, null);
            viewHolder = new ViewHolder();
            viewHolder.cityName = (TextView) view.findViewById(R.id.tvCityName);
            viewHolder.poiList = (ListView) view.findViewById(R.id.lvPoiInfo);
            viewHolder.arrowButton = (ImageView) view.findViewById(R.id.ibArrow);
            viewHolder.cityArrow = (ImageView) view.findViewById(R.id.ibCityArrow);
            viewHolder.cityInfoLayout = (RelativeLayout) view.findViewById(R.id.rlCityInfo);
            viewHolder.shadow3d = (ImageView) view.findViewById(R.id.bg_3d_shadow);
            view.setTag(viewHolder);
            viewHolder.cityInfoLayout.setOnClickListener(cityClickListener);
            viewHolder.arrowButton.setOnClickListener(arrowClickListener);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Tags are rewritten on every bind because a recycled view may still carry another row's
        // index.
        viewHolder.arrowButton.setTag(btnArrowPrefix + i);
        viewHolder.cityInfoLayout.setTag(cityPrefix + i);
        // A null place or an empty name sets empty text, so a recycled row does not keep a
        // previous city name.
        NetPlace place = places.get(i).netPlace;
        if (place !=null && !TextUtils.isEmpty(place.name))
            viewHolder.cityName.setText(place.name);
        else
            viewHolder.cityName.setText("");
        // netPois is read without a null check, so every entry must have one.
        NetPois pois = places.get(i).netPois;

        // 初始化poi列表
        if (pois.pois != null && pois.pois.size() > 0) {
            viewHolder.arrowButton.setVisibility(View.VISIBLE);
            viewHolder.cityArrow.setVisibility(View.GONE);
            // When hasMore is true the row is collapsed: the nested list and shadow are hidden and
            // no PoiAdapter is built.
            if (pois.hasMore) {
                viewHolder.poiList.setVisibility(View.GONE);
                viewHolder.shadow3d.setVisibility(View.GONE);
                viewHolder.arrowButton.setBackgroundResource(R.drawable.btn_arrow_down);
            } else {
                viewHolder.arrowButton.setBackgroundResource(R.drawable.btn_arrow_up);
                viewHolder.poiList.setVisibility(View.VISIBLE);
                viewHolder.shadow3d.setVisibility(View.VISIBLE);
                PoiAdapter poiAdapter = new PoiAdapter(pois.pois, context, day, poiType);
                viewHolder.poiList.setAdapter(poiAdapter);
                poiAdapter.notifyDataSetChanged();

                // The nested list's height is set by hand to the sum of its items' heights. Each
                // item is inflated and measured with measure(0, 0), where 0 is an UNSPECIFIED
                // measure spec, so it reports its natural height.
                int totalHeight = 0;
                for (int j = 0; j < poiAdapter.getCount(); j++) {
                    View listItem = poiAdapter.getView(j, null, viewHolder.poiList);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = viewHolder.poiList.getLayoutParams();
                // Dividers fall between items, so there are count - 1 of them; for example, three
                // items of 80px with 2px dividers give 240 + 2 * 2 = 244px.
                params.height = totalHeight + (viewHolder.poiList.getDividerHeight()) * (poiAdapter.getCount() - 1);
                viewHolder.poiList.setLayoutParams(params);
            }
        } else {
            // With no pois, the toggle arrow is hidden and the plain city arrow is shown in its
            // place.
            viewHolder.shadow3d.setVisibility(View.GONE);
            viewHolder.arrowButton.setVisibility(View.GONE);
            viewHolder.cityArrow.setVisibility(View.VISIBLE);
        }



        return view;
    }

    /**
     * Flips the tapped row's hasMore flag, collapsing an open list or opening a closed one, then
     * refreshes the outer adapter so that the row is rebuilt in its new state. For a tag of
     * "btnArrow2" this changes row 2.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // replaceAll reads the prefix as a regular expression; both prefixes are plain
            // letters, so it works as a literal removal.
            int index = Integer.valueOf(v.getTag().toString().replaceAll(btnArrowPrefix, "")).intValue();
            if (places.get(index).netPois.hasMore) {
                places.get(index).netPois.hasMore = false;
            } else {
                places.get(index).netPois.hasMore = true;
            }
            journeyLineAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Opens a detail screen for the tapped row's place; an entry with no netPlace does nothing.
     */
    private View.OnClickListener cityClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            int index = Integer.valueOf(v.getTag().toString().replaceAll(cityPrefix, "")).intValue();
            NetPlaces netPlaces = places.get(index);
            if (netPlaces != null && netPlaces.netPlace != null) {
                // Assumes the type is non-null. Type "5" opens the destination
                // detail screen with string extras. Any other type opens the spot screen with the
                // raw values.
                if (netPlaces.netPlace.type.equals("5")) {
                    Intent intent = new Intent();
                    intent.setClass(context,
                            DestinationPoiDetailActivity.class);
                    intent.putExtra("type", netPlaces.netPlace.type + "");
                    intent.putExtra("id", netPlaces.netPlace.id + "");
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context,
                        SpotActivity.class);
                    intent.putExtra("name", netPlaces.netPlace.name);
                    intent.putExtra("type", netPlaces.netPlace.type);
                    intent.putExtra("id", netPlaces.netPlace.id);
                    context.startActivity(intent);
                }
                // The event is logged after either screen has been started, and only when netPlace
                // is present.
                TCAgent.onEvent(context, context.getString(R.string.talking_data_spot_refer),
                    context.getString(R.string.talking_data_spot_from_jounery));
            }
        }
    };

}
