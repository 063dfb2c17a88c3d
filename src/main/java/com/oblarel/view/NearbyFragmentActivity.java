/*
 * Shows nearby places in a ViewPager under a horizontally scrolling tab bar whose animated
 * indicator follows the selected page. onCreate sets up the views and listeners, then
 * locateAndLoad reads the current location, corrects its coordinates and asks for nearby
 * destinations. The reply passes through the HttpTask listener to the handler, which on success
 * builds six SpotListFragment pages for the corrected coordinates and reveals the tab bar. Tab
 * clicks and page swipes both go through moveIndicator, which keeps currentTab in step and scrolls
 * the tab bar when the chosen tab is near an edge.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.location.ILocationCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.animation.CustomScaleAnimation;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.base.PagerAdapter;
import com.oblarel.view.customview.WebViewPager;

import java.util.ArrayList;
import java.util.List;

public class NearbyFragmentActivity extends BaseFragmentActivity {

  private WebViewPager pager;
  private HorizontalScrollView tabScrollView;
  private TextView allTab;
  private PagerAdapter pagerAdapter;
  private ImageView selectedIndicator;

  private Activity activity;
  private ILocationCenter locationCenter;
  private NetDestinationManager destinationManager;

  private int currentTab;
  /**
   * Set to a fifth of the screen width and used as a scroll margin in moveIndicator, not read from
   * any tab.
   */
  private int tabWidth;
  private int screenWidth;

  /**
   * currentTab starts at 0, matching the tvAll tab that initViews marks selected.
   */
  private final int noTabId = -1;
  private final int tabAll = 0;
  private final int tabAllIndex = 0;
  private final int tabSpotIndex = 1;

  /**
   * Stored by locateAndLoad and read by the handler. The handler can only see a successful reply
   * after locateAndLoad has found a non-null location and sent the request.
   */
  private Location location;

  HttpTask.EventListener listener = new HttpTask.EventListener() {

    @Override
    public void onStart(int requestCode) {

    }

    @Override
    public void onReturnValues(String values, int requestCode, int returnCode) {
        // A returnCode of 0 first sends a message with arg1 = -1, which the handler ignores, since
        // it acts only on arg1 0. A new Message is then built because the sent one is already
        // queued.
        Message msg = new Message();
      if (returnCode == 0) {
          msg.arg1 = -1;
          handler.sendMessage(msg);
          msg = new Message();
      }
        Logger.debug("debug", "NearByFragment requestCode = " + requestCode + "; returnCode = " + returnCode + "; values = " + values);
        msg.arg1 = requestCode;
        // Only request code 0 gets arg2 set; any other code keeps the default arg2 of 0, which the
        // handler treats as no success.
        if(requestCode == 0) {
            if (returnCode == 200) {
                msg.arg2 = 1;
                msg.obj = BeanFactory.parseSites(values);
            } else {
                msg.arg2 = 0;
            }
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {

    }
  };

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.arg1 == 0){
                if(msg.arg2 == 1) {
                    // Six pages share the corrected coordinates and differ only by an integer
                    // code. Page i is what setCurrentItem(i) shows for tab index i, so this order
                    // decides which page each tab opens.
                    List<BaseFragment> fragments = new ArrayList<BaseFragment>();
                    double lat = location.getLatitude();
                    // correctCoordinate takes longitude then latitude and returns them in that
                    // order. So mars[1] is latitude and mars[0] longitude.
                    double[] mars = AMapLocationUtility.correctCoordinate(location.getLongitude(), lat, activity);
                    fragments.add(SpotListFragment.newInstance(mars[1], mars[0], Integer.parseInt("0")));
                    fragments.add(SpotListFragment.newInstance(mars[1], mars[0], Integer.parseInt("11")));
                    fragments.add(SpotListFragment.newInstance(mars[1], mars[0], Integer.parseInt("10")));
                    fragments.add(SpotListFragment.newInstance(mars[1], mars[0], Integer.parseInt("5")));
                        fragments.add(SpotListFragment.newInstance(mars[1], mars[0], Integer.parseInt("21")));
                    fragments.add(SpotListFragment.newInstance(mars[1], mars[0], Integer.parseInt("6")));
                    // A new adapter replaces the pager's adapter on every successful reply.
                    pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
                    pager.setAdapter(pagerAdapter);
                  // The tab bar is revealed only once pages exist to switch between.
                  tabScrollView.setVisibility(View.VISIBLE);
                }
            }
      }
    };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      setContentView(R.layout.nearby_activity);
      super.onCreate(savedInstanceState);
      activity = this;
      locationCenter = LocationCenter.getInstance(activity);
      initViews();
      bindListeners();
      locateAndLoad();
  }

  private void initViews() {
    pager = (WebViewPager) findViewById(R.id.pager);
    tabScrollView = (HorizontalScrollView) findViewById(R.id.hsTabbar);
    allTab = (TextView) findViewById(R.id.tvAll);
    selectedIndicator = (ImageView) findViewById(R.id.ivSelected);
    allTab.setSelected(true);
    destinationManager = new NetDestinationManager(this);

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      screenWidth = dm.widthPixels;
      // For example, a 1080px-wide screen gives tabWidth = 216.
      tabWidth = screenWidth/5;
  }

  @SuppressWarnings("deprecation")
public void bindListeners() {
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int arg0) {

      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int arg0) {
        moveIndicator(arg0);
      }

    });
      // A view's width is 0 before layout, so the indicator width is copied from the first tab on
      // the first global layout. The listener then removes itself so this runs once, using the API
      // 16 method name where available and the older deprecated one otherwise.
      final TextView tvTab = (TextView)findViewById(indexToTabId(0));
      ViewTreeObserver vto = tvTab.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          @SuppressLint("NewApi")
          public void onGlobalLayout() {
              tvTab.getWidth();
              RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedIndicator.getLayoutParams();
              lp.width = tvTab.getWidth();
              selectedIndicator.requestLayout();
              ViewTreeObserver obs = tvTab.getViewTreeObserver();
              if (Build.VERSION.SDK_INT >= 16) {
                  obs.removeOnGlobalLayoutListener(this);
              } else {
                  obs.removeGlobalOnLayoutListener(this);
              }
          }
      });
  }

    public void onTabClick(View v) {
        int tabId = v.getId();
        // Ids not listed in tabIdToIndex map to index 0.
        setCurrentTab(tabIdToIndex(tabId));
    }

    public void setCurrentTab(int index) {
        moveIndicator(index);
        // setCurrentItem fires onPageSelected, which calls moveIndicator again. By then currentTab
        // already equals index, so no second animation starts.
        pager.setCurrentItem(index);

    }

    private void moveIndicator(final int index) {
        // Selecting the current tab does nothing, which is what lets the page-change callback
        // follow a tab click without repeating the animation.
        if(currentTab != index) {
            AnimationSet as = new AnimationSet(true);
            final TextView tvPre = (TextView)findViewById(indexToTabId(currentTab));
            final TextView tvCurrent = (TextView)findViewById(indexToTabId(index));
            Logger.debug("debug", "tvPre dd = " + tvPre.getLeft());
            int currentRight = tvCurrent.getRight() + tabWidth;
            int currentLeft = tvCurrent.getLeft() - tabWidth;
            // Slides the indicator in pixels from the previous tab's left edge to the new one's.
            // setFillAfter below keeps it at the end position, because a view animation does not
            // move the view's layout.
            TranslateAnimation ta = new TranslateAnimation(tvPre.getLeft(), tvCurrent.getLeft(), 0, 0);
            ta.setDuration(250);
            // The previous tab loses its selected state when the slide starts, and the new tab
            // gains it when the slide ends.
            ta.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (null != tvPre) {
                        tvPre.setSelected(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (null != tvCurrent) {
                      Logger.debug("debug", "onAnimation width = " + tvCurrent.getWidth());
                      tvCurrent.setSelected(true);
                    }
                }
            });
            // sx is computed only for the log line below.
            float sx = tvCurrent.getWidth() / (float)selectedIndicator.getWidth();
            Logger.debug("debug", "pre w = " + tvPre.getWidth() + "current w = " + tvCurrent.getWidth() + "scale = " + sx);

            CustomScaleAnimation sa = new CustomScaleAnimation(selectedIndicator, tvPre.getWidth(), tvCurrent.getWidth());
            sa.setDuration(250);
            as.addAnimation(sa);
            as.addAnimation(ta);
            as.setFillAfter(true);
            as.setInterpolator(new AccelerateInterpolator());
            selectedIndicator.startAnimation(as);
            // Updated at once rather than when the animation ends, so a quick second move starts
            // from this tab even while the first animation runs.
            currentTab = index;
            Logger.debug("debug", "currentRight = " + currentRight + "; currentLeft = " + currentLeft + "; x = " + tabScrollView.getScrollX());
            // Example with screenWidth 1080 and tabWidth 216: a tab with right edge 1080 gives
            // currentRight 1296 ≥ 1080, so the bar scrolls right. A tab with left edge 216 at
            // scrollX 200 gives currentLeft 0 ≤ 416, so it scrolls back to 0.
            if(currentRight >= screenWidth){
                tabScrollView.smoothScrollTo(currentRight, 0);
                Logger.debug("debug", "scrollTo x = " + tabScrollView.getScrollX());
            }else if(currentLeft <= tabScrollView.getScrollX() + tabWidth){

                tabScrollView.smoothScrollTo(currentLeft, 0);
            }
        }

    }
    /**
     * Unknown ids fall through to 0. indexToTabId likewise returns 0 for indices outside 0..5, so
     * the two maps agree only on the six listed tabs.
     */
    private int tabIdToIndex(int id){
        int index = 0;
        switch(id){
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

    public int indexToTabId(int index){
        int result = 0;
        switch (index){
            case 0:
                result = R.id.tvAll;
                break;
            case 1:
                result = R.id.tvSpot;
                break;
            case 2:
                result = R.id.tvLodging;
                break;
            case 3:
                result = R.id.tvRestaurant;
                break;
            case 4:
                result = R.id.tvExperience;
                break;
            case 5:
                result = R.id.tvShopping;
                break;
        }
        return result;
    }

    private void locateAndLoad(){
        location = locationCenter
                .getLocation();
        if (null != location) {
            double[] lnglat = AMapLocationUtility.correctCoordinate(location.getLongitude(), location.getLatitude(), this);
            // The corrected coordinates go in latitude first, in the same order the handler later
            // uses for the fragments.
            destinationManager.getNearbyDestinations(lnglat[1], lnglat[0], 0, listener);
        } else {
            // Without a location no request is sent, so the pager stays empty and the tab bar
            // keeps its layout visibility.
            Utility.showToast((Context) activity, R.string.toast_location_fail);
        }
    }
}
