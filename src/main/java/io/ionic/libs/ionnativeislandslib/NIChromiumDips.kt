/*
 * Converts the platform's pixel touch constants into dips.
 */
package io.ionic.libs.ionnativeislandslib

/** [px] platform pixels in dips at [density]. */
internal fun chromiumDips(px: Int, density: Float): Float = px / density
