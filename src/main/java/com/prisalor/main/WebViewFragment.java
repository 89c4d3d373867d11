/*
 * Loads the hosting intent's URL extra into a WebView with JavaScript on, and with zoom set by the
 * zoomable extra, which is off by default.
 */
package com.prisalor.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;

/**
 * Shows the page of the intent's URL extra; "zoomable" allows zooming.
 */
public class WebViewFragment extends CommonFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fw_web_view;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = root.findViewById(R.id.fw_web_view);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        boolean zoomable = getIntent().getBooleanExtra("zoomable", false);
        settings.setSupportZoom(zoomable);
        settings.setBuiltInZoomControls(zoomable);
        // When zoom is allowed, pinch zoom still works but no on-screen zoom buttons are drawn.
        settings.setDisplayZoomControls(false);
        String url = getIntent().getStringExtra("URL");
        // A null or empty URL leaves the view blank.
        if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }
        return root;
    }
}
