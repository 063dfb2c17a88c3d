/*
 * Hosts two embedded child activities, a notification list and a private-message list, in one
 * TabHost, and switches between them with two header buttons rather than with tab indicators.
 * onCreate creates a LocalActivityManager before setting the layout, reads the starting tab and
 * the user from the launching intent, and then builds both tabs. The lifecycle overrides forward
 * resume, pause and destroy to that manager so the child activities follow the host. setCurrentTab
 * is the one place that updates the button backgrounds, the TabHost and the remembered tab tag,
 * and it is public so other code can call it.
 */
package com.oblarel.view;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class NotificationAndPrivateMessageActivity extends ActivityGroup {
	/**
	 * Tag of the tab last shown by setCurrentTab. It stays null until the first switch, so the
	 * first call is never skipped.
	 */
	private String currentTab;
	/**
	 * Tag requested by the launching intent. Only "private_message" selects that tab; any other
	 * value, or null, opens notifications.
	 */
	private String initialTab;
    private TabHost tabHost;
    private ImageButton backButton;
    private Button notificationButton;
    private Button privateLettersButton;
    private TextView titleView;
    private ImageButton homeButton;
    /**
     * Holds this activity so the anonymous click listeners can call finish and start activities on
     * it.
     */
    private ActivityGroup activity;
    private LocalActivityManager localActivityManager;

    // User info
    private long userId;
    private String userName;
    @Override
    protected void onCreate(Bundle b) {
    	super.onCreate(b);
        // The true argument keeps at most one child activity resumed. The manager must exist
        // before initViews, because tabHost.setup needs it to host tab contents given as intents.
        localActivityManager = new LocalActivityManager(this, true);
        // Passing the saved bundle lets the manager restore the state of its child activities.
        localActivityManager.dispatchCreate(b);
    	setContentView(R.layout.notification_and_privatemessage_activity);
    	// Extras must be read before initViews, which uses userName for the title and userId for
    	// both tab intents.
    	readIntentExtras();
    	initViews();
    	bindListeners();
    	Utility.setStatusBarColor(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
        	initialTab = intent.getStringExtra("currentTab");
            // -1 is the default when the extra is absent, and it is passed on unchanged to both
            // child activities.
            userId = intent.getLongExtra("user_id", -1);
            userName = intent.getStringExtra("user_name");
        }
    }

    @Override
    protected void onResume() {
        // Children are resumed before the host's own onResume. Pause and destroy below pass
        // isFinishing, so the manager knows whether the children are being finished for good.
        localActivityManager.dispatchResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        localActivityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        localActivityManager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        homeButton = (ImageButton) findViewById(R.id.btnHome);
        homeButton.setVisibility(View.VISIBLE);
        notificationButton = (Button) findViewById(R.id.btnNotification);
        privateLettersButton = (Button) findViewById(R.id.btnPrivateLetters);
        titleView.setText(userName);

        // Setup with the activity manager is required before addTab when tab content is given as
        // an Intent.
        tabHost.setup(localActivityManager);
    	tabHost.addTab(tabHost.newTabSpec("notification").setContent(new Intent(this, NotificationActivity.class).putExtra("user_id", userId))
    			.setIndicator("notification"));
    	// The private-message child also gets a boolean extra marking that it was opened from this
    	// combined screen.
    	tabHost.addTab(tabHost.newTabSpec("private_message").setContent(new Intent(this, PrivateMessageActivity.class).putExtra("user_id", userId).putExtra("key_from_notification_and_private", true)).setIndicator("private_message"));
    	// Example: an intent with currentTab "private_message" selects that tab, while
    	// "notification", null or any other text falls back to notifications.
    	if("private_message".equals(initialTab)) {
    		setCurrentTab("private_message");
    	} else {
    		setCurrentTab("notification");
    	}
    	activity = this;
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Back only finishes this host; the child activities are torn down through the
                // dispatch in onDestroy.
                activity.finish();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, OblaRelActivity.class);
                // CLEAR_TOP brings an existing OblaRelActivity to the front and closes the
                // activities above it in the task, including this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        privateLettersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                setCurrentTab("private_message");
            }
        });

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                setCurrentTab("notification");
            }
        });
    }

    public void setCurrentTab(String tag){
        // Selecting the tab already shown does nothing, so repeated taps on a header button do not
        // redo the switch.
        if(currentTab != null && tag.equals(currentTab)) {
            return;
        }
        if ("private_message".equals(tag)) {
	        privateLettersButton.setBackgroundResource(R.drawable.tab_right_checked);
	        notificationButton.setBackgroundResource(R.drawable.tab_left_none);
        } else if ("notification".equals(tag)) {
            privateLettersButton.setBackgroundResource(R.drawable.tab_right_none);
            notificationButton.setBackgroundResource(R.drawable.tab_left_checked);
        } else {
        	return;
        }
        // Resume is dispatched to the manager before the switch, and the remembered tag is updated
        // last, after the TabHost has switched.
        localActivityManager.dispatchResume();
    	tabHost.setCurrentTabByTag(tag);
    	Logger.e("tabHost set tag = " + tag);
        currentTab = tag;
    }
}
