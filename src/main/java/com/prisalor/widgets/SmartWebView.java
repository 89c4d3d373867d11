/*
 * WebView that can ignore touches and can show a horizontal loading bar. The bar is added as a
 * child at the top and driven by a WebChromeClient, which is installed and removed together with
 * the bar.
 */
package com.prisalor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class SmartWebView extends WebView {

    private boolean mEnableTouching = true;
    private ProgressBar mProgressBar;

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableTouching(boolean enableTouching) {
        mEnableTouching = enableTouching;
    }

    @SuppressWarnings("deprecation")
    public void setEnableProgress(boolean enableProgress) {
        if (enableProgress && mProgressBar == null) {
            // Uses the platform's horizontal progress bar style.
            mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            // WebView lays out children with AbsoluteLayout params; x 0 and y 0 place the bar at
            // the top, full width.
            addView(mProgressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            // Replaces any WebChromeClient that is already set.
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(newProgress);
                        // The bar hides once progress reaches 100 and shows again on a new load.
                        mProgressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
                    }
                }
            });
        } else if (!enableProgress && mProgressBar != null) {
            removeView(mProgressBar);
            mProgressBar = null;
            // Clears any chrome client, including one a caller set after enabling progress.
            setWebChromeClient(null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnableTouching) {
            // Returning false leaves the event unconsumed, so the page never sees the touch.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // On touch down, stops parent scroll containers from taking over the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
