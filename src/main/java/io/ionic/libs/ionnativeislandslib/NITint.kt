package io.ionic.libs.ionnativeislandslib

/**
 * A region carrying one tint: a flat solid colour, or a same-colour alpha ramp given by
 * [alphaStops].
 */
internal data class NITint(
    val region: NIVisualCutout,
    val color: Int,
    val alphaStops: List<Pair<Float, Double>>? = null,
)
