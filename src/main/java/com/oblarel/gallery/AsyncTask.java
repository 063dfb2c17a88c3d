package com.oblarel.gallery;

/**
 * Background task of the gallery screens; it works as the platform AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
