/*
 * Keeps one motion per container and a frame loop in step. Layout declarations set the range
 * clamps and seed or adopt positions. Committed reports are folded in through followScrollOffsets.
 * While any motion has velocity, the frame loop hands projected offsets to step. All three paths
 * read the same motions and ends, and clear resets both by dropping the motions and cancelling the
 * frames.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * Follows native scroll containers between their committed offset reports: each container's
 * motion is recovered from those reports, and each frame the tracked offsets are projected to
 * the page clock, capped at the container's last-known scroll range.
 */
internal class NIScrollFollow(
    private val pageClock: NIPageClock,
    frameClock: NIFrameClock,
    private val step: (List<NIScrollOffset>) -> Unit,
) {
    /**
     * Keyed by container id; entries are replaced whole by layout and followScrollOffsets, not
     * edited in place.
     */
    private val motions = HashMap<String, NIScrollMotion>()
    private var ends: Map<String, Pair<Float, Float>> = emptyMap()
    private val frames = NIFrameLoop(frameClock) {
        // Answers false when this frame maps to no page time or when no motion projects, so step
        // is not called.
        val nowMs = pageClock.pageTime(it) ?: return@NIFrameLoop false
        val moving = motions.filterValues { projects(it, nowMs) }
        if (moving.isEmpty()) return@NIFrameLoop false
        step(projectScrollOffsets(nowMs, motions, ends, moving.keys))
        // Tests moving rather than projects, so a motion past its 66 ms window still asks for one
        // more frame, which then finds nothing projecting and answers false.
        motions.values.any { m -> m.moving }
    }

    /**
     * Record the declared layout's container ranges (the projection clamps) and adopt each
     * container's offset: a container whose motion is still moving from the declared offset takes
     * its projected position; otherwise, unless holding, its motion is re-seeded at rest at the
     * declared offset. Unless holding, also sheds motion state of containers no longer in the layout.
     */
    fun layout(layout: NILayout, holding: Boolean): List<NIScrollContainer> {
        ends = layout.scrollContainers.associate {
            it.id to (it.scrollRangeX.coerceAtLeast(0f) to it.scrollRangeY.coerceAtLeast(0f))
        }
        val nowMs = pageClock.pageTime(System.nanoTime())
        val adopted = layout.scrollContainers.map {
            val m = motions[it.id]
            // Exact equality with the last witness means the layout still declares the position
            // the motion last saw, so the projection is newer than the declaration.
            if (nowMs != null && m != null && m.moving &&
                m.last.x == it.offsetX && m.last.y == it.offsetY
            ) {
                // In flight: adopt the projected position.
                val point = projectScrollOffsets(nowMs, motions, ends, listOf(it.id)).single()
                it.copy(offsetX = point.x, offsetY = point.y)
            } else {
                if (!holding) {
                    // At rest: seed the motion at the declared position.
                    motions[it.id] = NIScrollMotion(listOf(NIScrollSeen(layout.sentAt ?: m?.last?.atMs ?: 0.0, it.offsetX, it.offsetY)))
                }
                it
            }
        }
        // Keeps motions only for declared containers; holding skips this, so motions for absent
        // containers survive.
        if (!holding) motions.keys.retainAll(layout.scrollContainers.map { it.id }.toSet())
        return adopted
    }

    /**
     * Fold a committed native report into the motions, then hand back the offsets to apply,
     * projected to the page clock when it is known. Keeps the frames running while anything moves.
     */
    fun offsets(report: NIOffsetReport, nowNanos: Long, finger: (String) -> Pair<Float, Float>?): List<NIScrollOffset> {
        val offsets = followScrollOffsets(report.offsets, report.sentAt, report.settled, pageClock.pageTime(nowNanos), motions, ends, finger)
        if (motions.values.any { it.moving }) frames.post()
        return offsets
    }

    /** A motion's position projected to `nowNanos`, or null when untracked or the page clock is unknown. */
    fun projected(id: String, nowNanos: Long): NIScrollOffset? =
        pageClock.pageTime(nowNanos)?.let { projectScrollOffsets(it, motions, ends, listOf(id)).firstOrNull() }

    /** Whether the container's motion is still being projected at `nowNanos`. */
    fun moving(id: String, nowNanos: Long): Boolean =
        pageClock.pageTime(nowNanos)?.let { at -> motions[id]?.let { projects(it, at) } } ?: false

    fun clear() {
        motions.clear()
        frames.cancel()
    }
}
