/*
 * A destination search screen that pairs a search field with a DestinationSearchFragment declared
 * in the layout. On start it fetches hot countries through a Retrofit DestinationApi and hands
 * them to the fragment. Submitting a key from the keyboard stores it in the search history,
 * refreshes the fragment's history and opens DestinationSearchResultActivity. Touching the field
 * and searching are both reported through TCAgent events.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.DestinationHotCountry;
import com.oblarel.net.bean.NetArrayBase;
import com.oblarel.net.retrofit.ApiService;
import com.oblarel.net.retrofit.DestinationApi;
import com.oblarel.sharepreferences.HomePageSearchHistoryPreferences;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragmentActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OblarelCustomerSearchActivity extends BaseFragmentActivity {

    private EditText searchInput;

    private ImageView cancelIcon;

    private ImageButton backButton;

    private DestinationSearchFragment searchFragment;

    private FragmentManager fragmentManager;

    private ImageView cancelIconView;
    private DestinationApi destinationApi;

    /**
     * Static entry point, so callers can open this screen without building the Intent themselves.
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, OblarelCustomerSearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oblarel_customer);
        // Order matters: createDestinationApi creates destinationApi, which loadHotCountries
        // needs, and findViews must run before setListeners.
        onAddSpot();
        findViews();
        setListeners();
        createDestinationApi();
        loadHotCountries();
    }

    /**
     * Closes the screen directly instead of going through the superclass handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void onAddSpot() {
    }

    private void createDestinationApi() {
        destinationApi = ApiService.create(DestinationApi.class);
    }

    private void findViews() {
        fragmentManager = getSupportFragmentManager();
        // The fragment comes from the layout, so the later calls to refreshHistory and refershData
        // depend on that id being present in activity_oblarel_customer.
        searchFragment = (DestinationSearchFragment) fragmentManager.findFragmentById(R.id.destationSearchFragment);
        searchInput = (EditText) findViewById(R.id.etSearch);
        cancelIcon = (ImageView) findViewById(R.id.ibCancel);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        // Looked up by the same id as cancelIcon, so both fields point to one view, and the
        // listener set later in setListeners is the one that runs.
        cancelIconView = (ImageView) findViewById(R.id.ibCancel);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                finish();
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN shows the cursor and records an event. Returning false lets the
                // EditText still handle the touch and open the keyboard.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        searchInput.setCursorVisible(true);
                        TCAgent.onEvent(OblarelCustomerSearchActivity.this, getString(R.string.talking_data_destination_search_open),
                                getString(R.string.talking_data_destination_search_edittext_open));
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        cancelIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Accepts the keyboard's search action, or an enter key (IME_NULL) on its down
                // event or with no event, so a hardware enter does not fire twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    String key = VdsAgent.trackEditTextSilent(searchInput).toString();
                    if (!key.isEmpty()) {
                        // For example, a key of only spaces such as "   " gets the not-empty
                        // toast, while " paris " is trimmed to "paris" before it is stored and
                        // searched.
                        if (key.trim().length() == 0) {
                            Utility.showToastText(getApplicationContext(), getString(R.string.search_not_empty));
                        } else {
                            key = key.trim();
                            HomePageSearchHistoryPreferences.getInstance().addDestinationKey(key);
                            searchFragment.refreshHistory();
                            DestinationSearchResultActivity.start(key, OblarelCustomerSearchActivity.this);
                            TCAgent.onEvent(OblarelCustomerSearchActivity.this, getString(R.string.talking_data_destination_search));
                        }
                    }
                }
                // Returns true for every editor action, so the default handling, such as moving
                // focus, never runs here.
                return true;
            }
        });
        cancelIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
    }

    private void loadHotCountries() {
        Call<NetArrayBase<DestinationHotCountry>> call = destinationApi.getHotCountries();
        call.enqueue(new Callback<NetArrayBase<DestinationHotCountry>>() {
            @Override
            public void onResponse(Call<NetArrayBase<DestinationHotCountry>> call, Response<NetArrayBase<DestinationHotCountry>> response) {
                if (response != null && response.body() != null) {
                    // The field is enabled once any body arrives, whatever its status; the
                    // fragment gets data only when the status is 0.
                    searchInput.setEnabled(true);
                    NetArrayBase<DestinationHotCountry> netArrayBase = response.body();
                    if (netArrayBase.getStatus() == 0) {
                        searchFragment.refershData(netArrayBase.getData());
                    }
                }
            }

            @Override
            public void onFailure(Call<NetArrayBase<DestinationHotCountry>> call, Throwable t) {
                // Any failure of the call, network or conversion, ends in the same generic network
                // toast.
                Utility.showToast(getApplicationContext(), R.string.toast_error_network);
            }
        });
    }

}
