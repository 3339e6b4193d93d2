package io.ionic.libs.ionnativeislandslib

/**
 * A scroll timeline: progress is the position of a scroll offset between
 * [start] and [end] along the vertical or horizontal axis.
 */
class NIMotionTimeline(
    val scroller: String?,
    val vertical: Boolean,
    val start: Double,
    val end: Double,
) {
    /** Maps a scroll offset to its percentage of the way from [start] to [end]. */
    fun percentAt(offset: Double): Double = (offset - start) / (end - start) * 100.0
}
