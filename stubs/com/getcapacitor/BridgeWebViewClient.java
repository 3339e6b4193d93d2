/*
 * Stand-in for Capacitor's BridgeWebViewClient (Capacitor is not served here): the WebViewClient
 * that a bridge installs, kept with its bridge.
 */
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    protected final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }
}
