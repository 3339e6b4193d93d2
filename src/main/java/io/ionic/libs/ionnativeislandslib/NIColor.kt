/*
 * Holds a CSS colour as whole-number red, green and blue and a 0..1 alpha, and packs it into a
 * platform ARGB int under an extra opacity.
 */
package io.ionic.libs.ionnativeislandslib

import android.graphics.Color
import kotlin.math.roundToInt

/** An sRGB colour: [red], [green], [blue] in 0..255 and [alpha] in 0..1. */
public data class NIColor(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Double,
) {
    /** The colour as a packed ARGB int, its alpha multiplied by [opacity]. */
    public fun argb(opacity: Double): Int =
        Color.argb((alpha * opacity * 255).roundToInt(), red, green, blue)
}
