/*
 * The calls placement makes on an island host: lay out its body, place, cull, stow and clip it.
 */
package io.ionic.libs.ionnativeislandslib

/** A host view that placement sizes, positions and clips each frame. */
internal interface NIPlacementHost {
    /** True until [layOutBody] shows the host, and again after [stow]. */
    val isStowed: Boolean

    /** True while [cull] has parked the host off-screen, until the next [place]. */
    val isCulled: Boolean

    var hostTransitionName: String?

    /** The island's own alpha, apart from the host view's. */
    var islandAlpha: Float

    /** Hides the host and clears its regions. */
    fun stow()

    /** Sizes the body in pixels with [radii] and shows the host. */
    fun layOutBody(width: Int, height: Int, radii: NICornerRadii)

    /** Moves the host to ([left], [top]) at the given size and draws the body through [matrix]. */
    fun place(left: Float, top: Float, width: Int, height: Int, matrix: NIPlaneMap)

    /** Parks the host off-screen. */
    fun cull()

    /** Sets the host's cutouts, tints, scrollports, viewport and blurs, all host-local. */
    fun clip(
        cutouts: List<NIVisualCutout>,
        tints: List<NITint>,
        scrollports: List<NIVisualCutout>,
        viewport: NIVisualCutout,
        blurs: List<NIBlur>,
    )
}
