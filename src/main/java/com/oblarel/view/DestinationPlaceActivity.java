/*
 * Hosts a six-page tabbed list of destination places for one place id, with a sliding indicator
 * under a horizontal tab bar and a popup that switches sorting between hot and distance. onCreate
 * reads the intent extras, finds the views and binds listeners, and builds the pages and their
 * adapter only when the count extra is positive. Tab clicks, page swipes and the first layout pass
 * all reach moveIndicator, which animates the indicator, records currentTab and refreshes the
 * cached location. Sorting goes through applySort, which sends sortType and the cached coordinates
 * to the fragment on the current page.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.location.ILocationCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.utility.Logger;
import com.oblarel.view.animation.CustomScaleAnimation;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.base.PagerAdapter;
import com.oblarel.view.customview.WebViewPager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地景点搜索结果的容器，里面一共6个tab<br>
 * 通过Activity的intent传递过来的参数：id, type, place_type, name, display_category, count
 */
public class DestinationPlaceActivity extends BaseFragmentActivity {
    /**
     * Built on the first showSortPopup call and reused after that; it is null until then, which
     * dismissSortPopup checks.
     */
    private PopupWindow sortPopup;
    /**
     * Holds either "default" (hot) or "distance"; readIntentExtras switches it to "distance" for
     * type "5", and applySort overwrites it with each value it receives.
     */
    private String sortType = "default";
    /**
     * GroupAdapter.getView reads this to highlight the matching row; initViews sets it, and so
     * does each click on a popup row.
     */
    private int selectedSortIndex;// 0:热门，1:最近
    private GroupAdapter groupAdapter;

    private ListView sortListView;
    private View sortView;

    private RelativeLayout actionBar;
    private RelativeLayout titleLayout;
    private TextView titleText, allTab;
    private ImageButton backButton, mapButton, triangleButton;
    private HorizontalScrollView tabBar;
    private ImageView selectedIndicator;
    private WebViewPager pager;
    /**
     * currentTab starts at 0, the All tab that onCreate marks selected, and moveIndicator compares
     * against it to skip a move onto the tab already shown.
     */
    private int screenWidth, tabWidth, currentTab;
    private PagerAdapter pagerAdapter;
    /**
     * Null when count is zero, in which case applySort returns without touching any page.
     */
    private List<BaseFragment> fragments;
    private String placeId, searchType, placeCategory, placeName,
            displayCategory;

    /**
     * Refers to this activity and serves as the Context in listener callbacks such as openMap and
     * the analytics events.
     */
    private Activity activity;
    private int resultCount;
    private ILocationCenter locationCenter;
    /**
     * Starts at 2000 and is replaced only when the location center returns a fix, in moveIndicator
     * or a sort click. Until then applySort receives 2000 for both coordinates.
     */
    private double latitude = 2000d;
    private double longitude = 2000d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destination_place_activity);
        readIntentExtras();
        initViews();
        bindListeners();
        // With no results, no pages or adapter are created and the tab bar keeps the visibility
        // set in its layout.
        if (resultCount > 0) {
            fragments = new ArrayList<BaseFragment>();
            allTab.setSelected(true);
            // Any value other than "display_category_nearby" is passed on as
            // "display_category_place"; the extra must be non-null here because equals is called
            // on it.
            displayCategory = displayCategory
                    .equals("display_category_nearby") ? "display_category_nearby"
                    : "display_category_place";
            // The page order must match indexToTabId, tabIdToIndex and the place_type switch in
            // initViews: 0 all, 1 sights, 2 hotel, 3 restaurant, 4 experience, 5 mall. Each page
            // is created with the sortType in effect now, so type "5" starts every page sorted by
            // distance.
            fragments.add(DestinationPlaceListFragment.newInstance(searchType, placeId,
                    "all", "0", sortType, displayCategory));
            fragments.add(DestinationPlaceListFragment.newInstance(searchType, placeId,
                    "sights", "11", sortType, displayCategory));
            fragments.add(DestinationPlaceListFragment.newInstance(searchType, placeId,
                    "hotel", "10", sortType, displayCategory));
            fragments.add(DestinationPlaceListFragment.newInstance(searchType, placeId,
                    "restaurant", "5", sortType, displayCategory));
            fragments.add(DestinationPlaceListFragment.newInstance(searchType, placeId,
                    "experience", "21", sortType, displayCategory));
            fragments.add(DestinationPlaceListFragment.newInstance(searchType, placeId,
                    "mall", "6", sortType, displayCategory));
            pagerAdapter = new PagerAdapter(getSupportFragmentManager(),
                    fragments);
            pager.setAdapter(pagerAdapter);
            tabBar.setVisibility(View.VISIBLE);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        placeId = intent.getStringExtra("id");
        searchType = intent.getStringExtra("type");
        placeCategory = intent.getStringExtra("place_type");
        placeName = intent.getStringExtra("name");
        displayCategory = intent.getStringExtra("display_category");
        // 类型为 "5" 时默认按距离排序
        if ("5".equals(searchType)) {
            sortType = "distance";
        }
        // Falls back to 0 when the extra is absent, which leaves the pager without pages.
        resultCount = intent.getIntExtra("count", 0);
    }

    private void initViews() {
        actionBar = (RelativeLayout) findViewById(R.id.rl_actionbar);
        titleLayout = (RelativeLayout) findViewById(R.id.rlTitle);
        titleText = (TextView) findViewById(R.id.tvTitle);
        allTab = (TextView) findViewById(R.id.tvAll);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        mapButton = (ImageButton) findViewById(R.id.btnMap);
        triangleButton = (ImageButton) findViewById(R.id.btnTriangle);
        tabBar = (HorizontalScrollView) findViewById(R.id.hsTabbar);
        selectedIndicator = (ImageView) findViewById(R.id.ivSelected);
        pager = (WebViewPager) findViewById(R.id.pager);
        // The "type" extra must be non-null here. Index 1 means distance and 0 means hot, matching
        // the row order in showSortPopup and the sortType chosen in readIntentExtras.
        if (searchType.equals("5")) {
            titleText.setText(getString(R.string.btn_sort_distance));
            setSelectedSortIndex(1);
        } else {
            titleText.setText(getString(R.string.btn_sort_hot));
            setSelectedSortIndex(0);
        }

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        // Only the scroll thresholds in moveIndicator use this value; on a 1080 px wide screen it
        // is 216.
        tabWidth = screenWidth / 5;
        locationCenter = LocationCenter.getInstance(getApplicationContext());

        // initialize indicator position
        final TextView tvPre = (TextView) findViewById(indexToTabId(0));
        ViewTreeObserver observer = tvPre.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                int width = tvPre.getWidth();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedIndicator
                        .getLayoutParams();
                params.width = tvPre.getWidth();
                selectedIndicator.requestLayout();

                ViewTreeObserver observer = tvPre.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16; older releases have just
                // the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
                // setCurrentTab(0) only sets the pager page, because moveIndicator returns early
                // while currentTab is already 0. A matching place_type then moves to its tab, and
                // unknown values stay on All. placeCategory must be non-null whenever the type
                // extra is.
                if (searchType != null) {
                    setCurrentTab(0);
                    if (placeCategory.equalsIgnoreCase("sights")) {
                        setCurrentTab(1);
                    } else if (placeCategory.equalsIgnoreCase("hotel")) {
                        setCurrentTab(2);
                    } else if (placeCategory.equalsIgnoreCase("restaurant")) {
                        setCurrentTab(3);
                    } else if (placeCategory.equalsIgnoreCase("experience")) {
                        setCurrentTab(4);
                    } else if (placeCategory.equalsIgnoreCase("mall")) {
                        setCurrentTab(5);
                    }
                }
            }
        });
        activity = this;
    }

    public void onTabClick(View v) {
        setCurrentTab(tabIdToIndex(v.getId()));
    }

    /**
     * moveIndicator runs before setCurrentItem, so when the pager then reports onPageSelected for
     * the same index, moveIndicator finds currentTab already equal and skips a second animation.
     */
    public void setCurrentTab(int i) {
        moveIndicator(i);
        pager.setCurrentItem(i);
    }

    private void moveIndicator(final int nextIndex) {
        // Returning here also skips the location refresh below.
        if (currentTab == nextIndex) {
            return;
        }
        // When the location center has no fix, the last cached coordinates stay, so applySort may
        // still receive 2000.
        Location location = locationCenter.getLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        AnimationSet animationSet = new AnimationSet(true);
        final View tvPre = findViewById(indexToTabId(currentTab));
        final View tvCurrent = findViewById(indexToTabId(nextIndex));
        Logger.debug("debug", "tvPre dd = " + tvPre.getLeft());
        // Widening the tab's edges by one tabWidth makes the bar scroll as soon as the target tab
        // comes within a tab's width of either edge.
        int currentRight = tvCurrent.getRight() + tabWidth;
        int currentLeft = tvCurrent.getLeft() - tabWidth;
        // Slides from the old tab's left edge to the new tab's left edge, measured in px from the
        // indicator's own layout position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                tvPre.getLeft(), tvCurrent.getLeft(), 0, 0);
        translateAnimation.setDuration(250);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The old tab loses its selected state when the slide begins, and the new one
                // gains it only when the slide ends, so for the 250 ms neither tab is selected.
                if (tvPre != null) {
                    tvPre.setSelected(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tvCurrent != null) {
                    Logger.debug("debug",
                            "onAnimation width = " + tvCurrent.getWidth());
                    tvCurrent.setSelected(true);
                }
            }
        });
        // scaleX only feeds the debug log. The width change itself comes from
        // CustomScaleAnimation, which takes the indicator from the old tab's width to the new
        // one's.
        float scaleX = ((float) tvCurrent.getWidth())
                / ((float) selectedIndicator.getWidth());
        Logger.debug("debug", "pre w = " + tvPre.getWidth() + "current w = "
                + tvCurrent.getWidth() + "scale = " + scaleX);
        CustomScaleAnimation scaleAnimation = new CustomScaleAnimation(
                selectedIndicator, tvPre.getWidth(), tvCurrent.getWidth());
        scaleAnimation.setDuration(250);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        // fillAfter keeps the indicator at its end position; without it the view would jump back
        // to its layout position after 250 ms.
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(new AccelerateInterpolator());
        selectedIndicator.startAnimation(animationSet);

        // Updated before the animation finishes, so a quick second call compares against the new
        // tab.
        currentTab = nextIndex;

        Logger.debug("debug", "currentRight = " + currentRight + "; currentLeft = "
                + currentLeft + "; x = " + tabBar.getScrollX());
        // Example with a 1080 px screen and tabWidth 216: a tab whose right edge is 1000 gives
        // currentRight 1216, which is at least 1080, so the bar scrolls to x 1216. A tab whose
        // left edge is 200 while scrollX is 300 gives currentLeft -16, which is at most 516, so
        // the bar scrolls toward x -16, its start.
        if (currentRight >= screenWidth) {
            tabBar.smoothScrollTo(currentRight, 0);
            Logger.debug("debug", "scrollTo x = " + tabBar.getScrollX());
        } else if (currentLeft <= tabBar.getScrollX() + tabWidth) {
            tabBar.smoothScrollTo(currentLeft, 0);
        }
    }

    /**
     * Unknown view ids fall through to index 0, the All tab.
     */
    private int tabIdToIndex(int id) {
        int index = 0;
        switch (id) {
        case R.id.tvAll:
            index = 0;
            break;
        case R.id.tvSpot:
            index = 1;
            break;
        case R.id.tvLodging:
            index = 2;
            break;
        case R.id.tvRestaurant:
            index = 3;
            break;
        case R.id.tvExperience:
            index = 4;
            break;
        case R.id.tvShopping:
            index = 5;
            break;
        }
        return index;
    }

    /**
     * Inverse of tabIdToIndex for 0 to 5; any other index returns 0.
     */
    public int indexToTabId(int index) {
        int id = 0;
        switch (index) {
        case 0:
            id = R.id.tvAll;
            break;
        case 1:
            id = R.id.tvSpot;
            break;
        case 2:
            id = R.id.tvLodging;
            break;
        case 3:
            id = R.id.tvRestaurant;
            break;
        case 4:
            id = R.id.tvExperience;
            break;
        case 5:
            id = R.id.tvShopping;
            break;
        }
        return id;
    }

    private void bindListeners() {
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                openMap();
            }
        });

        titleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                showSortPopup();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });

        // Swipes reach moveIndicator through this listener, which keeps the indicator in step with
        // the visible page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                moveIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 翻页时按当前的排序方式刷新当前页
                if (sortType.equalsIgnoreCase("default")) {
                    applySort("default");
                } else if (sortType.equalsIgnoreCase("distance")) {
                    applySort("distance");
                }
            }
        });
    }

    // 按排序名称（距离，热门）刷新当前页
    private void applySort(final String type) {
        // sortType is stored before the null check, so a choice made while there are no pages
        // still updates the value the popup compares against.
        sortType = type;
        if (fragments == null || pagerAdapter == null) {
            return;
        }
        // Only the fragment on the current page is re-sorted. Other pages keep their order until
        // they become current and a scroll state change or sort click reaches them.
        fragments.get(pager.getCurrentItem()).applySort(sortType, latitude,
                longitude);
        pagerAdapter.notifyDataSetChanged();
    }

    // 打开地图页面
    public void openMap() {
        // Passes id, type and name to the map screen with navigation hidden; place_type and
        // display_category are not forwarded.
        Intent intent = new Intent();
        // activity is assigned at the end of initViews, which runs before any click listener is
        // bound.
        intent.setClass(activity, AMapSpotMapActivity.class);
        intent.putExtra("show_navigation", false);
        intent.putExtra("id", placeId);
        intent.putExtra("type", searchType);
        intent.putExtra("name", placeName);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
    }

    private void showSortPopup() {
        // The popup, its list and the adapter are built once and then reused; row 0 is hot and row
        // 1 is distance, matching selectedSortIndex.
        if (sortPopup == null) {
            LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sortView = inflate.inflate(R.layout.destination_sort_listview, null);
            sortListView = (ListView) sortView.findViewById(R.id.lvGroup);
            List<String> data = new ArrayList<String>();
            data.add(getString(R.string.btn_sort_hot));
            data.add(getString(R.string.btn_sort_distance));
            groupAdapter = new GroupAdapter(this, data);
            sortListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            sortListView.setAdapter(groupAdapter);
            sortPopup = new PopupWindow(sortView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
        }
        sortPopup.setOutsideTouchable(false);
        sortPopup.setAnimationStyle(R.anim.slide_in_top);
        VdsAgent.showAsDropDown(sortPopup, actionBar);
        // Turns the triangle upside down while the popup is open; each close path below turns it
        // back with rotateArrow(-180, 0).
        rotateArrow(0, -180);
        // A touch that reaches the popup's root view closes the popup and rotates the arrow back;
        // returning false leaves the event unconsumed.
        sortView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissSortPopup();
                rotateArrow(-180, 0);
                return false;
            }
        });

        sortListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    @Instrumented
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        VdsAgent.onItemClick(this, parent, view, position, id);
                        setSelectedSortIndex(position);
                        groupAdapter.notifyDataSetChanged();
                        rotateArrow(-180, 0);
                        // Refreshes the cached fix before re-sorting, so a distance sort uses the
                        // newest location when one exists.
                        Location location = locationCenter.getLocation();
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                        switch (position) {
                        case 0:
                            dismissSortPopup();
                            // Choosing the sort already in effect only closes the popup; the
                            // analytics event is sent either way.
                            if (!sortType.equalsIgnoreCase("default")) {
                                titleText.setText(R.string.btn_sort_hot);
                                applySort("default");
                            }
                            TCAgent.onEvent(
                                    activity,
                                    getString(R.string.talking_data_destination_poi_click_sort),
                                    getString(R.string.talking_data_destination_poi_sort_hot));
                            break;
                        case 1:
                            dismissSortPopup();
                            if (!sortType.equalsIgnoreCase("distance")) {
                                titleText.setText(R.string.btn_sort_distance);
                                applySort("distance");
                            }
                            TCAgent.onEvent(
                                    activity,
                                    getString(R.string.talking_data_destination_poi_click_sort),
                                    getString(R.string.talking_data_destination_poi_sort_distance));
                            break;
                        default:
                            break;
                        }
                    }
                });
    }

    private void rotateArrow(float fromDegree, float toDegree) {
        // Pivots at the button's centre from its current size; fillAfter holds the final angle
        // until the next rotation.
        float pivotX = (float) triangleButton.getWidth() / 2;
        float pivotY = (float) triangleButton.getHeight() / 2;
        RotateAnimation animation = new RotateAnimation(fromDegree, toDegree,
                pivotX, pivotY);
        animation.setDuration(250);
        animation.setFillAfter(true);
        triangleButton.startAnimation(animation);
    }

    private void dismissSortPopup() {
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        }
    }

    private void setSelectedSortIndex(int index) {
        selectedSortIndex = index;
    }

    /**
     * Backs the two-row sort list. The row whose position equals selectedSortIndex gets the
     * highlight colour and a visible icon; every other row gets the theme colour, with the icon
     * hidden but still taking space.
     */
    class GroupAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;

        public GroupAdapter(final Context context, final List<String> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows carry their ViewHolder as the tag, so child lookups happen only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.destination_sort_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.label = (TextView) convertView.findViewById(R.id.groupItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.groupCicle);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == selectedSortIndex) {
                holder.label.setTextColor(getResources().getColor(
                        R.color.btnRegister));
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.label.setTextColor(getResources().getColor(
                        R.color.themeColor));
                holder.icon.setVisibility(View.INVISIBLE);
            }
            holder.label.setText(items.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView label;
            ImageView icon;
        }
    }
}
