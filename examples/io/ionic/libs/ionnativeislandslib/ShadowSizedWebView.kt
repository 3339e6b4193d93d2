/*
 * Host stand-in for the WebView engine's measuring and layout: under Robolectric no engine backs
 * the WebView, so it stays 0 x 0. This shadow sizes it as a plain View is sized (a MATCH_PARENT
 * WebView fills its parent), through the WebView's own PrivateAccess hooks that an engine calls,
 * so islands can be placed over it. Used by the islands example and tests.
 */
package io.ionic.libs.ionnativeislandslib

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowSizedWebView : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    private val access by lazy { webView.PrivateAccess() }

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        access.setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec))

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        access.super_setFrame(left, top, right, bottom)
}
