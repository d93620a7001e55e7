/*
 * Full-screen translucent dialog that, once shown, runs the subclass's doInBackground on a new
 * thread, then notifies an optional listener through a Handler and dismisses itself. The
 * constructor inflates getLayout(), which needs progress and view_loader_layout views when the
 * progress bar is hidden. The Handler binds to the Looper of the constructing thread, so the
 * loader must be built on a thread that has one, normally the main thread.
 */
package com.albelia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.albelia.R;

public abstract class BaseLoader extends Dialog {

    /**
     * Bound to the constructing thread's Looper; post() queues work there.
     */
    private Handler mHandler;

    public BaseLoader(Context context) {
        this(context, true);
    }

    public BaseLoader(Context context, boolean shouldShowProgressBar) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        // Hiding the progress bar also makes the loader layout's background transparent.
        if (!shouldShowProgressBar) {
            findViewById(R.id.progress).setVisibility(View.GONE);

            findViewById(R.id.view_loader_layout).setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }

        mHandler = new Handler();
    }

    @Override
    public void show() {
        super.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                doInBackground();

                // The listener is notified only if the dialog is still showing when the work ends,
                // so an earlier dismiss suppresses onLoadDone.
                if (isShowing() && mLoadListener != null) {
                    post(new Runnable() {

                        @Override
                        public void run() {
                            mLoadListener.onLoadDone(BaseLoader.this);
                        }
                    });
                }

                // Called from the worker thread whether or not the listener was notified.
                dismiss();

            }
        }).start();

    }

    protected abstract void doInBackground();

    public void setLoadListener(LoadListener loadListener) {
        this.mLoadListener = loadListener;
    }

    private LoadListener mLoadListener;

    public static interface LoadListener {

        public void onLoadDone(BaseLoader loader);
    }

    /**
     * This runs from the constructor, before any subclass fields are initialized, so an override
     * must not depend on them.
     */
    protected int getLayout() {
        return R.layout.view_loader;
    }

    protected void post(Runnable run) {
        this.mHandler.post(run);
    }
}
