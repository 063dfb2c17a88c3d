package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.view.base.BaseFragmentActivity;

/**
 * Hosts PoiFragment, the AMap place list for a keyword or for the nearby places of a point; the
 * fragment reads its search from this activity's intent. The chosen place, or the place created
 * in AMapAddPoiActivity (request 100), is handed back under "net_poi".
 */
public class ChoosePoiFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.choose_poi_fragment_activity);
        // Called after setContentView so the base class wires the back button.
        super.onCreate(savedInstanceState);

        String hint = getIntent().getStringExtra("serch_hint");
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(TextUtils.isEmpty(hint) ? getString(R.string.choose_poi_title) : hint);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.poi_fragment_container, PoiFragment.fromIntent(getIntent()))
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
