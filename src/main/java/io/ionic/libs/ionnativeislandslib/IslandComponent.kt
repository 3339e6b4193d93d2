/*
 * Holds one component's marker state as an immutable value, with defaults so callers can omit
 * every layout and motion field after active; shownRect derives the rectangle to show from rect
 * and active.
 */
package io.ionic.libs.ionnativeislandslib

public data class IslandComponent(
    public val id: String,
    public val type: String,
    public val rect: IslandRect?,
    public val interactive: Boolean,
    public val active: Boolean,
    public val scrollPath: List<String> = emptyList(),
    public val plane: NIHostPlane = NIHostPlane.UNDERLAY,
    public val coordinateSpace: NICoordinateSpace = NICoordinateSpace.DOCUMENT,
    public val opacity: Float = 1f,
    public val motionPath: List<String> = emptyList(),
    public val portal: String? = null,
    public val transitionTag: String? = null,
    public val motionOrigins: List<Pair<Float, Float>> = emptyList(),
    public val transform: NITransform? = null,
    public val sticky: NISticky? = null,
    public val clips: List<NIRegion> = emptyList()
) {
    /**
     * Null when the component is inactive, rect is null, or either side is under 1; e.g. an active
     * rect of width 0.5 yields null.
     */
    public val shownRect: IslandRect?
        get() = rect?.takeIf { active && it.width >= 1f && it.height >= 1f }
}
