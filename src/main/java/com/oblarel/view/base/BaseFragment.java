/*
 * Base fragment that forwards pause, resume, hidden-state and user-visibility events to VdsAgent,
 * and offers toast helpers that do nothing when the fragment has no live activity.
 */
package com.oblarel.view.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

@Instrumented
public class BaseFragment extends Fragment {

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    /**
     * getActivity() is null while the fragment is detached, and a finishing activity is skipped,
     * so a toast is shown only for an attached, running activity.
     */
    public void showToast(int resId) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Utility.showToast(getActivity(), resId);
        }
    }

    public void showToast(String text) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Utility.showToastText(getActivity(),text);
        }
    }

    /**
     * No-op by default; subclasses that can sort their content override it.
     */
    public void applySort(String sortType, double latitude, double longitude) {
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

    /**
     * Pager adapters use this hint to mark which page is visible, so VdsAgent is told about page
     * switches as well.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
