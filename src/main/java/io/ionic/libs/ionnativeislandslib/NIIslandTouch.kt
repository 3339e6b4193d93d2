/*
 * Holds what the touch router needs to know about one island under a finger.
 */
package io.ionic.libs.ionnativeislandslib

import android.view.View

/**
 * An island under a touch: its [host] view, whether it scrolls on each axis, and the axes
 * (horizontal to vertical) on which a swipe can leave through a system gesture edge, or null when
 * the touch is in no edge zone.
 */
internal class NIIslandTouch(
    val host: View,
    val scrollsX: Boolean,
    val scrollsY: Boolean,
    val edge: Pair<Boolean, Boolean>?,
)
