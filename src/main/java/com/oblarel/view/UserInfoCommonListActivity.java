/*
 * Shows one of three list fragments in a single container, chosen by the integer "type" extra that
 * the static launch helpers set: 1 adds TripStoryFragment, 2 adds CommentsFragment and 3 adds
 * MessagesFragment. Each helper builds an explicit intent carrying the extras that onCreate reads
 * back for its fragment.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblarel.R;

public class UserInfoCommonListActivity extends Activity {

    private FragmentManager fragmentManager;

    public static void launchTripStoryList(Context context, long userID) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoCommonListActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("user_id", userID);
        context.startActivity(intent);
    }

    public static void launchCommentList(Context context, String identity, long userid) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoCommonListActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("identity", identity);
        intent.putExtra("user_id", userid);
        context.startActivity(intent);
    }

    public static void launchMessageList(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoCommonListActivity.class);
        intent.putExtra("type", 3);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        fragmentManager = getFragmentManager();
        // On recreation the framework restores the fragments already added, so adding again here
        // would put a second copy in the container.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // An intent with no type extra, or with any other value, matches no case, so an empty
        // transaction is committed and the container stays empty.
        switch (getIntent().getIntExtra("type", -1)) {
            case 1:
                // A missing user_id extra yields 0.
                ft.add(R.id.container, TripStoryFragment.newInstance(getIntent().getLongExtra("user_id", 0)));
                break;
            case 2:
                ft.add(R.id.container, CommentsFragment.newInstance(getIntent().getStringExtra("identity"), getIntent().getLongExtra("user_id", 0)));
                break;
            case 3:
                ft.add(R.id.container, MessagesFragment.newInstance());
                break;
        }

        ft.commit();
    }
}
