package com.oblarel.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.oblarel.R;
import com.oblarel.view.customview.SwitchButtonView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * The messages screen: two web pages, the user's messages and the friends' news, switched by a
 * switch button. As the home screen's message tab ("is_show_title" false) it follows the switch in
 * the home title bar through ButtonSwitchObserver; opened on its own it shows its own title bar.
 * The "current_page" extra picks the first page.
 */
public class UnreadMessageActivity extends FragmentActivity {
    private static final int PAGE_MESSAGE = 0;
    private static final int PAGE_FRIENDS = 1;
    private static final String MESSAGE_URL = "http://web.travelapp.example/messages/";
    private static final String FRIENDS_URL = "http://web.travelapp.example/messages/friends/";

    private final VacationFragment[] pages = new VacationFragment[2];
    private int currentPage = -1;
    private boolean showTitle;
    private SwitchButtonView switchButton;

    /**
     * Told when the page on screen changes; isRun is true for the friends page.
     */
    public interface SwithCallBack {
        void onClick(boolean isRun);
    }

    /**
     * Keeps the home title bar's switch and the message tab on the same page: the switch reports
     * through update, the tab through the listener the home screen sets.
     */
    public static class ButtonSwitchObserver {
        private static ButtonSwitchObserver instance;
        private SwithCallBack pageListener;
        private SwithCallBack switchListener;

        public static synchronized ButtonSwitchObserver getInstance() {
            if (instance == null) {
                instance = new ButtonSwitchObserver();
            }
            return instance;
        }

        /**
         * The home switch changed; the message tab shows the matching page.
         */
        public void update(boolean isChecked) {
            if (switchListener != null) {
                switchListener.onClick(isChecked);
            }
        }

        /**
         * Sets who is told when the message tab changes its page.
         */
        public void setOnPageListener(SwithCallBack callBack) {
            pageListener = callBack;
        }

        void setOnSwitchListener(SwithCallBack callBack) {
            switchListener = callBack;
        }

        void notifyPageChanged(boolean isFriendsPage) {
            if (pageListener != null) {
                pageListener.onClick(isFriendsPage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unread_message_activity);
        showTitle = getIntent().getBooleanExtra("is_show_title", true);
        View titleBar = findViewById(R.id.rl_message_title);
        switchButton = (SwitchButtonView) findViewById(R.id.switchButtonView);
        if (showTitle) {
            findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    finish();
                }
            });
            switchButton.setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(SwitchButtonView view, boolean checked) {
                    showPage(checked ? PAGE_FRIENDS : PAGE_MESSAGE);
                }
            });
        } else {
            titleBar.setVisibility(View.GONE);
            ButtonSwitchObserver.getInstance().setOnSwitchListener(new SwithCallBack() {
                @Override
                public void onClick(boolean isRun) {
                    showPage(isRun ? PAGE_FRIENDS : PAGE_MESSAGE);
                }
            });
        }
        showPage("current_page_friends".equals(getIntent().getStringExtra("current_page")) ? PAGE_FRIENDS : PAGE_MESSAGE);
    }

    /**
     * Whether the page of this message id is the one on screen; a page loads only then.
     */
    public boolean isTabSelected(int messageId) {
        return currentPage == messageId;
    }

    private void showPage(int page) {
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i != page && pages[i] != null) {
                transaction.hide(pages[i]);
            }
        }
        if (pages[page] == null) {
            pages[page] = VacationFragment.newInstance(page, false, page == PAGE_FRIENDS ? FRIENDS_URL : MESSAGE_URL);
            transaction.add(R.id.container, pages[page]);
        } else {
            transaction.show(pages[page]);
        }
        transaction.commitAllowingStateLoss();
        boolean isFriendsPage = page == PAGE_FRIENDS;
        if (showTitle) {
            switchButton.setChecked(isFriendsPage);
        } else {
            ButtonSwitchObserver.getInstance().notifyPageChanged(isFriendsPage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentPage >= 0 && pages[currentPage] != null) {
            pages[currentPage].reloadIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        // As a tab, back belongs to the home screen.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!showTitle) {
            ButtonSwitchObserver.getInstance().setOnSwitchListener(null);
        }
    }
}
