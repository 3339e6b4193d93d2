/*
 * Turns a component's per-channel animations and optional drag into its translation, scale and
 * opacity at a given moment. At construction it keeps the first animation for each of translate,
 * opacity and scale, and caches that channel's value at its sampled time. Translation and scale
 * are then reported relative to that cached baseline, and the drag's touch offset is added to the
 * translation delta.
 */
package io.ionic.libs.ionnativeislandslib

class NIMotion(
    private val animations: List<NIMotionAnimation>,
    private val drag: NIMotionDrag? = null,
) {
    /**
     * The baseline is computed once, when the wrapper is built, so repeated offset and scale calls
     * only evaluate the current value.
     */
    private class Measured(val animation: NIMotionAnimation) {
        /** The channel's value at its sampled time — the baseline
         *  both `offset` and `scale` correct against. */
        val inLayout: DoubleArray = animation.valueAt(animation.sampledTime)

        fun at(time: NIMotionTime): DoubleArray = animation.valueAt(animation.localTime(time))
    }

    private val translation = channel(NIMotionChannel.TRANSLATE)
    private val fade = channel(NIMotionChannel.OPACITY)
    private val scaling = channel(NIMotionChannel.SCALE)

    /**
     * Later animations on the same channel are ignored. A missing channel yields null, which each
     * query treats as having no effect.
     */
    private fun channel(channel: NIMotionChannel): Measured? =
        animations.firstOrNull { it.channel == channel }?.let(::Measured)

    /** Whether a `scale` channel exists. */
    val scales: Boolean
        get() = scaling != null

    /** Whether anything rides `scroller`'s timeline. */
    fun followsScroll(scroller: String?): Boolean =
        animations.any {
            val timeline = it.timeline
            timeline != null && timeline.scroller == scroller
        }

    /** Whether a drag is attached to this component. */
    val dragged: Boolean
        get() = drag != null

    fun offset(time: NIMotionTime): Pair<Double, Double> {
        // Drag counts only when both a touch and a drag exist; otherwise it adds (0, 0).
        val (dragX, dragY) = time.touch?.let { drag?.offset(it) } ?: (0.0 to 0.0)
        val measured = translation ?: return dragX to dragY
        // Example: sampled translation (10, 0), current (30, 5) and drag (0, 12) give (20, 17).
        // The channel value needs at least two elements.
        val value = measured.at(time)
        // Only the difference from the sampled translation is applied, plus the drag offset.
        return (value[0] - measured.inLayout[0] + dragX) to
            (value[1] - measured.inLayout[1] + dragY)
    }

    /** Multiplier over the sampled scale; `1` when there is no usable scale channel. */
    fun scale(time: NIMotionTime): Pair<Double, Double> {
        val measured = scaling ?: return 1.0 to 1.0
        val width = measured.inLayout[0]
        val height = measured.inLayout[1]
        // A non-positive baseline would divide by zero or flip the sign, so it falls back to no
        // scaling. Otherwise a baseline of (2, 2) and a current value of (3, 1) give (1.5, 0.5).
        if (width <= 0 || height <= 0) return 1.0 to 1.0
        val value = measured.at(time)
        return value[0] / width to value[1] / height
    }

    /** Element opacity override, `0...1`. */
    fun opacity(time: NIMotionTime): Double? {
        val measured = fade ?: return null
        // Only the first element is used, and easing overshoot beyond the range is clamped away.
        return measured.at(time)[0].coerceIn(0.0, 1.0)
    }

    /** Whether any channel still has a segment left after [time]. */
    fun runsAfter(time: NIMotionTime): Boolean =
        animations.any { it.runsAfter(time) }
}

/**
 * With amount 0.25 between 10 and 30 this gives 15. Amounts outside 0 to 1 extrapolate.
 */
internal fun lerp(from: Double, to: Double, amount: Double): Double = from + (to - from) * amount
