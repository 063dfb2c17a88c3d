/*
 * Shows search suggestions as tappable chips in flow layouts: up to two groups of destinations
 * given through setSearchResults, plus the user's search history read from preferences. Tapping a
 * destination chip opens a web page, a POI detail page or a spot page, depending on the item.
 * Tapping a history chip runs that search again, records it again and redraws the history. While
 * attached, the fragment is registered with SearchObservable, and every String it is notified with
 * is added to the history, which is then redrawn. Each tap also sends analytics events, and which
 * event name is used depends on sourceType.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.NetDestinationSearchData;
import com.oblarel.net.bean.SearchDataItem;
import com.oblarel.observer.Observer;
import com.oblarel.observer.observable.SearchObservable;
import com.oblarel.sharepreferences.HomePageSearchHistoryPreferences;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.FlowLayout;
import com.oblarel.view.customview.ImageTextView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class FeaturedDestinationPlaceListFragment extends BaseFragment implements Observer{
    /**
     * Groups given by the caller: index 0 fills the global section and index 1 the native section;
     * any later groups are not shown.
     */
    private List<NetDestinationSearchData> mSearchResults;
	/**
	 * 1 selects the image-item event name, and any other value selects the edit-text event name.
	 */
	private int sourceType;
    private ScrollView scrollView;
    private View rootView;

    /**
     * The tag's type decides the action: destination chips carry a SearchDataItem, while history
     * chips carry the full history String rather than the shortened label.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            if (getActivity() != null) {
                Intent intent = new Intent();
                String key = "";
                if (view.getTag() instanceof SearchDataItem) {
                    SearchDataItem searchDataItem = (SearchDataItem) view.getTag();
                    // An empty id sends the user to the web page at the item's url before the type
                    // is checked at all. Otherwise type "5" opens POI detail, and every other type
                    // opens the spot page.
                    if (searchDataItem.id.isEmpty()) {
                        // 跳转到web页面
                        intent.setClass(getActivity(), WebViewActivity.class);
                        intent.putExtra("isLoadJS", true);
                        intent.putExtra("url", searchDataItem.url);
                        startActivity(intent);
                    } else if (searchDataItem.type.equals("5")) {
                        // 跳转到POI详情页面
                        intent.setClass(getActivity(), DestinationPoiDetailActivity.class);
                        intent.putExtra("type", "" + searchDataItem.type);
                        intent.putExtra("id", "" + searchDataItem.id);
                        startActivity(intent);
                    } else {
                        intent.setClass(getActivity(), SpotActivity.class);
                        intent.putExtra("name", searchDataItem.name);
                        intent.putExtra("type", searchDataItem.type);
                        intent.putExtra("id", searchDataItem.id);
                        startActivity(intent);
                    }
                    key = searchDataItem.name;
                } else if (view.getTag() instanceof String) {
                    key = (String) view.getTag();
                    intent.setClass(getActivity(), SearchSpotActivity.class);
                    // SINGLE_TOP lets a search activity already on top receive the new key through
                    // a new intent instead of a second copy being started.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("KEY", key);
                    startActivity(intent);
                    // The key is recorded again and the history redrawn right away, so the tapped
                    // entry shows up at once.
                    HomePageSearchHistoryPreferences.getInstance().add(key);
                    refreshHistory();
                }
                // Runs after either branch; a tag of neither type starts nothing but still applies
                // the transition and sends events with an empty key.
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);

                // talkingdata统计交互
				if (sourceType == 1) {
	                TCAgent.onEvent(getActivity(), getString(R.string.talking_data_destination_search_imageview_item_open), key);
				} else {
	                TCAgent.onEvent(getActivity(), getString(R.string.talking_data_destination_search_edittext_item_open), key);
				}
            	TCAgent.onEvent(getActivity(), getString(R.string.talking_data_spot_refer), getString(R.string.talking_data_spot_from_destination_hot));
			}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.destation_list_fragment, container,
                false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        // rootView must be set before fillHistory, which looks up its views there;
        // setSearchResults draws into the same view.
        rootView = v;
        scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
		fillHistory();
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 无论如何先隐藏输入法
                        if(getActivity() != null) {
                            Utility.hideInput(getActivity());
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the scroll view go on handling the touch after the input
                // method is hidden.
                return false;
            }
        });
    }

    /**
     * Does nothing unless the fragment is attached. Both flow layouts are cleared first, so each
     * call replaces the chips instead of adding to them. With a null list, both sections are left
     * empty and their visibility is not changed.
     */
    private void fillDestinations(View rootView) {
        if (isAdded() && getActivity() != null) {
            TextView tv_title_native_des;
            LinearLayout linear_layout_global_des;
            LinearLayout linear_layout_native_des;
            FlowLayout flow_layout_global_des;
            FlowLayout flow_layout_native_des;
            TextView tv_title_global_des;

            flow_layout_global_des = (FlowLayout) rootView.findViewById(R.id.fl_global_des);
            tv_title_global_des = (TextView) rootView.findViewById(R.id.tv_title_global_des);
            linear_layout_global_des = (LinearLayout) rootView.findViewById(R.id.linear_layout_global_des);
            flow_layout_native_des = (FlowLayout) rootView.findViewById(R.id.fl_native_des);
            tv_title_native_des = (TextView) rootView.findViewById(R.id.tv_title_native_des);
            linear_layout_native_des = (LinearLayout) rootView.findViewById(R.id.linear_layout_native_des);
            flow_layout_global_des.removeAllViews();
            flow_layout_native_des.removeAllViews();

            if (mSearchResults != null) {
            	final int destinationCount = mSearchResults.size();
                if (destinationCount > 0) {
                	// A group with no items hides its section. With only one group, the native
                	// section is cleared but keeps its earlier visibility.
                	final NetDestinationSearchData destinationSearchData = mSearchResults.get(0);
                    final List<SearchDataItem> destinations = destinationSearchData.searchDataItems;
                    tv_title_global_des.setText(destinationSearchData.title);
                    final int length = destinations.size();
                    if (length > 0) {
                        linear_layout_global_des.setVisibility(View.VISIBLE);
                        for (int i = 0; i < length; i++) {
                            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                                    R.layout.home_page_search_item_ceil, null);
                            ImageTextView itemTextView = (ImageTextView) relativeLayout.findViewById(R.id.it_scene);
                            itemTextView.setText(destinations.get(i).name);
                            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            itemTextView.setTextColor(getResources().getColor(R.color.color_b0b0b0));
                            itemTextView.setTag(destinations.get(i));
                            itemTextView.setOnClickListener(itemClickListener);
                            flow_layout_global_des.addView(relativeLayout);
                        }
                    } else {
                        linear_layout_global_des.setVisibility(View.GONE);
                    }
                }
                
                // The same chip-building steps as the first group, applied to the second group and
                // the native section.
                if (destinationCount > 1) {
                	final NetDestinationSearchData destinationSearchData = mSearchResults.get(1);
                    tv_title_native_des.setText(destinationSearchData.title);
                    final List<SearchDataItem> destinations = destinationSearchData.searchDataItems;
                    final int length = destinations.size();
                    if (length > 0) {
                        linear_layout_native_des.setVisibility(View.VISIBLE);
                        for (int i = 0; i < length; i++) {
                            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                                    R.layout.home_page_search_item_ceil, null);
                            ImageTextView itemTextView = (ImageTextView) relativeLayout.findViewById(R.id.it_scene);
                            itemTextView.setText(destinations.get(i).name);
                            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            itemTextView.setTextColor(getResources().getColor(R.color.color_b0b0b0));
                            itemTextView.setTag(destinations.get(i));
                            itemTextView.setOnClickListener(itemClickListener);
                            flow_layout_native_des.addView(relativeLayout);
                        }
                    } else {
                        linear_layout_native_des.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

	/**
	 * Reads the stored history on each call and rebuilds every chip. Labels are cut to 10
	 * characters, so a 14-character key shows its first 10, while the tag keeps the full key for
	 * the search.
	 */
	private void fillHistory() {
		if (isAdded() && getActivity() != null) {
			FlowLayout fl_history;
			LinearLayout linear_layout_history;
			fl_history = (FlowLayout) rootView.findViewById(R.id.fl_history);
			linear_layout_history = (LinearLayout) rootView.findViewById(R.id.linear_layout_history);

			List<String> mHistories = HomePageSearchHistoryPreferences.getInstance().getSearchHistory();

			fl_history.removeAllViews();
			final int length = mHistories.size();
			if (length > 0) {
				linear_layout_history.setVisibility(View.VISIBLE);
				for (int i = 0; i < length; i++) {
					String text = mHistories.get(i);
					if (text.length() > 10) {
						text = text.substring(0, 10);
					}

					RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
							R.layout.home_page_search_item_ceil, null);
					ImageTextView itemTextView = (ImageTextView) relativeLayout.findViewById(R.id.it_scene);
					itemTextView.setText(text);
					itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					itemTextView.setTextColor(getResources().getColor(R.color.color_b0b0b0));
					itemTextView.setTag(mHistories.get(i));
					itemTextView.setOnClickListener(itemClickListener);
					fl_history.addView(relativeLayout);
				}
			} else {
				linear_layout_history.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the data and redraws the destination chips at once; the redraw reads from rootView,
	 * which initViews sets.
	 */
	public void setSearchResults(int sourceType, List<NetDestinationSearchData> searchResults) {
		this.mSearchResults = searchResults;
		this.sourceType = sourceType;
		fillDestinations(rootView);
	}

    /**
     * Redraws the history chips from preferences.
     */
    public void refreshHistory() {
		fillHistory();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with removal in onDetach, so the observable holds this
        // fragment only while it is attached.
        SearchObservable.getInstance().registerObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SearchObservable.getInstance().removeObserver(this);
    }

    @Override
    public void onChanged(Class<?> type, Object data) {
        if (data instanceof String) {
            String key = (String) data;
            HomePageSearchHistoryPreferences.getInstance().add(key);
            refreshHistory();
        }
    }
}
