/*
 * Registers two per-carrier web-message listeners on a WebView and hands the page's messages to
 * caller callbacks. One forwards scroll offsets; the other forwards a request id along with a
 * function that replies to the sending page. Both listeners accept only the normalized allowed
 * origins and skip messages that carry no data.
 */
package io.ionic.libs.ionnativeislandslib

import android.net.Uri
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlin.jvm.JvmStatic

internal object NativeIslandsScrollChannel {
    @JvmStatic
    fun install(
        webView: WebView,
        carrier: String,
        allowedOrigins: Set<String>,
        receiveScrollOffsets: (String) -> Unit,
        receiveDirect: (String, (String) -> Unit) -> Unit,
    ) {
        // Without listener support, nothing is installed and neither callback is ever called.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // Reduce each allowed origin to "scheme://authority", dropping entries without both parts.
        val originRules = allowedOrigins
            .mapNotNull { raw ->
                Uri.parse(raw)
                    .takeIf { it.scheme != null && it.authority != null }
                    ?.let { "${it.scheme}://${it.authority}" }
            }
            .toHashSet()

        // Listener registrations rejected with IllegalArgumentException are ignored.
        try {
            WebViewCompat.addWebMessageListener(
                webView,
                "nativeIslandsScroll_$carrier",
                originRules,
            ) { _, message, _, isMainFrame, _ ->
                val offsets = message.data ?: return@addWebMessageListener
                // Offsets posted from iframes are dropped, even when their origin matches a rule.
                if (isMainFrame) receiveScrollOffsets(offsets)
            }
        } catch (error: IllegalArgumentException) {
        }

        try {
            WebViewCompat.addWebMessageListener(
                webView,
                "nativeIslandsDirect_$carrier",
                originRules,
            ) { _, message, _, isMainFrame, replyProxy ->
                val requestId = message.data ?: return@addWebMessageListener
                // Passing replyProxy::postMessage lets receiveDirect answer this page with a
                // string, even after this lambda returns.
                if (isMainFrame) receiveDirect(requestId, replyProxy::postMessage)
            }
        } catch (error: IllegalArgumentException) {
        }
    }
}
