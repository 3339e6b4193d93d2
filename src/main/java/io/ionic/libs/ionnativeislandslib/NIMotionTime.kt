/*
 * Bundles the page time, an optional touch pair and a scroll-offset lookup. Offset 150 on a
 * 100..300 timeline gives 25.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * Time samples used to evaluate motion animations.
 *
 * [percentOf] maps a timeline's scroll offset to its progress, or yields null
 * when no scroll offset is available for that timeline.
 */
class NIMotionTime(
    val page: Double,
    val touch: Pair<Double, Double>? = null,
    private val scrollOffset: (NIMotionTimeline) -> Double? = { null },
) {
    fun percentOf(timeline: NIMotionTimeline): Double? = scrollOffset(timeline)?.let {
        timeline.percentAt(it)
    }
}
