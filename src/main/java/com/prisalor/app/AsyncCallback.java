/*
 * Base for request callbacks: subclasses must implement onResult, onError only logs unless
 * overridden, and meta carries any object a caller attaches.
 */
package com.prisalor.app;

import android.util.Log;

public abstract class AsyncCallback<T> {
    private Object mMeta;

    public abstract void onResult(T result);

    public void onError(String message, Throwable throwable) {
        Log.e(AsyncCallback.class.getSimpleName(), message, throwable);
    }

    public Object getMeta() {
        return mMeta;
    }

    public void setMeta(Object meta) {
        mMeta = meta;
    }
}
