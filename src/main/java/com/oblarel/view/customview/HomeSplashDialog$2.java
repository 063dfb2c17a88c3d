package com.oblarel.view.customview;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

    class HomeSplashDialog$2 implements View.OnClickListener {
        HomeSplashDialog owner;

        @Override // android.view.View.OnClickListener
        @Instrumented
        public void onClick(View v) {
            // The click is reported to VdsAgent before the dialog is dismissed.
            VdsAgent.onClick(this, v);
            owner.dismiss();
        }
    }
