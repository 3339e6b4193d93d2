/*
 * Names the channels a motion animates, and holds one keyframe of such a channel.
 */
package io.ionic.libs.ionnativeislandslib

/** The property one animation drives. */
public enum class NIMotionChannel {
    TRANSLATE,
    OPACITY,
    SCALE,
}

/**
 * One keyframe: its [offset] in 0..1, its [value] (one number for opacity, two for translate
 * and scale), and the [easing] of the segment that starts at it.
 */
public class NIMotionKeyframe(
    val offset: Double,
    val value: DoubleArray,
    val easing: NIEasing,
)
