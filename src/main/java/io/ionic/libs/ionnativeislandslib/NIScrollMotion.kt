/*
 * One container's witnessed samples and velocity; a nonzero velocity on either axis counts as
 * moving.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * One container's dead-reckoning state: its recent witnessed positions and the velocity
 * extrapolated from the latest of them.
 */
class NIScrollMotion(
    val seen: List<NIScrollSeen>,
    val vx: Float = 0f,
    val vy: Float = 0f,
) {
    /**
     * seen.last() throws on an empty list.
     */
    val last: NIScrollSeen get() = seen.last()

    val moving: Boolean get() = vx != 0f || vy != 0f
}
