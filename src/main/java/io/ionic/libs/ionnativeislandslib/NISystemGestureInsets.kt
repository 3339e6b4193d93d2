/*
 * Models screen-edge gesture zones as sizes measured from each window edge. contains tests whether
 * a point falls in any zone, and swipeAxes reports which axes a point in a zone can leave by.
 * within restates the zones relative to a sub-rect given in window coordinates, shrinking each
 * zone by that rect's gap from its edge.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * Screen-edge gesture zones. Insets carry only a size, so these zones are presumed to be flush
 * with their edge – the tight bound a swipe must clear to leave an edge.
 */
internal data class NISystemGestureInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    fun contains(x: Float, y: Float, width: Float, height: Float): Boolean {
        // A zero or negative size, or a point outside the half-open window, is never inside a
        // zone, even when an inset is positive.
        if (width <= 0f || height <= 0f || x < 0f || y < 0f || x >= width || y >= height) return false

        // A zero inset turns its edge off. Right and bottom zones are half-open: with width 100
        // and right 10, x = 90 is inside.
        return (left > 0f && x < left) ||
            (top > 0f && y < top) ||
            (right > 0f && x >= width - right) ||
            (bottom > 0f && y >= height - bottom)
    }

    /** The axes on which a swipe beginning at (x, y) can reach an edge; null when no zone is touched. */
    fun swipeAxes(x: Float, y: Float, width: Float, height: Float): Pair<Boolean, Boolean>? {
        if (!contains(x, y, width, height)) return null

        // A point in a corner where two zones overlap sets both axes.
        val horizontal =
            (left > 0f && x < left) || (right > 0f && x >= width - right)
        val vertical =
            (top > 0f && y < top) || (bottom > 0f && y >= height - bottom)
        return horizontal to vertical
    }

    /**
     * Example: inset left 30 with rect left 20 leaves 10. Inset right 16 in a window 400 wide,
     * with rect right 380, has a gap of 20 and so clamps to 0.
     */
    fun within(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        windowWidth: Float,
        windowHeight: Float,
    ) = NISystemGestureInsets(
        left = (this.left - left).coerceAtLeast(0f),
        top = (this.top - top).coerceAtLeast(0f),
        right = (this.right - (windowWidth - right)).coerceAtLeast(0f),
        bottom = (this.bottom - (windowHeight - bottom)).coerceAtLeast(0f),
    )
}
