/*
 * Shows a slide-in table of contents for a trip. loadTrip turns the trip's days and spots into a
 * flat list of SpotCatelog rows, hands them to the adapter and shows the panel. Tapping a row
 * passes its spot id to the listener given with the trip, flagged as a day header or a spot entry,
 * and then hides the panel. The mask and the close button only hide it. show and hide each play
 * their slide animation and change visibility.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.bean.SpotCatelog;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.SpotCatelogAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpotCatelogView extends FrameLayout {

	private ListView catelogList;
	private View maskView;

	private ImageView closeButton;
	
	private SpotCatelogAdapter adapter;
	
	private OnSpotCagelogItemClickListener itemClickListener;

	public interface OnSpotCagelogItemClickListener {

		public void scrollToSpot(String spotId, boolean first);
	}

	public SpotCatelogView(Context context) {
		super(context);
		initViews(context);
	}

	public SpotCatelogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public SpotCatelogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated with attachToRoot false and then added, so its root becomes this
		// frame's child. The findViewById lookups below depend on it being added first.
		addView(inflater.inflate(R.layout.spot_catelog_view, this, false));

		catelogList = (ListView) this.findViewById(R.id.listview_catelog);
		maskView = this.findViewById(R.id.view_catelog);
		closeButton = (ImageView) findViewById(R.id.iv_close);

		adapter = new SpotCatelogAdapter(context);
		catelogList.setAdapter(adapter);

		setListeners();
	}

	private void setListeners() {
		maskView.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				hide();
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				hide();
			}
		});
		catelogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);

				// Without a listener the tap still hides the panel. Rows whose type is neither 0
				// nor 1 are passed over.
				if (itemClickListener != null) {
					SpotCatelog catelog = adapter.getCatelog(position);
					// type 0 is a day header, type 1 is a spot entry
					if (catelog.getType() == 0) {
						itemClickListener.scrollToSpot(catelog.getSpotId(), true);
					} else if (catelog.getType() == 1) {
						itemClickListener.scrollToSpot(catelog.getSpotId(), false);
					}
				}
				hide();
			}
		});
	}

	public void hide() {
		// The visibility check keeps repeated calls from replaying the animation. The exit
		// animation is started before the view goes GONE.
		if (getVisibility() == View.VISIBLE) {
			startAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.slide_right_exit));
			setVisibility(View.GONE);
		}
	}

	public void show() {
		if (getVisibility() != View.VISIBLE) {
			startAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.slide_left_in));
			setVisibility(View.VISIBLE);
		}
	}
	
	public void loadTrip(TripNew trip, OnSpotCagelogItemClickListener listener) {
		
		// A null trip leaves the listener and the previous rows untouched.
		if (trip == null) 
			return;

		this.itemClickListener = listener;

		List<SpotCatelog> items = new ArrayList<SpotCatelog>();
		List<TripNew.DayList> dayList = trip.getDayList();
		if (dayList != null) {
			for (TripNew.DayList child : dayList) {
				List<SpotList> spotList = child.getSpots();
				Date date = ISODateUtils.parse(child.getDate());
				long timeMillis = date.getTime();
				if (spotList != null) {
					for (int i = 0; i < spotList.size(); i++) {
						SpotList spot = spotList.get(i);
						Logger.debug("test", "spotid = " + spot.getSpotId());

						// A day header is added before each day's first spot and carries that
						// spot's id, so tapping the header scrolls to the day's first spot. A day
						// with a null or empty spot list adds no rows, not even a header.
						if (i == 0) {
							StringBuilder builder = new StringBuilder();
							builder.append(Utility.getWeekdayShort(timeMillis))
									.append(" ")
									.append(Utility.formatDate(timeMillis, "yyyy.MM.dd"));
							
							SpotCatelog catelog = new SpotCatelog(
									0, builder.toString(),
									spot.getSpotId());
							items.add(catelog);
						}
						
						SpotCatelog catelog = new SpotCatelog(
								1, Utility.getSpotTitle(
										this.getContext(), spot),
								spot.getSpotId());
						items.add(catelog);
					}
				}
			}
		}
		
		if (items.size() > 0) {
			// A closing type 0 row with an empty spot id follows the last spot, so tapping it
			// calls scrollToSpot with an empty id and true. For two days with 2 and 1 spots, the
			// list holds header, spot, spot, header, spot and end: 6 rows.
			items.add(new SpotCatelog(0, this.getContext().getString(R.string.the_end), ""));
			show();
			
			adapter.setItems(items);
		} else {
			// With no spots at all the panel is hidden at once, without the exit animation.
			setVisibility(View.GONE);
		}
	}
}
