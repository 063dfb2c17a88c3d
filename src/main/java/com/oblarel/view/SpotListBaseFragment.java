/*
 * A Fragment base that reports its hidden, pause, resume and user-visibility changes to VdsAgent,
 * calling super first in each hook. It also keeps a refresh flag and a ListView that are set
 * through setters.
 */
package com.oblarel.view;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

@Instrumented
public class SpotListBaseFragment extends Fragment {
    private boolean refresh;
    private ListView listView;
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reported after super, so the agent sees the hint after the Fragment has recorded it.
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
