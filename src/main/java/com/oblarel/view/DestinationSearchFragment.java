/*
 * Shows the destination search landing page: a flow of recent search keys and a flow of hot
 * destinations, where each tag opens DestinationSearchResultActivity for its key. setupViews
 * builds the history from HomePageSearchHistoryPreferences, while hot destinations arrive later
 * from the host through refershData. While attached, the fragment observes
 * SearchProductObservable, and each String it receives is added to history before the history flow
 * is redrawn.
 */
package com.oblarel.view;

import android.app.Activity;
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
import com.oblarel.net.bean.DestinationHotCountry;
import com.oblarel.observer.Observer;
import com.oblarel.observer.observable.SearchProductObservable;
import com.oblarel.sharepreferences.HomePageSearchHistoryPreferences;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.FlowLayout;
import com.oblarel.view.customview.ImageTextView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class DestinationSearchFragment extends BaseFragment implements Observer{

    /**
     * The tag's type decides the key. A DestinationHotCountry gives its name without touching
     * history, while a String is the full history key and is added to history again before the
     * list is redrawn. Any other tag opens the result screen with an empty key.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
    		VdsAgent.onClick(this, v);
            if (getActivity() != null) {
                String key = "";
                if (v.getTag() instanceof DestinationHotCountry) {
                    key = ((DestinationHotCountry) v.getTag()).getName();
                }else if (v.getTag() instanceof String){
                    key = (String) v.getTag();
                    HomePageSearchHistoryPreferences.getInstance().addDestinationKey(key);
                    refreshHistory();
                }
                DestinationSearchResultActivity.start(key, getActivity());
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            }
        }
    };
    private View rootView;
    private ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.destation_list_fragment, container,false);
        setupViews(root);
        return root;
    }

    /**
     * rootView must be set here before fillHistory, refreshHistory or refershData use it, since
     * all three search within it.
     */
    private  void setupViews(View root){
        rootView = root;
        LinearLayout bgContainer = (LinearLayout) root.findViewById(R.id.ll_container);
        bgContainer.setBackgroundResource(R.color.color_fbfbfb);
        scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        // set history tags
        fillHistory();
        // Only ACTION_DOWN hides the keyboard; returning false lets the scroll view still handle
        // the touch and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //pull down the input method
                        if (getActivity() != null) {
                            Utility.hideInput(getActivity());
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void fillHotCountries(View root, List<DestinationHotCountry> hotCountries){
        if (getActivity() != null) {
            FlowLayout flowLayout = (FlowLayout) root.findViewById(R.id.fl_native_des);

            TextView hot_item_title = (TextView)root.findViewById(R.id.tv_title_native_des);
            LinearLayout hot_item_container = (LinearLayout)root.findViewById(R.id.linear_layout_native_des);
            // Clearing first makes repeated refreshes replace the tags rather than append them. A
            // null list still empties the flow but leaves the container's visibility as it was.
            flowLayout.removeAllViews();
            if (hotCountries != null) {
                int size = hotCountries.size();
                if (size > 0) {
                    //有可用数据才显示布局
                    hot_item_container.setVisibility(View.VISIBLE);
                    hot_item_title.setText(getActivity().getString(R.string.destination_hot_search));
                    for (int i=0;i < size ;i++){
                        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.home_page_search_item_ceil,null);
                        ImageTextView textView = (ImageTextView) relativeLayout.findViewById(R.id.it_scene);
                        textView.setText(hotCountries.get(i).getName());
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        textView.setTextColor(getActivity().getResources().getColor(R.color.color_b0b0b0));
                        // The bean itself is the tag, so the click listener opens its name and
                        // does not add it to history.
                        textView.setTag(hotCountries.get(i));
                        textView.setOnClickListener(tagClickListener);
                        flowLayout.addView(relativeLayout);
                    }
                }else {
                    //没有可用数据就直接隐藏布局
                    hot_item_container.setVisibility(View.GONE);
                }
            }
        }
    }

    private void fillHistory(){
        if (getActivity() != null) {
            FlowLayout flowLayout = (FlowLayout) rootView.findViewById(R.id.fl_history);
            LinearLayout history_item_container = (LinearLayout) rootView.findViewById(R.id.linear_layout_history);
            List<String> history = HomePageSearchHistoryPreferences.getInstance().getDestinationHistory();
            flowLayout.removeAllViews();
            int size = history.size();
            if (size > 0) {
                history_item_container.setVisibility(View.VISIBLE);
                for (int i=0;i < size ;i++){
                    String tempStr = history.get(i);
                     //关键字太长时只显示前10个字符
                    if (tempStr.length() > 10){
                        tempStr = tempStr.substring(0,10);
                    }
                    RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.home_page_search_item_ceil,null);
                    ImageTextView textView = (ImageTextView) relativeLayout.findViewById(R.id.it_scene);
                    textView.setText(tempStr);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setTextColor(getActivity().getResources().getColor(R.color.color_b0b0b0));
                    // The tag keeps the full key, so a 14-character entry shown as its first 10
                    // characters still searches for all 14.
                    textView.setTag(history.get(i));
                    textView.setOnClickListener(tagClickListener);
                    flowLayout.addView(relativeLayout);
                }
            }else {
                history_item_container.setVisibility(View.GONE);
            }
        }
    }

    public void refershData(List<DestinationHotCountry> destinationHotCountries){
        fillHotCountries(rootView, destinationHotCountries);
    }

    public void refreshHistory(){
        fillHistory();
    }

    /**
     * Registration pairs with removal in onDetach, so the shared observable stops notifying this
     * fragment once it is detached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        SearchProductObservable.getInstance().registerObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SearchProductObservable.getInstance().removeObserver(this);
    }

    @Override
    public void onChanged(final Class<?> observerClass, final Object data) {
        // Data that is not a String is ignored.
        if(data instanceof String){
            String key = (String) data;
            HomePageSearchHistoryPreferences.getInstance().addDestinationKey(key);
            refreshHistory();
        }
    }
}
