/*
 * Starts the app as a launcher does, under Robolectric, and prints what its screen holds: the URL
 * the WebView loads, the client installed and whether the window draws behind the system bars.
 * Run from the project folder: mvn -q test -Dtest=AppStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package br.com.solrezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    /** Starts the activity that the launcher intent names, as a user's tap on the icon does. */
    @SuppressWarnings("unchecked")
    public static BridgeActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (BridgeActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        BridgeActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("activity:        " + activity.getClass().getName());
        System.out.println("screen:          " + content.getChildAt(0).getClass().getName()
                + (content.getChildAt(0) == webView ? " (the bridge's WebView)" : ""));
        System.out.println("loads:           " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("client:          " + shadowOf(webView).getWebViewClient().getClass().getName());
        System.out.println("edge to edge:    " + !activity.getWindow().decorFitsSystemWindows());
    }
}
