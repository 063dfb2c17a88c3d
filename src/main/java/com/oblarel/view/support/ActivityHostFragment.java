/*
 * Hosts an activity inside a support fragment through a LocalActivityManager, and the hosted
 * activity's decor view becomes the fragment's view. onCreate builds the manager and restores its
 * saved state. onCreateView starts the activity, or the fallback activity if starting throws. Each
 * later lifecycle callback forwards to the matching dispatch method, so onCreate must run before
 * any of them. The manager's state travels in the fragment's own saved bundle under one key.
 */
package com.oblarel.view.support;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/**
 * Fragment that runs an activity inside itself and shows that activity's window as its view. The
 * hosted activity follows the fragment's lifecycle. When the activity class cannot be started,
 * the fallback class is started instead.
 */
public abstract class ActivityHostFragment extends Fragment {
    /**
     * The two starts use separate ids in the manager, so the fallback gets its own entry rather
     * than the id the failed start used.
     */
    private static final String ACTIVITY_TAG = "hosted";
    private static final String FALLBACK_ACTIVITY_TAG = "hosted_fallback";
    /**
     * onSaveInstanceState writes the manager's state under this key, and onCreate reads it back
     * from the same key.
     */
    private static final String KEY_STATE_BUNDLE = "localActivityManagerState";

    private LocalActivityManager localActivityManager;

    protected abstract Class<? extends Activity> getActivityClass();

    /**
     * Started in onCreateView only when starting the activity from getActivityClass throws.
     */
    protected abstract Class<? extends Activity> getFallbackActivityClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null on a first creation, so dispatchCreate starts the manager with no saved
        // state.
        Bundle state = null;
        if (savedInstanceState != null) {
            state = savedInstanceState.getBundle(KEY_STATE_BUNDLE);
        }
        // True puts the manager in single mode, where at most one hosted activity is resumed at a
        // time.
        localActivityManager = new LocalActivityManager(getActivity(), true);
        localActivityManager.dispatchCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window;
        try {
            // Catching LinkageError as well as RuntimeException also covers a class that fails to
            // load, such as a NoClassDefFoundError, and not only a failure while starting.
            window = localActivityManager.startActivity(ACTIVITY_TAG, new Intent(getActivity(), getActivityClass()));
        } catch (RuntimeException | LinkageError e) {
            window = localActivityManager.startActivity(FALLBACK_ACTIVITY_TAG,
                    new Intent(getActivity(), getFallbackActivityClass()));
        }
        // A null window leaves the fragment with no view.
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView != null) {
            // The decor view may still be attached from an earlier onCreateView.
            ViewParent parent = decorView.getParent();
            // A view can have only one parent, so adding a decor view that is still attached
            // elsewhere would throw.
            if (parent != null) {
                ((ViewGroup) parent).removeView(decorView);
            }
            decorView.setVisibility(View.VISIBLE);
            // FOCUS_AFTER_DESCENDANTS offers focus to the hosted window's children first, so its
            // inputs can take focus on touch.
            decorView.setFocusableInTouchMode(true);
            if (decorView instanceof ViewGroup) {
                ((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        return decorView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_STATE_BUNDLE, localActivityManager.saveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        localActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the hosted activity ends together with the host.
        localActivityManager.dispatchPause(getActivity().isFinishing());
    }

    @Override
    public void onStop() {
        super.onStop();
        localActivityManager.dispatchStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localActivityManager.dispatchDestroy(getActivity().isFinishing());
    }
}
