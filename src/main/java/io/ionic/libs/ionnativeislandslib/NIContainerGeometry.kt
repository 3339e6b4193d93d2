/*
 * Turns CSS-pixel rectangles into scaled, scroll-shifted NIViewRects and tests them for overlap.
 * scrollportRect and screenRect build rectangles with fitted corner radii. intersectsViewport
 * clips a box through each scrollport with intersection, then compares the result with a viewport
 * widened by prewarmMargin. No state is kept between calls.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.max

/**
 * Pure geometry for Android host containers and scrollports. Document CSS-pixel rectangles are converted to
 * window coordinates with the current page scroll offset; viewport rectangles bypass that page scroll.
 */
internal object NIContainerGeometry {
    fun fittedRadii(rect: IslandRect): NICornerRadii =
        rect.cornerRadii.fitted(rect.width, rect.height)

    /**
     * Viewport-space containers use zero offsets, so only cssScale applies; document-space ones
     * subtract rootScrollX and documentY.
     */
    fun scrollportRect(container: NIScrollContainer, cssScale: Float, rootScrollX: Float, documentY: Float): NIViewRect =
        screenRect(
            container.rect,
            cssScale,
            if (container.coordinateSpace == NICoordinateSpace.VIEWPORT) 0f else rootScrollX,
            if (container.coordinateSpace == NICoordinateSpace.VIEWPORT) 0f else documentY
        )

    /**
     * Scales each edge before subtracting scroll; e.g. x 10, width 20, scale 2, scrollX 5 gives
     * left 15, right 55.
     */
    fun screenRect(rect: IslandRect, cssScale: Float, scrollX: Float, scrollY: Float): NIViewRect =
        NIViewRect(
            rect.x * cssScale - scrollX,
            rect.y * cssScale - scrollY,
            (rect.x + rect.width) * cssScale - scrollX,
            (rect.y + rect.height) * cssScale - scrollY,
            fittedRadii(rect).times(cssScale)
        )

    /**
     * Comparisons are strict, so rectangles that only share an edge do not intersect.
     */
    fun intersects(left: NIViewRect, right: NIViewRect): Boolean =
        left.left < right.right && right.left < left.right && left.top < right.bottom && right.top < left.bottom

    /**
     * Passes no corner radii, so the clipped rectangle loses the inputs' radii.
     */
    fun intersection(left: NIViewRect, right: NIViewRect): NIViewRect? =
        if (!intersects(left, right)) null else NIViewRect(
            maxOf(left.left, right.left),
            maxOf(left.top, right.top),
            minOf(left.right, right.right),
            minOf(left.bottom, right.bottom)
        )

    /**
     * e.g. height 1000 at density 2 gives max(96, 150) = 150.
     */
    fun prewarmMargin(viewportHeight: Float, density: Float): Float = max(48f * density, viewportHeight * 0.15f)

    fun intersectsViewport(box: NIViewRect, scrollports: List<NIViewRect>, viewport: NIViewRect, margin: Float): Boolean {
        // Returns false as soon as a scrollport leaves no overlap; an empty list leaves the box
        // unchanged.
        val visible = scrollports.fold(box) { current, bounds -> intersection(current, bounds) ?: return false }
        // The visible box must intersect the viewport grown by a symmetric margin.
        return visible.right > viewport.left - margin && visible.left < viewport.right + margin &&
            visible.bottom > viewport.top - margin && visible.top < viewport.bottom + margin
    }
}
