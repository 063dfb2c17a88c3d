/*
 * Base class for a simple task: subclasses fill in the three phases and call execute. The Handler
 * is bound to the main looper when the task is constructed, so construction may happen on any
 * thread.
 */
package com.oblarel.utility;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class SimpleAsyncTask {
    public abstract void onPreExecute();

    public abstract void doInBackground();

    public abstract void onPostExecute();

    /**
     * onPreExecute runs on the caller's thread and doInBackground on a new thread. onPostExecute
     * runs on the main thread.
     */
    public void execute() {
        this.onPreExecute();
        Thread thread = new Thread() {
            @Override
            public void run() {
                doInBackground();
                // Sent only after doInBackground returns, so onPostExecute runs once the work has
                // finished. If doInBackground throws, the thread dies and onPostExecute never
                // runs.
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    public void publishProgress(int values) {
        // Runs synchronously on the calling thread, so a call from doInBackground reaches
        // onProgressUpdate on the background thread.
        this.onProgressUpdate(values);
    }

    protected void onProgressUpdate(int values) {

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onPostExecute();
        }
    };
}
