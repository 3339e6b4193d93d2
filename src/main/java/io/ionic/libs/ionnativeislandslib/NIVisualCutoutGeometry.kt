package io.ionic.libs.ionnativeislandslib

/**
 * Helpers that turn cutout rects in absolute coordinates into island-local [NIVisualCutout] shapes.
 */
internal object NIVisualCutoutGeometry {

    /** Localizes a single cutout rect against the island's absolute left/top. */
    fun localizeOne(left: Float, top: Float, cutout: NIViewRect) = NIVisualCutout(
        left = cutout.left - left,
        top = cutout.top - top,
        right = cutout.right - left,
        bottom = cutout.bottom - top,
        cornerRadii = cutout.cornerRadii
    )

    /** Localizes every cutout against the island's absolute left/top. */
    fun localize(
        left: Float,
        top: Float,
        cutouts: List<NIViewRect>
    ): List<NIVisualCutout> = cutouts.map { localizeOne(left, top, it) }
}
