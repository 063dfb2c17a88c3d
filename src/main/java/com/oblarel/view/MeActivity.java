/*
 * Screen that only sets the me_activity layout on top of BaseActivity's behaviour.
 */
package com.oblarel.view;

import android.os.Bundle;

import com.oblarel.trip.R;
import com.oblarel.view.base.BaseActivity;

public class MeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity);
	}
}
