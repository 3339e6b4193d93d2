/*
 * Holds one backdrop blur: the island-local region it covers and its radius in pixels.
 */
package io.ionic.libs.ionnativeislandslib

/** A blur over [region], with [radius] already in the host's pixels. */
internal data class NIBlur(
    val region: NIVisualCutout,
    val radius: Float,
)
