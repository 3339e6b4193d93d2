package io.ionic.libs.ionnativeislandslib

import kotlin.math.hypot

/**
 * An inner scroll container. [rect] is the viewport rect, [contentWidth]/[contentHeight]
 * the content it scrolls over, and [offsetX]/[offsetY] the current scroll. [scrollPath] is
 * the enclosing scrollers, exactly as for an island.
 *
 * [motionPath]/[motionOrigins] are the motions that move [rect] before it is placed.
 *
 * [linear] is this container's own map; its scale is what the two scroll extents below
 * account for — see [scrollRangeX].
 *
 * [sticky] pins the container to a scroller's visible window.
 */
data class NIScrollContainer(
    val id: String,
    val rect: IslandRect,
    val contentWidth: Float,
    val contentHeight: Float,
    val offsetX: Float,
    val offsetY: Float,
    val scrollPath: List<String> = emptyList(),
    val coordinateSpace: NICoordinateSpace = NICoordinateSpace.DOCUMENT,
    val motionPath: List<String> = emptyList(),
    val motionOrigins: List<Pair<Float, Float>> = emptyList(),
    val linear: NIPlaneMap = NIPlaneMap.IDENTITY,
    val sticky: NISticky? = null,
) {
    /** The horizontal offset the container is drawn at: its own offsets through [linear]
     *  the way a point travels a matrix. */
    val drawnOffsetX: Float get() = linear.mapX(offsetX, offsetY)

    /** The vertical equivalent of [drawnOffsetX]. */
    val drawnOffsetY: Float get() = linear.mapY(offsetX, offsetY)

    /** Furthest the content can scroll horizontally: the content width less the viewport
     *  width divided by the length of [linear]'s (a, b). */
    val scrollRangeX: Float get() =
        contentWidth - rect.width / hypot(linear.a.toDouble(), linear.b.toDouble()).toFloat()

    /** Furthest the content can scroll vertically; see [scrollRangeX]. */
    val scrollRangeY: Float get() =
        contentHeight - rect.height / hypot(linear.c.toDouble(), linear.d.toDouble()).toFloat()
}
