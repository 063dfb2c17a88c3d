package com.oblarel.view;

import android.app.Activity;
import android.os.Bundle;

import com.oblarel.R;
import com.oblarel.utility.Utility;

/**
 * Shows the network error toast for code that runs outside a screen (a tapped notification whose
 * content could not be loaded), then closes at once. It has no layout of its own.
 */
public class ToastNetworkErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.showToast(getApplicationContext(), R.string.toast_error_network);
        finish();
    }
}
