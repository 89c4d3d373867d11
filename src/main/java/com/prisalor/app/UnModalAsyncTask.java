/*
 * Disables the given views and shows the activity's progress before the background work, then
 * enables them again and hides the progress whether the task finishes or is cancelled.
 */
package com.prisalor.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.prisalor.common.activities.CommonBackgroundFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A task that keeps the screen usable while it runs: only the given views are disabled and a progress is shown.
 */
public abstract class UnModalAsyncTask<P, Q, R> extends AsyncTask<P, Q, R> {
    protected Activity activity;
    /**
     * Weak references let views be collected while the task runs; cleared ones are skipped.
     */
    private final List<WeakReference<View>> mViewsRef;

    /**
     * The activity must be a CommonBackgroundFragmentActivity, since the progress calls cast to
     * it.
     */
    public UnModalAsyncTask(CommonBackgroundFragmentActivity activity, List<WeakReference<View>> viewsRef) {
        this.activity = activity;
        mViewsRef = viewsRef;
    }

    @Override
    protected void onPreExecute() {
        setViewsEnabled(false);
        placeProgressBar();
    }

    @Override
    protected void onPostExecute(R result) {
        onTaskDone();
    }

    @Override
    protected void onCancelled() {
        onTaskDone();
    }

    /**
     * Subclasses can override this to show progress another way.
     */
    protected void placeProgressBar() {
        ((CommonBackgroundFragmentActivity) activity).showProgress();
    }

    private void onTaskDone() {
        setViewsEnabled(true);
        ((CommonBackgroundFragmentActivity) activity).hideProgress();
    }

    private void setViewsEnabled(boolean enabled) {
        // A null list skips the view changes.
        if (mViewsRef != null) {
            for (WeakReference<View> ref : mViewsRef) {
                View view = ref.get();
                if (view != null) {
                    view.setEnabled(enabled);
                }
            }
        }
    }
}
