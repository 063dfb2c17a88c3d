/*
 * Inflates five guide layouts into pageViews and serves them to a ViewPager through
 * MyPagerAdapter. All five close buttons share the activity as their listener, so any of them
 * leads to startMainActivity.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.oblarel.R;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Five-page swipe guide. The close button on any page opens OblaRelActivity.
 */
public class UserGuideActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private MyPagerAdapter adapter;

    private LayoutInflater inflater;
    /**
     * List order is page order, and the adapter reads this list on every call.
     */
    private List<View> pageViews;
    private ImageButton closeButtonPageOne;
    private ImageButton closeButtonPageTwo;
    private ImageButton closeButtonPageThree;
    private ImageButton closeButtonPageFour;
    private ImageButton closeButtonPageFive;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_guide_activity);

        pageViews = new ArrayList<View>();

        inflater = getLayoutInflater();

        View guidePageOne = inflater.inflate(R.layout.user_guide_one, null);
        View guidePageTwo = inflater.inflate(R.layout.user_guide_two, null);
        View guidePageThree = inflater.inflate(R.layout.user_guide_three, null);
        View guidePageFour = inflater.inflate(R.layout.user_guide_four, null);
        View guidePageFive = inflater.inflate(R.layout.user_guide_five, null);


        pageViews.add(guidePageOne);
        pageViews.add(guidePageTwo);
        pageViews.add(guidePageThree);
        pageViews.add(guidePageFour);
        pageViews.add(guidePageFive);
        adapter = new MyPagerAdapter();

        viewPager = (ViewPager) findViewById(R.id.myViewPager);

        // Each page layout uses the same close-button id, so the lookup runs on each inflated page
        // rather than on the activity.
        closeButtonPageOne = (ImageButton) guidePageOne.findViewById(R.id.btn_user_guide_close);
        closeButtonPageOne.setOnClickListener(this);

        closeButtonPageTwo = (ImageButton) guidePageTwo.findViewById(R.id.btn_user_guide_close);
        closeButtonPageTwo.setOnClickListener(this);

        closeButtonPageThree = (ImageButton) guidePageThree.findViewById(R.id.btn_user_guide_close);
        closeButtonPageThree.setOnClickListener(this);

        closeButtonPageFour = (ImageButton) guidePageFour.findViewById(R.id.btn_user_guide_close);
        closeButtonPageFour.setOnClickListener(this);

        closeButtonPageFive = (ImageButton) guidePageFive.findViewById(R.id.btn_user_guide_close);
        closeButtonPageFive.setOnClickListener(this);

        // Set only after pageViews is filled, since getCount reads its size.
        viewPager.setAdapter(adapter);

    }


    /**
     * finish() removes the guide from the back stack, so Back from OblaRelActivity does not return
     * to it.
     */
    private void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), OblaRelActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The view id is not checked, because every registered view is a close button.
        VdsAgent.onClick(this, view);
        startMainActivity();

    }

    /**
     * 管理类ViewPager的数据源
     *
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Returns 0 pages if pageViews is null.
            return (pageViews == null) ? 0 : pageViews.size();
        }

        /**
         * Adds the page's stored view to the pager and returns that same view as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        /**
         * Only detaches the view; it stays in pageViews and is added again when the page returns.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matches by identity because instantiateItem returns the view itself as the key.
            return arg0 == arg1;
        }
    }


}
