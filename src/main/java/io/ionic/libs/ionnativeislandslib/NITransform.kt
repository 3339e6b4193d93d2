/*
 * Holds a component's CSS transform: the size its body is laid out at and the map drawing it.
 */
package io.ionic.libs.ionnativeislandslib

/** The body is laid out at [width] x [height] CSS px and drawn through [matrix]. */
public data class NITransform(
    val width: Float,
    val height: Float,
    val matrix: NIPlaneMap,
)
