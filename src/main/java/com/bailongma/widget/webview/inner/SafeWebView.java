/*
 * A WebView subclass that adds only the Context constructor.
 */
package com.bailongma.widget.webview.inner;

import android.content.Context;
import android.webkit.WebView;

/**
 * The app's WebView.
 */
public class SafeWebView extends WebView {

    public SafeWebView(Context context) {
        super(context);
    }
}
