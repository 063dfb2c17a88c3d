/*
 * Runs a destination search screen made of a destination list fragment declared in the layout and
 * a search box above it. Any destination results passed in the launching intent go to that
 * fragment. A search action on the box saves the trimmed keyword to search history, refreshes the
 * fragment's history and opens SearchSpotActivity with the keyword. onCreate must set the content
 * view before initViews looks up the views and fragment, and loadIntentData runs after both
 * because it uses the fragment. Other buttons open the nearby screen or go back, and TCAgent is
 * told of pause, resume, search and nearby events.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.NetDestinationSearchData;
import com.oblarel.sharepreferences.HomePageSearchHistoryPreferences;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地搜索页面
 *
 */
public class HomeSearchActivity extends FragmentActivity {

    /**
     * Set in initViews and used by the search action and by loadIntentData, so neither may run
     * before initViews.
     */
    private FeaturedDestinationPlaceListFragment mPlaceListFragment;
    private EditText mEditQuery;
    private ImageView mImageCancel;
    private FragmentManager mFragmentManager;
    private ImageView mImageNearby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_search);
        initViews();
        initListeners();
        loadIntentData();

        Utility.setStatusBarColor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }

    /**
     * The list is cast to ArrayList for the extra, so a list of another runtime type throws
     * ClassCastException. A null list passes the cast and leaves the extra empty. "key_data" must
     * match the key read in loadIntentData.
     */
    public static void start(Activity activity, List<NetDestinationSearchData> searchResultList){

        Intent intent = new Intent(activity, HomeSearchActivity.class);
        intent.putParcelableArrayListExtra("key_data",(ArrayList<? extends Parcelable>) searchResultList);
        activity.startActivity(intent);
    }

    private void initViews(){
        mFragmentManager = getSupportFragmentManager();
        mPlaceListFragment = (FeaturedDestinationPlaceListFragment) mFragmentManager.findFragmentById(R.id.destationListFragment);
        mEditQuery = (EditText) findViewById(R.id.etSearch);
        mImageCancel = (ImageView) findViewById(R.id.tvCancel);
        mImageNearby = (ImageView)findViewById(R.id.iv_recommend_nearby);
    }

    private void initListeners(){
        mEditQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mEditQuery.setCursorVisible(true);
            }
        });
        mEditQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for the keyboard's search action, or for IME_NULL (such as Enter) only on
                // key-down or when no event is given, so one Enter press does not search twice on
                // down and up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    String keyword = VdsAgent.trackEditTextSilent(mEditQuery).toString();
                    // Empty text does nothing and whitespace-only text shows a toast. For example,
                    // "  " gives the toast, while " Paris " is searched as "Paris".
                    if (!keyword.isEmpty()){
                        if (keyword.trim().length() == 0) {
                            Utility.showToastText(getApplicationContext(), getString(R.string.search_not_empty));
                        } else {
                            keyword = keyword.trim();
                            // 添加到搜索历史
                            HomePageSearchHistoryPreferences.getInstance().add(keyword);
                            // Refreshing here makes the fragment's history show the keyword just
                            // added.
                            mPlaceListFragment.refreshHistory();
                            // 打开地点搜索页面
                            Intent intent = new Intent();
                            intent.setClass(HomeSearchActivity.this, SearchSpotActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 保证只启动一个实例
                            intent.putExtra("KEY", keyword);
                            startActivity(intent);

                            // 统计事件 “特色目的地”下的搜索
                            TCAgent.onEvent(HomeSearchActivity.this,getString(R.string.talking_data_featured_search));
                        }
                    }
                }
                // Returns true in every case, so the editor action is consumed even when no search
                // was started.
                return true;
            }
        });
        mImageNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(HomeSearchActivity.this, NearbyFragmentActivity.class);
                startActivity(intent);
                // The slide transition is set on the parent activity only when this screen is
                // hosted inside one. Otherwise the default transition applies.
                if(getParent() != null){
                    getParent().overridePendingTransition(R.anim.slide_left_in,R.anim.nothing);
                }
                // 统计事件 “特色目的地”下的邻近
                TCAgent.onEvent(HomeSearchActivity.this, getString(R.string.talking_data_featured_nearby));
            }
        });

        mImageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Cancel behaves exactly like the back key.
                onBackPressed();
            }
        });


    }

    private void loadIntentData(){
        // Null when the activity was started without the extra. The fragment then keeps whatever
        // it shows by itself.
        ArrayList<NetDestinationSearchData> searchResultList = getIntent().getParcelableArrayListExtra("key_data");
        if (searchResultList != null){
            mPlaceListFragment.setSearchResults(0,searchResultList);
        }

    }
}
