/*
 * Shows the about screen: it sets the title, prints "V " followed by the app version name from
 * Utility, and closes when the back button is tapped.
 */
package com.oblarel.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;

public class AboutMeActivity extends BaseActivity {
	private ImageButton backButton;
	private TextView titleView;
	private TextView versionView;
	private final String websiteUrl = "http://www.website.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_me_activity);

		// initViews must come first, because bindListeners attaches to the backButton that it
		// finds.
		initViews();
		bindListeners();
	}

	private void initViews() {

		backButton = (ImageButton) findViewById(R.id.btnBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.tv_about);
		versionView = (TextView) findViewById(R.id.tvVersion);
		versionView.setText("V " + Utility.getAppVersionName(this));

	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
