package com.oblarel.view.customview;

import android.view.MotionEvent;
import android.view.View;

    class HomeSplashDialog$1 implements View.OnTouchListener {
        HomeSplashDialog owner;

        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed after dismissing.
            owner.dismiss();
            return false;
        }
    }
