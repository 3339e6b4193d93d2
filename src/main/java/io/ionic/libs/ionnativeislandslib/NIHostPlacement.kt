/*
 * Places each island host every frame and reports island visibility changes. repositionHosts skips
 * ids with no host, a stowed host, no component or no shown rect. For the rest, place projects the
 * rect, culls hosts outside the viewport plus a prewarm margin, and sets alpha. It then snaps the
 * origin and positions the host. clip builds cutouts, tints, blurs and the clip region from the
 * layout entries for that id. Only after every host is placed does notifyVisibility compare each
 * island against the caller-owned visibleIds set, updating it in place.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Places and clips an island's hosts each frame: the host at its shown
 * rect mapped through the screen projection, with cutouts, tints, blurs
 * and clips taken from the layout entries that touch the placed rect.
 *
 * Underlay hosts additionally get a 2 px bleed.
 */
internal object NIHostPlacement {

    /** Syncs host identity, then lays out its body at the shown size; [density] converts dp to px. */
    fun layOut(host: NIPlacementHost, component: IslandComponent, rect: IslandRect, density: Float) {
        host.hostTransitionName = component.transitionTag
        // Underlays without a transform get a bleed around the body.
        val bleed = if (component.transform == null && component.plane == NIHostPlane.UNDERLAY) 2 else 0
        val bodyWidth = component.transform?.width ?: rect.width
        val bodyHeight = component.transform?.height ?: rect.height
        host.layOutBody(
            (bodyWidth * density).roundToInt() + bleed,
            (bodyHeight * density).roundToInt() + bleed,
            rect.cornerRadii.fitted(bodyWidth, bodyHeight) * density,
        )
    }

    /** Places every layer that has shown geometry, then emits island-level visibility. */
    fun repositionHosts(
        ids: Iterable<String>,
        hosts: Map<String, NIPlacementHost>,
        components: Map<String, IslandComponent>,
        layout: NILayout,
        projection: NIScreenProjection,
        density: Float,
        visibleIds: MutableSet<String>,
        onIslandVisibility: ((String, Boolean) -> Unit)?,
    ) {
        for (id in ids) {
            val host = hosts[id] ?: continue
            if (host.isStowed) continue
            val component = components[id] ?: continue
            val rect = component.shownRect ?: continue
            place(id, host, component, rect, projection, layout, density)
        }
        // Runs after the placement loop and also covers stowed hosts, which it reports as not
        // visible.
        notifyVisibility(ids, hosts, components, projection, visibleIds, onIslandVisibility)
    }

    private fun place(
        id: String,
        host: NIPlacementHost,
        component: IslandComponent,
        rect: IslandRect,
        projection: NIScreenProjection,
        layout: NILayout,
        density: Float,
    ) {
        val placement = projection.drawn(component, rect)
        val scrollports = projection.scrollports(component.scrollPath)
        val prewarmMargin = NIContainerGeometry.prewarmMargin(projection.viewport.bottom, density)
        // A culled host gets no alpha, position or clip update for this frame.
        if (!NIContainerGeometry.intersectsViewport(placement.box, scrollports, projection.viewport, prewarmMargin)) {
            host.cull()
            return
        }
        // Final alpha is the component's own opacity times the opacity accumulated along its
        // motion path.
        host.islandAlpha = component.opacity * projection.opacity(component.motionPath).toFloat()
        val opaque = component.plane == NIHostPlane.UNDERLAY
        val bleed = if (opaque) 2 else 0
        val snapped = snapped(placement.box, opaque)
        // Size is measured from the snapped rect.
        val measurementWidth = ceil(snapped.right - snapped.left).toInt() + bleed
        val measurementHeight = ceil(snapped.bottom - snapped.top).toInt() + bleed
        val inverseDensity = 1f / density
        // The placement matrix is composed with a 1/density scale.
        host.place(snapped.left, snapped.top, measurementWidth, measurementHeight, placement.matrix * NIPlaneMap.scale(inverseDensity, inverseDensity))
        clip(id, host, component, snapped, projection, scrollports, layout)
    }

    private fun clip(
        id: String,
        host: NIPlacementHost,
        component: IslandComponent,
        placed: NIViewRect,
        projection: NIScreenProjection,
        scrollports: List<NIViewRect>,
        layout: NILayout,
    ) {
        // Cutouts skip entries that have faded out.
        val holes = layout.cutouts[id].orEmpty().mapNotNull { region ->
            if (projection.fadedOut(region.motionPath)) null else projection.region(region).asCutout(placed.left, placed.top)
        }
        val tints = layout.tints[id].orEmpty().mapNotNull { region ->
            val color = region.color ?: return@mapNotNull null
            val drawn = projection.region(region)
            if (!NIContainerGeometry.intersects(placed, drawn.rect)) return@mapNotNull null
            NITint(drawn.asCutout(placed.left, placed.top), color.argb(projection.opacity(region.motionPath)), region.alphaStops)
        }
        // Blurs skip faded entries and those not touching the placed rect.
        val blurs = layout.blurs[id].orEmpty().mapNotNull { region ->
            val radius = region.blurRadius ?: return@mapNotNull null
            val drawn = projection.region(region)
            if (projection.fadedOut(region.motionPath) || !NIContainerGeometry.intersects(placed, drawn.rect)) return@mapNotNull null
            // The blur radius is multiplied by the projection's scale.
            NIBlur(drawn.asCutout(placed.left, placed.top), radius * projection.scale)
        }
        // Clip region: the scrollport chain plus the component's own clips.
        val region = NIVisualCutoutGeometry.localize(placed.left, placed.top, scrollports) +
            component.clips.map { projection.region(it).asCutout(placed.left, placed.top) }
        // The viewport is localized to the same origin and passed as its own clip, separate from
        // the scrollport and component clips.
        host.clip(holes, tints, region, NIVisualCutoutGeometry.localizeOne(placed.left, placed.top, projection.viewport), blurs)
    }

    /**
     * Snaps the origin to whole pixels while keeping the size: underlays
     * snap by floor, other planes to the nearest pixel.
     */
    private fun snapped(screenRect: NIViewRect, opaque: Boolean): NIViewRect {
        val left = if (opaque) floor(screenRect.left) else Math.round(screenRect.left).toFloat()
        val top = if (opaque) floor(screenRect.top) else Math.round(screenRect.top).toFloat()
        // Only the origin moves; width and height are kept exactly, so fractional sizes survive
        // snapping.
        return screenRect.copy(left, top, left + (screenRect.right - screenRect.left), top + (screenRect.bottom - screenRect.top))
    }

    private fun notifyVisibility(
        ids: Iterable<String>,
        hosts: Map<String, NIPlacementHost>,
        components: Map<String, IslandComponent>,
        projection: NIScreenProjection,
        visibleIds: MutableSet<String>,
        onIslandVisibility: ((String, Boolean) -> Unit)?,
    ) {
        if (onIslandVisibility == null) return
        // The margin here is a fixed half of the viewport bottom, not the
        // NIContainerGeometry.prewarmMargin value that place uses for culling.
        val prewarmMargin = projection.viewport.bottom * 0.5f
        for (id in ids) {
            // An id with no host is skipped entirely, so any entry it already has in visibleIds is
            // left as it is.
            val host = hosts[id] ?: continue
            val component = components[id]
            val nowVisible = !host.isStowed && component != null && nearScreen(component, projection, prewarmMargin)
            // Callbacks fire only on a change of state. A duplicate id sees the set already
            // updated, so it does not trigger a second call.
            if (nowVisible == visibleIds.contains(id)) continue
            if (nowVisible) visibleIds.add(id) else visibleIds.remove(id)
            onIslandVisibility(id, nowVisible)
        }
    }

    /**
     * Island visibility against the viewport test plus the given margin,
     * scrollports included.
     */
    private fun nearScreen(component: IslandComponent, projection: NIScreenProjection, margin: Float): Boolean {
        val rect = component.shownRect ?: return false
        return NIContainerGeometry.intersectsViewport(projection.drawn(component, rect).box, projection.scrollports(component.scrollPath), projection.viewport, margin)
    }
}
