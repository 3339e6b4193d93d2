/*
 * Defines the contract each Native Island view implements: an Android view plus lifecycle and
 * property hooks whose default bodies do nothing, so implementers override only what they need.
 */
package io.ionic.libs.ionnativeislandslib

import android.view.View

/**
 * Contract implemented by per-component Native Island views.
 */
interface NativeIsland {
    val view: View

    fun create(properties: Map<String, Any?>) {}

    fun update(properties: Map<String, Any?>) {}

    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}

    /** Tells the island whether it is currently visible in the viewport. */
    fun setViewportVisible(visible: Boolean) {}
}
