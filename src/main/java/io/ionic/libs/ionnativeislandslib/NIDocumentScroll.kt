/*
 * Stores the latest document scroll range and turns WebView scroll positions into overlay scroll.
 * update replaces the range, and shown reads it on every call.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * Tracks the page's document scroll range so the overlay follows the
 * WebView scroll only on the axes that can scroll, vertical and
 * horizontal independently. Without a range, or while zoomed, the
 * overlay follows the WebView scroll on both axes.
 */
internal class NIDocumentScroll {
  private var range: NIDocumentScrollRange? = null

  /** Records the page's announcement or its removal. */
  fun update(next: NIDocumentScrollRange?) {
    this.range = next
  }

  /**
   * The overlay scroll the WebView's position deserves: WebView scroll
   * itself on each scrollable axis, zero on the rest. Without a range or
   * while zoomed, the WebView scroll on every axis.
   */
  fun shown(webScrollX: Int, webScrollY: Int, zoomed: Boolean): Pair<Float, Float> {
    // Zoom ignores the range only for this call, and the stored range applies again once zoomed is
    // false.
    val r = if (zoomed) null else range
    return if (r == null) webScrollX.toFloat() to webScrollY.toFloat()
    else {
      // A range of 0 or less means that axis cannot scroll, so the overlay stays at 0 on it.
      val x = if (r.x > 0f) webScrollX.toFloat() else 0f
      val y = if (r.y > 0f) webScrollY.toFloat() else 0f
      x to y
    }
  }
}
