package com.oblarel.view.customview;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

    class HomeSplashDialog$3 implements View.OnClickListener {
        HomeSplashDialog owner;

        @Override // android.view.View.OnClickListener
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The listener must be set first. If this call throws, dismiss is never reached.
            owner.splashClickListener.onSplashImageClick();
            owner.dismiss();
        }
    }
