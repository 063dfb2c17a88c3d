/*
 * Shows the trips, the tips or both for one point of interest in a ViewPager, with the pages
 * chosen by the status extra. onCreate runs readIntentExtras before initViews because
 * setupFragments builds its pages from those extras. setListeners then ties the back button, the
 * pager and the switch together, so the current page, the switch state and the tab colors stay in
 * step. Each onResume reloads the tip list if it is the page on screen.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.customview.MyViewPage;
import com.oblarel.view.customview.SwitchButtonView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailsTripAndTipFragmentActivity extends BaseFragmentActivity {
    private String type;
    private String id;
    private SwitchButtonView switchButton;
    private MyViewPage viewPager;
    private List<Fragment> fragments;
    private String poiCategoryType;
    private String poiName;
    private String verified;
    /**
     * Picks the pages: 1 shows trips only, 2 shows tips only, 3 shows both with the switch. The
     * value is -1 when the extra is absent.
     */
    private int status;
    private TextView tvTitle;
    private TextView tvTrips;        //旅行tab
    private TextView tvTips;            //笔记tab
    /**
     * When true, the pager opens on the second page with the switch checked.
     */
    private boolean needAnchor;     //锚点

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destination_poi_details_trip_and_tip_fragment_activity);
        // Extras must be read before initViews, because setupFragments switches on status and
        // passes type, id and the other values to the fragments.
        readIntentExtras();
        initViews();
        setListeners();
    }

    /**
     * 读取启动参数
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getStringExtra("type");
            id = intent.getStringExtra("id");
            status = intent.getIntExtra("status", -1);
            poiCategoryType = intent.getStringExtra("poi_category_type");
            poiName = intent.getStringExtra("name");
            verified = intent.getStringExtra("verified");
            needAnchor = intent.getBooleanExtra("key_is_need_anchor", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadVisibleTips();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initViews() {
        findViewById(R.id.ll_all).setBackgroundColor(0xff49bdcc);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        switchButton = (SwitchButtonView) findViewById(R.id.switchButtonView);
        tvTrips = (TextView) findViewById(R.id.tv_trips);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        viewPager = (MyViewPage) findViewById(R.id.vp_trip_and_tip);
        setupFragments();
    }

    /**
     * 创建fragment
     */
    private void setupFragments() {
        fragments = new ArrayList<Fragment>();
        // A status other than 1, 2 or 3 leaves fragments empty, so the pager shows no page.
        switch (status) {
            case 1:
                tvTitle.setText(getString(R.string.original));
                fragments.add(PoiDetailsTirpFragment.newInstance(type, id));
                break;
            case 2:
                tvTitle.setText(getString(R.string.comment));
                fragments.add(PoiDetailsTipFragment.newInstance(type, id, poiCategoryType, poiName, verified));
                break;
            case 3:
                switchButton.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_trip_and_tip).setVisibility(View.VISIBLE);
                fragments.add(PoiDetailsTirpFragment.newInstance(type, id));
                fragments.add(PoiDetailsTipFragment.newInstance(type, id, poiCategoryType, poiName, verified));
                // Starts with the trips tab highlighted.
                updateTabColors(false);
                break;
        }
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // needAnchor moves straight to page 1 and sets the switch and tab colors to match it.
        if (needAnchor) {
            viewPager.setCurrentItem(1);
            switchButton.setChecked(true);
            updateTabColors(true);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    private void setListeners() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Page 0 maps to unchecked (trips) and page 1 to checked (tips), so a swipe keeps
                // the switch and the tab colors in line with the page.
                boolean selected = false;
                if (arg0 == 0) {
                    selected = false;
                } else if (arg0 == 1) {
                    selected = true;
                }
                switchButton.setChecked(selected);
                updateTabColors(selected);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        switchButton.setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButtonView switchButtonView, boolean isChecked) {
                // A checked switch selects page 1 and an unchecked one page 0.
                if (isChecked) {//笔记
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                updateTabColors(isChecked);
            }
        });
    }

    /**
     * Serves the fragments list built in setupFragments; the list must exist before this adapter
     * is set.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * 刷新当前显示的笔记列表
     */
    public void reloadVisibleTips() {
        // The visible tip fragment is at index 0 when status is 2, or at index 1 when status is 3
        // and the pager shows page 1; in any other case nothing reloads. The instanceof check
        // makes sure only a PoiDetailsTipFragment is reloaded.
        boolean find = false;
        int fragmentIndex = 0;
        if (viewPager != null) {
            if (status == 2) {
                find = true;
            } else if (status == 3 && viewPager.getCurrentItem() == 1) {
                find = true;
                fragmentIndex = 1;
            }
            if (fragments != null && find && fragments.size() > fragmentIndex) {
                if (fragments.get(fragmentIndex) instanceof PoiDetailsTipFragment) {
                    PoiDetailsTipFragment fragment = (PoiDetailsTipFragment) fragments.get(fragmentIndex);
                    if (fragment != null) {
                        // The index is reset to "0" before loading, so the list starts again from
                        // its first page.
                        fragment.setIndex("0");
                        fragment.loadTips();
                    }
                }
            }

        }
    }

    /**
     * 更换 tab 的字体颜色
     */
    private void updateTabColors(boolean isTip) {
        // The selected tab turns white and the other takes 0xff50bdcb, so a true isTip whitens the
        // tips label.
        tvTrips.setTextColor(isTip ? 0xffffffff : 0xff50bdcb);
        tvTips.setTextColor(!isTip ? 0xffffffff : 0xff50bdcb);
    }
}
