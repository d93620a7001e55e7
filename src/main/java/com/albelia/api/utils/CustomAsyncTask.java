/*
 * Runs one APIMethod's call on a background thread, then hands that same instance to a listener on
 * the main thread.
 */
package com.albelia.api.utils;

import android.os.AsyncTask;

import com.albelia.Logger;
import com.albelia.api.APIMethod;

public class CustomAsyncTask extends AsyncTask<String, Void, APIMethod> {

    private final APIMethod mMethod;
    private final DoneListener mDoneListener;

    public CustomAsyncTask(APIMethod method, DoneListener doneListener) {
        mMethod = method;
        mDoneListener = doneListener;
    }

    @Override
    protected APIMethod doInBackground(String... strings) {
        mMethod.call();
        return mMethod;
    }

    @Override
    protected void onPostExecute(final APIMethod method) {
        // A null listener skips notification, and exceptions the listener throws are logged, not
        // rethrown.
        if (mDoneListener != null) {
            try {
                mDoneListener.onDone(method);
            }
            catch (Exception ex) {
                Logger.l(ex);
            }
        }
    }

    public interface DoneListener {
        void onDone(final APIMethod method);
    }
}
