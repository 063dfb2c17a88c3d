package com.oblarel.view.customview;

    class HomeSplashDialog$4 implements Runnable {
        HomeSplashDialog owner;

        @Override // java.lang.Runnable
        public void run() {
            // Does nothing if the owner has no dialog.
            owner.show();
        }
    }
