/*
 * Stand-in for Capacitor's Bridge (Capacitor is not served here): holds the app's WebView, with
 * JavaScript on and a BridgeWebViewClient installed until the app sets its own client.
 */
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
