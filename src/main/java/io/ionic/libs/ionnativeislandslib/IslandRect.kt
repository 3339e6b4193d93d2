/*
 * Holds one box in CSS pixels: its origin, its size and its four corner radii.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * A CSS-px rectangle read from the page's `{x, y, w, h, r?}`, with its corner radii
 * ([NICornerRadii.SQUARE] when the page sends none).
 */
public data class IslandRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val cornerRadii: NICornerRadii,
)
