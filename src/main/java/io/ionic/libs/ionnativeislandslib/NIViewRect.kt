/*
 * Hit-tests a half-open rect, with corner rounding delegated to cornerRadii.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * An axis-aligned rect in a view's own coordinates, with optional per-corner radii.
 */
internal data class NIViewRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val cornerRadii: NICornerRadii = NICornerRadii.SQUARE,
) {
    fun contains(x: Float, y: Float): Boolean {
        // Right and bottom are exclusive: a rect spanning 0 to 10 rejects x = 10.
        if (x < left || x >= right || y < top || y >= bottom) return false

        return cornerRadii.contains(x, y, left, top, right, bottom)
    }
}
