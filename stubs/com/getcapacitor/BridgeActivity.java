/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor is not served here): an activity whose screen
 * is the bridge's WebView, which loads the app's start URL, server.url in the capacitor.config.json
 * that ships in the app's assets.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends ComponentActivity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(new WebView(this));
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(startUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }

    private String startUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("server").getString("url");
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }
}
