/*
 * Turns committed scroll reports into per-container motions and projects them forward.
 * followScrollOffsets picks, per container, a rest seed, the finger's velocity or a slope over
 * recent samples, and writes the result into the caller's map. projectScrollOffsets then advances
 * each last witness for a bounded age, and project caps each axis to the scroller's range.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * One committed scroll report's impact on each container's tracked motion, as pure state → state
 * math, returning the offsets to apply.
 *
 * Without a report time the motions are dropped and the offsets pass through. Otherwise a settled
 * report, a container's first sample or an out-of-order one seeds the motion at rest; a scroller
 * at rest that moved takes the finger's velocity on each axis where it points the way the scroller
 * moved; a gap over [MAX_SAMPLE_GAP_MS] re-seeds at rest; else the velocity is the slope over the
 * samples within [VELOCITY_WINDOW_MS]. With a page time, the offsets are projected to it.
 */
fun followScrollOffsets(
    offsets: List<NIScrollOffset>,
    atMs: Double?,
    settled: Boolean,
    nowMs: Double?,
    motions: MutableMap<String, NIScrollMotion>,
    ends: Map<String, Pair<Float, Float>>,
    finger: (String) -> Pair<Float, Float>? = { null },
): List<NIScrollOffset> {
    if (atMs == null) {
        // No report time: the motions die and the offsets pass through unprojected.
        for (o in offsets) motions.remove(o.id)
    } else {
        for (o in offsets) {
            val seen = NIScrollSeen(atMs, o.x, o.y)
            val prev = motions[o.id]
            val gap = prev?.let { atMs - it.last.atMs }
            // The finger is asked only when a tracked scroller at rest reports a changed position
            // in an unsettled report.
            val fingerVelocity = if (prev == null || prev.moving || (o.x == prev.last.x && o.y == prev.last.y) || settled) null else finger(o.id)
            val motion = if (settled || gap == null || gap < 0.0) {
                // Settled, first or out-of-order sample: seed at rest.
                NIScrollMotion(listOf(seen))
            } else if (fingerVelocity != null) {
                // Set moving under a finger: take its velocity where it agrees with the movement.
                val lastSeen = prev.last
                // Example: at rest at x=100, then a report at x=110 with finger (0.5, -0.2):
                // 10*0.5 > 0 keeps vx=0.5, and y did not move, so vy=0. This branch comes before
                // the gap test, so it applies whatever the gap.
                NIScrollMotion(
                    seen = listOf(seen),
                    vx = if ((o.x - lastSeen.x) * fingerVelocity.first > 0f) fingerVelocity.first else 0f,
                    vy = if ((o.y - lastSeen.y) * fingerVelocity.second > 0f) fingerVelocity.second else 0f,
                )
            } else if (gap > MAX_SAMPLE_GAP_MS) {
                // Coarse gap: re-seed at rest.
                NIScrollMotion(listOf(seen))
            } else {
                // Example: samples at 0, 30 and 40 ms and a report at 60 keep 30 and 40, since
                // 60-0 > 50. The slope then runs from 30 to 60 ms, measured in offset per
                // millisecond.
                val window = prev.seen.filter { atMs - it.atMs <= VELOCITY_WINDOW_MS && it.atMs < atMs } + seen
                val first = window.first()
                val elapsed = atMs - first.atMs
                // Only the new sample remains when every earlier one is outside the window, so the
                // previous velocity is kept instead of dividing by zero.
                if (elapsed <= 0.0) NIScrollMotion(window, prev.vx, prev.vy)
                else NIScrollMotion(window, ((seen.x - first.x) / elapsed).toFloat(), ((seen.y - first.y) / elapsed).toFloat())
            }
            motions[o.id] = motion
        }
        // Project to the page clock, clamped to each scroller's range.
        if (nowMs != null) return projectScrollOffsets(nowMs, motions, ends, offsets.map { it.id })
    }
    return offsets
}

/** How far past its last witness a motion is extrapolated. */
private const val MAX_PROJECTION_MS = 66.0

/** The largest gap between samples that still refits the velocity. */
private const val MAX_SAMPLE_GAP_MS = 100.0

/** The span of recent samples the velocity slope is measured over. */
private const val VELOCITY_WINDOW_MS = 50.0

/**
 * Each listed container's tracked position at `nowMs`: its last witness advanced by its velocity
 * for at most [MAX_PROJECTION_MS], capped per axis at the scroller's reported range ([ends]).
 * Untracked containers are left out.
 */
fun projectScrollOffsets(
    nowMs: Double,
    motions: Map<String, NIScrollMotion>,
    ends: Map<String, Pair<Float, Float>>,
    ids: Collection<String>,
): List<NIScrollOffset> = ids.mapNotNull { id ->
    val motion = motions[id] ?: return@mapNotNull null
    val s = motion.last
    // Example: a witness at 200 with vx 0.5, read 100 ms later, uses age 66 and reaches 233 before
    // capping. A now earlier than the witness uses age 0.
    val age = (nowMs - s.atMs).coerceIn(0.0, MAX_PROJECTION_MS).toFloat()
    // Without a range, the upper cap is Float.MAX_VALUE. The bounds are min(offset, 0) and
    // max(offset, end), so a value already past an edge holds: offset 120 with end 100 and vx 1
    // stays at 120, while 95 moving +10 stops at 100.
    val end = ends[id]
    NIScrollOffset(
        id,
        project(s.x, motion.vx, age, end?.first),
        project(s.y, motion.vy, age, end?.second),
    )
}

/** Whether the motion is moving and `nowMs` is within [MAX_PROJECTION_MS] of its last witness. */
fun projects(motion: NIScrollMotion, nowMs: Double): Boolean =
    motion.moving && nowMs - motion.last.atMs <= MAX_PROJECTION_MS

/** One axis of [projectScrollOffsets], capped at the scroller's reported range ([end] = null when untracked). */
private fun project(offset: Float, velocity: Float, age: Float, end: Float?): Float =
    (offset + velocity * age).coerceIn(minOf(offset, 0f), maxOf(offset, end ?: Float.MAX_VALUE))
