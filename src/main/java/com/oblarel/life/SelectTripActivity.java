/*
 * Opens a trip-selection screen by adding SelectTripFragment to its frame with a slide-down
 * animation. The optional trip and the go-preview flag (true by default) come from the intent that
 * the static start helpers build, and results go back to the calling fragment.
 */
package com.oblarel.life;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.oblarel.R;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.view.base.BaseFragmentActivity;

/**
 * 选择行程Activity
 */
public class SelectTripActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_trip);
        onAddSpot();
    }

    /**
     * Adds the trip selection fragment
     */
    private void onAddSpot() {
        Intent intent = getIntent();
        // Defaults to true when the extra is absent.
        boolean isGoPreview = intent.getBooleanExtra("is_go_preview", true);
        NetTrip trip = null;
        if (intent.hasExtra("trip")) {
            trip = intent.getParcelableExtra("trip");
        }
        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction().setCustomAnimations(R.anim.down_in, R.anim.down_out);
        SelectTripFragment mFragmentContent = SelectTripFragment.newInstance(trip, isGoPreview);
        // Allows state loss, so the commit also goes through after the activity's state has been
        // saved.
        t.add(R.id.frame_layout, mFragmentContent, "SelectTripFragment").commitAllowingStateLoss();
    }

    public static void startSelectTrip(Fragment fragment, NetTrip netTrip, int requestCode, boolean isGoPreview) {
        // A fragment that is not attached has no activity, and then nothing is started.
        if (fragment.getActivity() != null) {
            Intent intent = new Intent(fragment.getActivity(), SelectTripActivity.class);
            intent.putExtra("trip", (Parcelable) netTrip);
            intent.putExtra("is_go_preview", isGoPreview);
            // Started from the fragment, so the result arrives in that fragment's
            // onActivityResult.
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static void startSelectTripDefault(Fragment fragment, int requestCode, boolean isGoPreview) {
        startSelectTrip(fragment, null, requestCode, isGoPreview);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Closes with the push-up transition instead of the default.
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }
}
