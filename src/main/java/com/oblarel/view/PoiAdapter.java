/*
 * Renders a day's points of interest as list rows and decides what a tap on a row does. getView
 * fills each row from pois and stores two tags on the row view, its position and whether the POI
 * already appears in the day's tracks; the shared click listener reads both back. A verified POI
 * in the tracks offers a choice between its detail page and returning it to the hosting activity,
 * and a verified POI outside the tracks opens its detail page. An unverified POI in the tracks is
 * returned directly, and a tap on an unverified POI outside the tracks is ignored. Returning a POI
 * finishes the activity with the POI id, the day number and reviewFlag.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.view.customview.PopDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class PoiAdapter extends BaseAdapter {
	/**
	 * Backing list read directly by getCount and getView. It is public, so a caller that changes
	 * it must call notifyDataSetChanged.
	 */
	public List<NetPoi> pois;     
	private Activity activity;	 
	private ViewHolder viewHolder;
	private NetDay day;
	private int reviewFlag;
    /**
     * POI of the last tapped row. The popup menu's listener reads it, so it is set before the menu
     * is shown.
     */
    private NetPoi selectedPoi;
    private PopDialog popDialog;
	
	public PoiAdapter(List<NetPoi> pois, Context context, NetDay day, int reviewFlag) {
		super();
		this.pois = pois;
		// The context must be an Activity, because rows start activities and finishWithResult
		// calls setResult and finish on it. Any other Context fails this cast.
		activity = (Activity) context;
		this.day = day;
		this.reviewFlag = reviewFlag;
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * View tag keys: tagFirstKey holds the in-tracks boolean and tagSecondKey the row position.
	 * Both are rewritten on every getView, so a recycled row always carries its current data.
	 */
	public final int tagFirstKey = R.id.tag_first;
    public final int tagSecondKey = R.id.tag_second;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.jounery_poi_item_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.tvPoiName);
			viewHolder.currencyView = (TextView) convertView
					.findViewById(R.id.tvHotelCurrency);
			viewHolder.categoryIcon = (ImageView) convertView
					.findViewById(R.id.ivPoiCategory);
			viewHolder.accessoryIcon = (ImageView) convertView
					.findViewById(R.id.ivAccessory);
			viewHolder.poiLayout = (LinearLayout) convertView
					.findViewById(R.id.llPoi);
			convertView.setTag(viewHolder);
            // The listener is attached only when a row is inflated. Recycled rows keep it and get
            // fresh position tags below.
            convertView.setOnClickListener(itemClickListener);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.poiLayout.setTag("poi" + position);
        NetPoi poi = pois.get(position);
        boolean isIn = isInTracks(poi);
        convertView.setTag(tagSecondKey, position);
        convertView.setTag(tagFirstKey, isIn);
        viewHolder.nameView.setText(poi.name);
        if (Category.getBrowseCategoryIcons().containsKey(poi.category)) {
            viewHolder.categoryIcon.setImageResource(Category.getBrowseCategoryIcons().get(poi.category));
        } else {
            viewHolder.categoryIcon.setImageDrawable(null);
        }
        // Only category 10 with a non-empty fee shows the price line, written as the currency and
        // the fee separated by a space, e.g. "EUR 20".
        if(poi.category==10&&!TextUtils.isEmpty(poi.fee)){
        	viewHolder.currencyView.setVisibility(View.VISIBLE);
        	viewHolder.currencyView.setText(poi.currency+" "+poi.fee);
        }else{
        	viewHolder.currencyView.setVisibility(View.GONE);
        }

        // The accessory icon appears exactly when the row reacts to taps, that is, when the POI is
        // verified or in the tracks, matching the early return in the click listener.
        if (isIn || poi.verified) {
        	viewHolder.accessoryIcon.setVisibility(View.VISIBLE);
        } else {
        	viewHolder.accessoryIcon.setVisibility(View.GONE);
        }
        return convertView;
	}

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            boolean isIn = (Boolean)view.getTag(tagFirstKey);
            int position = (Integer)view.getTag(tagSecondKey);

            // The tags come from the last getView for this row view, so the position indexes the
            // current pois list.
            selectedPoi = pois.get(position);
            if (!selectedPoi.verified && !isIn)
                return;
            if (selectedPoi.verified) {
                if (isIn) {
                    String items[] = {activity.getString(R.string.tv_goto_venuepage), activity.getString(R.string.tv_goto_footprint)};
                    // The popup is built once and then reused. Its listener reads selectedPoi,
                    // which every tap updates, so later taps act on the newly tapped POI.
                    if (popDialog == null) {
                        popDialog = new PopDialog(activity, null, items);
                        popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                            @Override
                            @Instrumented
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                VdsAgent.onItemClick(this, parent, view, position, id);
                                // Item 0 opens the detail page; any other item returns the POI to
                                // the caller.
                                if (position == 0) {
                                    if (selectedPoi != null)
                                        openPoiDetail();
                                } else {
                                    finishWithResult();
                                }
                                popDialog.dismiss();
                            }
                        });
                    }

                    if (!popDialog.isShowing())
                        popDialog.show();
                } else {
                    openPoiDetail();
                }
            } else {
                finishWithResult();
            }
        }
    };

    private void finishWithResult() {
        Intent intent = new Intent();
        // Result extras: poiId is the POI's net id, times is the day number, and review is the
        // flag given to the constructor.
        intent.putExtra("poiId", selectedPoi.netId);
        intent.putExtra("times",day.day);
        intent.putExtra("review",reviewFlag);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void openPoiDetail() {
        Intent intent = new Intent();
        intent.setClass(activity, DestinationPoiDetailActivity.class);
        // The id is sent as a string, with the type fixed to "5".
        intent.putExtra("id", selectedPoi.netId + "");
        intent.putExtra("type", "5");
        activity.startActivity(intent);
        TCAgent.onEvent(activity, activity.getString(R.string.talking_data_spot_refer), activity.getString(R.string.talking_data_spot_from_jounery));
    }

    /**
     * Matches by netId against each track's POI and skips tracks that have none; a null day or an
     * empty track list gives false. Example: if the tracks hold POIs 3 and 7, POI 7 reports true.
     */
    private boolean isInTracks(NetPoi poi) {
		if (day != null) {
			List<NetTrack> tracks = day.tracks;
			if (tracks != null && tracks.size() > 0) {
				for (NetTrack track : tracks) {
					if (track.netpoi != null) {
						if (track.netpoi.netId == poi.netId) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

    static class ViewHolder {
        public TextView nameView;
        public ImageView categoryIcon;
        public TextView currencyView;
        public LinearLayout poiLayout;
        public ImageView accessoryIcon;
    }
}
