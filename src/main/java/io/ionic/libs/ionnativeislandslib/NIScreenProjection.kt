/*
 * Projects scene elements into this frame's screen pixel space. Every public method runs the same
 * pipeline: first the sticky offset, measured against the holder's visible window, then ancestor
 * motions evaluated at the motion time, then translation through the enclosing scrollers, and
 * finally scale and root scroll through NIContainerGeometry. A motion time exists only when a page
 * time is given; without one, motions leave rects unchanged and opacity stays 1. Root scroll and
 * documentY are in pixels, so they are divided by scale wherever document units are needed.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * The scene's geometry at one instant, in screen (pixel) space: the frame's scale, root
 * scroll, viewport, inner scroll state and motions, and the motion time derived from
 * them when a page time is given.
 */
internal class NIScreenProjection(
    val scale: Float,
    private val rootScrollX: Float,
    private val documentY: Float,
    private val viewportWidth: Float,
    private val viewportHeight: Float,
    private val scrollers: NIInnerScrollState,
    private val motions: Map<String, NIMotion>,
    pageTime: Double?,
    touch: Pair<Float, Float>? = null,
) {
    /**
     * Handing scrollOffset to the motion time lets scroll-keyed motions read this projection's own
     * scroll state. The touch point is widened to doubles, and a null pageTime leaves time null,
     * which turns off every motion.
     */
    private val time: NIMotionTime? =
        pageTime?.let { NIMotionTime(it, touch?.let { (x, y) -> x.toDouble() to y.toDouble() }, ::scrollOffset) }

    /** The visible plane, in this frame's pixel space: from the origin, a viewport across. */
    val viewport: NIViewRect get() = NIViewRect(0f, 0f, viewportWidth, viewportHeight)

    /**
     * The scroll value a motion keyed on: the root scroll divided by [scale] when the
     * timeline names no scroller, otherwise the named container's offset.
     * `null` when the named container is not found.
     */
    internal fun scrollOffset(timeline: NIMotionTimeline): Double? {
        val scroller = timeline.scroller
            ?: return (if (timeline.vertical) documentY / scale else rootScrollX / scale).toDouble()
        val container = scrollers.container(scroller) ?: return null
        return if (timeline.vertical) container.offsetY.toDouble() else container.offsetX.toDouble()
    }

    private fun screenRect(moved: IslandRect, scrollPath: List<String>, coordinateSpace: NICoordinateSpace): NIViewRect {
        // Only DOCUMENT-space rects pass the root scroll on to NIContainerGeometry; every other
        // space passes zero on both axes.
        val inDocument = coordinateSpace == NICoordinateSpace.DOCUMENT
        // The stuck callback lets scrollers.translate apply the sticky offsets of enclosing
        // containers as it walks the scroll path.
        return NIContainerGeometry.screenRect(
            scrollers.translate(moved, scrollPath) { stuck(it) },
            scale,
            if (inDocument) rootScrollX else 0f,
            if (inDocument) documentY else 0f,
        )
    }

    /** A rect on screen after its motions have moved it. */
    private fun screenRect(
        rect: IslandRect,
        scrollPath: List<String>,
        coordinateSpace: NICoordinateSpace,
        motionPath: List<String>,
        motionOrigins: List<Pair<Float, Float>>,
    ): NIViewRect = screenRect(moved(rect, motionPath, motionOrigins), scrollPath, coordinateSpace)

    /** Where an island is drawn this frame: its rect on screen and its frame map, scaled
     *  by how far motion stretched the rect. */
    fun drawn(component: IslandComponent, rect: IslandRect): NIDrawnIsland {
        // Sticky is applied before motions, so motion origins and offsets work on the stuck rect.
        val stuckRect = stuck(rect, component.sticky)
        val movedRect = moved(stuckRect, component.motionPath, component.motionOrigins)
        val frameMap = component.transform
        // The map multiplies the frame scale by how much motion stretched the rect. For example,
        // at scale 2, a motion that widens 50 to 100 gives an x factor of 4.
        val map = NIPlaneMap.scale(
            scale * movedRect.width / stuckRect.width,
            scale * movedRect.height / stuckRect.height,
        )
        // The screen rect is placed from the moved rect, while the frame size below falls back to
        // the unmoved rect.
        val screenRect = screenRect(movedRect, component.scrollPath, component.coordinateSpace)
        // Frame dimensions come from the transform when there is one, else from the unmoved rect.
        return NIDrawnIsland(
            screenRect,
            map * (frameMap?.matrix ?: NIPlaneMap.IDENTITY),
            frameMap?.width ?: rect.width,
            frameMap?.height ?: rect.height,
            rect.cornerRadii,
        )
    }

    /** Where a container's viewport sits on screen this frame. */
    fun scroller(container: NIScrollContainer): NIViewRect {
        // The container's sticky offset is added to its viewport rect before the five-argument
        // screenRect applies its motions and scroll translation.
        val (stuckX, stuckY) = stuck(container)
        return screenRect(
            container.rect.copy(x = container.rect.x + stuckX, y = container.rect.y + stuckY),
            container.scrollPath,
            container.coordinateSpace,
            container.motionPath,
            container.motionOrigins,
        )
    }

    /**
     * The screen rectangles a scrollport clips to: the viewports of the scrollers
     * enclosing an element, in this frame's pixel space.
     */
    fun scrollports(scrollPath: List<String>): List<NIViewRect> =
        scrollers.scrollports(scrollPath) { stuck(it) }
            .map {
                // Each enclosing scrollport's rect is first moved by its own motions. Root scroll
                // is passed here whatever the container's coordinate space is.
                NIContainerGeometry.scrollportRect(
                    it.copy(rect = moved(it.rect, it.motionPath, it.motionOrigins)),
                    scale,
                    rootScrollX,
                    documentY,
                )
            }

    /** A region on screen, together with the scrollports enclosing it. */
    fun region(region: NIRegion): NIProjectedRegion = NIProjectedRegion(
        screenRect(stuck(region.rect, region.sticky), region.scrollPath, region.coordinateSpace, region.motionPath, region.motionOrigins),
        scrollports(region.scrollPath),
    )

    /**
     * The opacity a motion path leaves a node with: the product over the path, an
     * identity wherever no motion writes opacity.
     */
    fun opacity(path: List<String>): Double {
        // With no motion time, nothing fades and the node stays fully opaque.
        val time = time ?: return 1.0
        // Opacities multiply along the path; for example, 0.5 and 0.8 give 0.4. Names with no
        // motion count as 1.
        return path.fold(1.0) { accumulated, name -> accumulated * (motions[name]?.opacity(time) ?: 1.0) }
    }

    /** Whether a node's opacity has dropped below one half. */
    fun fadedOut(path: List<String>): Boolean = opacity(path) < 0.5

    private fun stuck(rect: IslandRect, sticky: NISticky?): IslandRect {
        // A null sticky returns the same rect instance unchanged.
        sticky ?: return rect
        // The sticky offset is computed against the visible window of the scroller it sticks to.
        val (deltaX, deltaY) = sticky.offset(stickyView(sticky))
        return rect.copy(x = rect.x + deltaX, y = rect.y + deltaY)
    }

    private fun stuck(container: NIScrollContainer): Pair<Float, Float> =
        container.sticky?.let { it.offset(stickyView(it)) } ?: (0f to 0f)

    private fun stickyView(sticky: NISticky): IslandRect {
        // A holding container's visible window is its rect shifted by its drawn offsets, meaning
        // its scroll passed through its linear map.
        val holder = scrollers.container(sticky.scroller)?.let {
            it.rect.copy(x = it.rect.x + it.drawnOffsetX, y = it.rect.y + it.drawnOffsetY)
        }
        // Without a holding container, the root viewport in document units.
        return holder ?: IslandRect(
            x = rootScrollX / scale,
            y = documentY / scale,
            width = viewportWidth / scale,
            height = viewportHeight / scale,
            cornerRadii = NICornerRadii.SQUARE,
        )
    }

    /**
     * A component's rect after its animating ancestors' motions, walked from the path's
     * end to its start: each motion scales about its origin, then offsets. An identity
     * wherever no motion applies.
     */
    private fun moved(rect: IslandRect, path: List<String>, origins: List<Pair<Float, Float>>): IslandRect {
        // The early return keeps the input instance when there are no motions or no time.
        if (path.isEmpty() || time == null) return rect
        var x = rect.x.toDouble()
        var y = rect.y.toDouble()
        var width = rect.width.toDouble()
        var height = rect.height.toDouble()
        var stretch = 1.0
        // Origins are index-aligned with the path. A missing origin or a non-scaling motion skips
        // scaling but still applies that motion's offset.
        for (index in path.indices.reversed()) {
            val motion = motions[path[index]] ?: continue
            val origin = origins.getOrNull(index)
            if (origin != null && motion.scales) {
                val (scaleX, scaleY) = motion.scale(time)
                // The origin point stays fixed while the rect scales about it.
                val originX = rect.x.toDouble() + origin.first
                val originY = rect.y.toDouble() + origin.second
                // The origin is taken from the original rect.x, not the running x. For example,
                // with x 10, origin 20 and scaleX 2, originX is 30 and x becomes 30 + (10 − 30) ×
                // 2 = −10.
                x = originX + (x - originX) * scaleX
                y = originY + (y - originY) * scaleY
                width *= scaleX
                height *= scaleY
                // Only the smaller axis factor feeds the corner-radius stretch, so radii never
                // grow faster than the narrower side.
                stretch *= minOf(scaleX, scaleY)
            }
            // Each motion's offset is added after its scaling, so it is never scaled by that same
            // motion.
            val (deltaX, deltaY) = motion.offset(time)
            x += deltaX
            y += deltaY
        }
        // Nothing moved: the input rect, by its identity.
        if (x == rect.x.toDouble() && y == rect.y.toDouble() && width == rect.width.toDouble() && height == rect.height.toDouble()) {
            return rect
        }
        // Radii scale by the smaller stretch of each motion, multiplied over the path.
        return IslandRect(x = x.toFloat(), y = y.toFloat(), width = width.toFloat(), height = height.toFloat(),
            cornerRadii = rect.cornerRadii * stretch.toFloat())
    }
}
