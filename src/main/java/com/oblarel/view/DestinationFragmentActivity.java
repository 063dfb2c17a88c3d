/*
 * Hosts the destination screen: a web page of topics in one container, a search fragment found in
 * the layout by id that starts hidden, and a floating order button. onCreate must look up the
 * fragment manager and the search fragment, which setupOrderButtonMargins does, before
 * showTopicsFragment and hideSearchFragment use them. The search fragment is hidden by a
 * HIDE_FRAGMENT_ACTION broadcast or by the back key, and searchShown stops a second hide from
 * running. After that, back goes to the web fragment first, then to a parent activity or finish.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.bean.DestinationHotCountry;
import com.oblarel.net.bean.NetArrayBase;
import com.oblarel.net.retrofit.ApiService;
import com.oblarel.net.retrofit.DestinationApi;
import com.oblarel.utility.DeviceUtils;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseAppCompatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import retrofit2.Call;
import retrofit2.Response;

public class DestinationFragmentActivity extends BaseAppCompatActivity {
    /**
     * Broadcast action that hides the search fragment while this activity's receiver is
     * registered, between onCreate and onDestroy.
     */
    public static String HIDE_FRAGMENT_ACTION = "com.oblarel.view.DestinationFragmentActivity.hidefragment";

    private DestinationSearchFragment searchFragment;


    private FloatingActionButton orderButton;
    private  WebViewFragment webFragment;
    private boolean fromFeature = false;
    /**
     * Starts true so that the hideSearchFragment call in onCreate actually runs and hides the
     * fragment.
     */
    private boolean searchShown = true;

    private FragmentManager fragmentManager;
    private DestinationApi destinationApi;

    private BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The searchShown check avoids a second hide transaction when the fragment is already
            // hidden.
            if (HIDE_FRAGMENT_ACTION.equals(action) && searchShown) {
                hideSearchFragment();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destination_fragment_activity);
        readIntentExtras();
        setupOrderButtonMargins();
        bindOrderButtonClick();
        initApi();

        // The web fragment goes in before the search fragment is hidden, since both use
        // fragmentManager, which is set in setupOrderButtonMargins.
        showTopicsFragment();

        hideSearchFragment();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter intentFilter = new IntentFilter(HIDE_FRAGMENT_ACTION);
        registerReceiver(hideReceiver, intentFilter);

        loadHotCountries();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initApi() {
        destinationApi = ApiService.create(DestinationApi.class);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            fromFeature = intent.getBooleanExtra("fromFeature", false);
        }
    }

    private void setupOrderButtonMargins() {
        fragmentManager = getSupportFragmentManager();
        searchFragment = (DestinationSearchFragment) fragmentManager
                .findFragmentById(R.id.destationSearchFragment);
        orderButton = (FloatingActionButton) findViewById(R.id.floatButton_order);

        // The floating button gets 12dp right and 18dp bottom margins on SDK 21 and above, and 4dp
        // and 2dp below it.
        if(DeviceUtils.getSdkVersion() >= 21) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) orderButton.getLayoutParams();
            params.setMargins(0, 0, DisplayUtils.dpToPx(this, 12f), DisplayUtils.dpToPx(this, 18f));
            orderButton.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) orderButton.getLayoutParams();
            params.setMargins(0, 0, DisplayUtils.dpToPx(this, 4f), DisplayUtils.dpToPx(this, 2f));
            orderButton.setLayoutParams(params);
        }
    }

    private void showTopicsFragment() {
        // Reuses a fragment already attached under this tag, for example after the activity is
        // recreated, instead of adding a second copy.
        webFragment = (WebViewFragment) fragmentManager.findFragmentByTag("web_view_fragment");
        if (webFragment != null) {
            return;
        }
        webFragment = WebViewFragment.newInstance(
                "http://web.travelapp.example/product/topics/", false);
        fragmentManager.beginTransaction().add(R.id.fragment_web, webFragment, "web_view_fragment")
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(hideReceiver);
    }

    @Override
    public void onBackPressed() {
        // Opened with fromFeature set, back always finishes. Otherwise the first back hides
        // search, and later ones go to the web fragment's own back handling.
        if (!fromFeature) {
            if (searchFragment.isHidden()) {
                if (!webFragment.handleBack()) {
                    Activity parentActivity = getParent();
                    // When the web fragment does not handle back and this activity sits inside a
                    // parent, the parent gets the back press instead of this activity closing.
                    if (parentActivity != null) {
                        parentActivity.onBackPressed();
                    } else {
                        finish();
                    }
                }
            } else {
                hideSearchFragment();
            }
        } else {
            finish();
        }
    }

    private void bindOrderButtonClick() {
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A local user id of -1 sends the user to login; any other id opens the orders
                // page in WebViewActivity.
                if (UserCenter.getInstance(DestinationFragmentActivity.this.getApplicationContext())
                        .getLocalUserId() == -1) {
                    goToLogin();
                } else {
                    WebViewActivity.start(DestinationFragmentActivity.this,
                            "http://web.travelapp.example/orders/");
                }
            }
        });
    }

    private void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }
    private void hideSearchFragment() {
        // Hides only while shown. It also closes the soft keyboard and plays the custom slide
        // animations.
        if (searchShown) {
            searchShown = false;
            Utility.hideInput(this);
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            transaction.setCustomAnimations(R.anim.destination_translate_in,
                    R.anim.destination_translate_out);
            transaction.hide(searchFragment);
            // commitAllowingStateLoss lets the hide go through even when it runs after the
            // activity state has been saved, for example from a late broadcast.
            transaction.commitAllowingStateLoss();
        }
    }

    private void loadHotCountries() {
        Call<NetArrayBase<DestinationHotCountry>> call = destinationApi.getHotCountries();
        // A successful response is ignored here; only a failure has an effect, a network error
        // toast.
        call.enqueue(new retrofit2.Callback<NetArrayBase<DestinationHotCountry>>() {
            @Override
            public void onResponse(Call<NetArrayBase<DestinationHotCountry>> call, Response<NetArrayBase<DestinationHotCountry>> response) {

            }

            @Override
            public void onFailure(Call<NetArrayBase<DestinationHotCountry>> call, Throwable t) {
                Utility.showToast(getApplicationContext(), R.string.toast_error_network);
            }
        });
    }
}
