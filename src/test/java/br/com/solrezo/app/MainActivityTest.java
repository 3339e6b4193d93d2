/*
 * Robolectric tests for the launched BridgeActivity and the HTTP authentication handling of its
 * WebViewClient. start launches the app, takes the bridge WebView and its client, and opens the
 * sea_acesso preferences where credentials sit under host|realm|u and host|realm|s keys. challenge
 * sends an auth request for host h and realm r with a recording Handler; answer fills the latest
 * dialog's two fields, presses one of its buttons and idles the main looper so the click's work
 * runs.
 */
package br.com.solrezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.getcapacitor.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Plays the WebView's handler: records what the client answers. */
    static class Handler extends HttpAuthHandler {
        /**
         * Returned from useHttpAuthUsernamePassword, letting a test choose whether saved
         * credentials may be used.
         */
        final boolean useSaved;
        /**
         * Holds user:password once proceed is called; stays null if the client never proceeds.
         */
        String sent;
        boolean cancelled;

        Handler(boolean useSaved) {
            this.useSaved = useSaved;
        }

        @Override public boolean useHttpAuthUsernamePassword() { return useSaved; }
        @Override public void proceed(String user, String password) { sent = user + ":" + password; }
        @Override public void cancel() { cancelled = true; }
    }

    private BridgeActivity activity;
    private WebView webView;
    private WebViewClient client;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        activity = br.com.solrezo.app.AppStartExample.launch();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        prefs = activity.getSharedPreferences("sea_acesso", Context.MODE_PRIVATE);
    }

    private Handler challenge(boolean useSaved) {
        Handler handler = new Handler(useSaved);
        client.onReceivedHttpAuthRequest(webView, handler, "h", "r");
        return handler;
    }

    private Handler answer(Handler handler, String user, String password, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the user field first and the password field second.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void startsWithTheBridgeWebViewEdgeToEdgeAndTheAuthClient() {
        assertTrue(activity instanceof MainActivity);
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(client instanceof SeaWebViewClient);
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        // false means the window draws behind the system bars.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void asksSavesReplaysOnceAndAsksAgainWhenRejected() {
        Handler first = answer(challenge(true), "ana", "pw", AlertDialog.BUTTON_POSITIVE);
        assertEquals("ana:pw", first.sent);
        assertEquals("ana", prefs.getString("h|r|u", null));
        assertEquals("pw", prefs.getString("h|r|s", null));

        // A finished page lets the saved pair be replayed: the next challenge proceeds at once,
        // with no dialog.
        client.onPageFinished(webView, "http://localhost:8080/");
        assertEquals("ana:pw", challenge(true).sent);

        // Reset so the latest dialog is the one this challenge opens. A second challenge before
        // another page finishes counts as rejected: nothing is sent, the saved user is removed and
        // the dialog shows the incorrect-credentials message.
        ShadowAlertDialog.reset();
        Handler rejected = challenge(true);
        assertNull(rejected.sent);
        assertNull(prefs.getString("h|r|u", null));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Usuário ou senha incorretos. "));
    }

    @Test
    public void dialogWhenSavedPairsAreNotToBeUsedAndCancelCancels() {
        // commit writes synchronously, so the pair is stored before the challenge; with useSaved
        // false the client still asks.
        prefs.edit().putString("h|r|u", "ana").putString("h|r|s", "pw").commit();
        Handler handler = answer(challenge(false), "", "", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(handler.cancelled);
        assertNull(handler.sent);
        // A dialog opened without a prior rejection carries no error message prefix.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Usuário"));
    }
}
