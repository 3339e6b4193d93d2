/*
 * Samples one channel of a keyframe animation at a given moment, using CSS-style timing. localTime
 * derives a local time from page time or from a scroll timeline's progress. valueAt applies delay,
 * iteration count, iteration start, direction and easing to get an iteration fraction. interpolate
 * then blends the keyframe pair around that fraction. runsAfter tells frame-clock callers whether
 * time-driven updates are still needed.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.floor

/**
 * One channel (`translate`/`opacity`/`scale`) worth of an animation.
 */
class NIMotionAnimation(
    val channel: NIMotionChannel,
    private val keyframes: List<NIMotionKeyframe>,
    private val easing: NIEasing,
    private val delay: Double,
    private val duration: Double,
    private val iterations: Double,
    private val iterationStart: Double,
    private val direction: String,
    private val startTime: Double,
    private val playbackRate: Double,
    /** Local time at which this channel was sampled for the layout. */
    val sampledTime: Double,
    /** When non-null, the animation rides this scroller's clock instead of time. */
    val timeline: NIMotionTimeline? = null,
) {
    /**
     * Special-casing infinity avoids multiplying duration by infinity, which gives NaN when
     * duration is 0.
     */
    private val activeDuration: Double =
        if (iterations.isInfinite()) Double.POSITIVE_INFINITY else duration * iterations

    /** The local time this animation presents at [time]: page time, or the timeline's
     *  progress for timeline animations. When the timeline has no value it holds at
     *  [sampledTime]. */
    fun localTime(time: NIMotionTime): Double {
        val timeline = this.timeline
        // When percentOf returns null, sampledTime is returned as is, bypassing startTime and
        // playbackRate. Example: startTime 0, playbackRate 1 and percentOf returning 40 give local
        // time 40.
        val page = if (timeline != null) time.percentOf(timeline) ?: return sampledTime else time.page
        return (page - startTime) * playbackRate
    }

    /** Whether a segment of this animation's range lies strictly after [time].
     *  Timeline animations never run on the frame clock. */
    fun runsAfter(time: NIMotionTime): Boolean {
        if (timeline != null) return false
        val local = localTime(time)
        // With forward playback it runs until delay plus active duration. With zero or negative
        // rate it runs while local time is above 0.
        return if (playbackRate > 0) local < delay + activeDuration else local > 0
    }

    fun valueAt(localTime: Double): DoubleArray {
        // Clamping holds the first value during the delay and the final value after the end.
        // Example: delay 100, duration 200, iterations 2 and local 450 give interval 350, progress
        // 1.75, fraction 0.75 and index 1.
        val interval = (localTime - delay).coerceAtLeast(0.0).coerceAtMost(activeDuration)
        val progress = if (duration > 0) interval / duration else 0.0
        val iteration = progress + iterationStart
        // With infinite iterations only iterationStart decides the fraction.
        var iterFraction = if (iteration.isInfinite()) iterationStart % 1.0 else iteration % 1.0
        // A finished animation parks at the end of its last iteration, never at zero.
        if (iterFraction == 0.0 && interval > 0 && interval == activeDuration && iterations != 0.0) {
            iterFraction = 1.0
        }
        val atEnd = iterFraction == 1.0
        // A fraction of exactly 1 belongs to the iteration just finished. For example, iteration
        // 2.0 at the end yields index 1.
        val index = if (atEnd) floor(iteration) - 1.0 else floor(iteration)
        // alternate reverses odd iterations and alternate-reverse even ones; any other string
        // plays forward.
        val reversed = when (direction) {
            "reverse" -> true
            "alternate" -> index % 2 != 0.0
            "alternate-reverse" -> index % 2 == 0.0
            else -> false
        }
        val eased = easing.apply(if (reversed) 1.0 - iterFraction else iterFraction)
        return interpolate(eased)
    }

    private fun interpolate(progress: Double): DoubleArray {
        // Needs at least two keyframes, and the second frame's value must be at least as long as
        // the first's.
        val total = keyframes.size
        val firstIndex: Int
        val secondIndex: Int
        when {
            progress >= 1.0 -> {
                // Skip back over frames sharing the last frame's offset.
                var low = total - 2
                // With offsets 0, 0.5, 1, 1, low starts at 2, steps to 1, and the pair 1–2 yields
                // frame 2's value.
                while (low > 0 && keyframes[low].offset == keyframes[total - 1].offset) low--
                firstIndex = low
                secondIndex = low + 1
            }
            progress > 0.0 -> {
                // Two frames can share an offset (hold segments) — snap to the
                // later one.
                var low = 0
                // With offsets 0, 0.5, 0.5, 1 and progress 0.5, this lands on the pair 2–3, so the
                // later of the equal frames wins.
                while (low < total - 2 && progress >= keyframes[low + 1].offset) low++
                firstIndex = low
                secondIndex = low + 1
            }
            else -> {
                // Progress at or below 0, including easing undershoot, uses the first pair. raw
                // then goes negative and is passed to the keyframe's easing.
                firstIndex = 0
                secondIndex = 1
            }
        }
        val first = keyframes[firstIndex]
        val second = keyframes[secondIndex]
        val span = second.offset - first.offset
        // A zero-width span takes the second frame's value. Each keyframe's own easing shapes the
        // segment that starts at it.
        val raw = if (span > 0) (progress - first.offset) / span else 1.0
        val weight = first.easing.apply(raw)
        return DoubleArray(first.value.size) { index ->
            lerp(first.value[index], second.value[index], weight)
        }
    }
}
