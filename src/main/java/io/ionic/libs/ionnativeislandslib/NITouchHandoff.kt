/*
 * Holds pure decisions on drag deltas for the touch router. shouldHandOff asks whether the drag
 * runs along an axis the island scrolls. leavesEdge asks whether the drag crosses an edge hull.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs

/**
 * Decides whether a touch should hand off from an island's overlay to the page once it has
 * started moving along an axis the island reports as scrolling.
 */
internal object NITouchHandoff {
    fun shouldHandOff(
        dx: Float,
        dy: Float,
        slop: Float,
        scrollsX: Boolean,
        scrollsY: Boolean,
    ): Boolean {
        val ax = abs(dx)
        val ay = abs(dy)
        // Ties go to the vertical axis: with dx 10, dy 10 and slop 8, the result is scrollsY.
        return when {
            // The dominant movement axis decides.
            ay > slop && ay >= ax -> scrollsY
            ax > slop && ax > ay -> scrollsX
            else -> false
        }
    }

    /**
     * Whether the drag leaves the island through one of its screen-edge hulls: the axis must
     * dominate the gesture and clear the slop. Equal-magnitude diagonals count for either axis.
     */
    fun leavesEdge(
        dx: Float,
        dy: Float,
        slop: Float,
        acrossX: Boolean,
        acrossY: Boolean,
    ): Boolean {
        val ax = abs(dx)
        val ay = abs(dy)
        // Equal magnitudes satisfy both conditions, so either flag alone is enough.
        return (acrossX && ax > slop && ax >= ay) ||
            (acrossY && ay > slop && ay >= ax)
    }
}
