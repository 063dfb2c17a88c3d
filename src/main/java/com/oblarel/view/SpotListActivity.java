/*
 * Hosts one SpotNewListFragment in R.id.spot_list. The fragment is built from the "url" extra when
 * one is present, and with the plain factory otherwise. launch starts the activity with no extras,
 * so that path always uses the plain factory.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.oblarel.R;
import com.oblarel.view.base.BaseFragmentActivity;

public class SpotListActivity extends BaseFragmentActivity{
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_list);
        if (getIntent() != null) {
            url = getIntent().getStringExtra("url");
        }
        // On recreation the fragment manager restores the earlier fragment, so adding one again
        // would put a second list on top.
        if (savedInstanceState != null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!TextUtils.isEmpty(url)) {
            SpotNewListFragment mFragment = SpotNewListFragment.newInstanceWithUrl(url);
            // commitAllowingStateLoss lets the transaction commit even if the activity's state has
            // already been saved.
            fragmentManager.beginTransaction().add(R.id.spot_list, mFragment).commitAllowingStateLoss();
        } else {
            SpotNewListFragment mFragment = SpotNewListFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.spot_list, mFragment).commitAllowingStateLoss();
        }
    }


    /**
     * Adds no extras, so the url branch in onCreate is not taken for this launch.
     */
    public static void launch(Activity activity){
        Intent intent = new Intent();
        intent.setClass(activity, SpotListActivity.class);
        activity.startActivity(intent);
    }
}
