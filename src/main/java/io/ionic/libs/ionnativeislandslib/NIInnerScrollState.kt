/*
 * Keeps the scroll containers of one group in a map keyed by id, along with the sequence number of
 * the last accepted offset report. replaceTopology installs the containers and can seed that
 * sequence. apply and step then write new offsets into them, and translate and scrollports read
 * those offsets to place rects where they paint. Each update builds a new map instead of editing
 * the old one. Offsets must come after a topology, because apply rejects any report that names an
 * id missing from the map.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * The record of every scroll container in a group, absorbed from the scroll-container **topology**
 * and the scroll **offsets**.
 */
class NIInnerScrollState {
    /**
     * Swapped whole on every change; never mutated in place.
     */
    private var containers: Map<String, NIScrollContainer> = emptyMap()
    /**
     * -1 means no report has been accepted yet, so a first report with sequence 0 passes the
     * staleness check.
     */
    private var lastSequence: Long = -1

    /**
     * Install a new scroll-container topology, replacing the previous one.
     *
     * [baselineSequence] is the topology's sequence number and seeds the offset **staleness
     * baseline**, so an offset report stamped at or before the topology is rejected as stale.
     * Pass `-1` (the default) to leave the baseline untouched.
     */
    fun replaceTopology(values: List<NIScrollContainer>, baselineSequence: Long = -1) {
        // With duplicate ids, associateBy keeps the last container. Offsets stored on the old
        // topology are lost unless values carries them.
        containers = values.associateBy { it.id }
        // A negative baseline keeps the current lastSequence. For example, after baseline 5,
        // apply(5, …) is Stale and apply(6, …) is Applied.
        if (baselineSequence >= 0) lastSequence = baselineSequence
    }

    /** Reset to the empty state. */
    fun clear() {
        containers = emptyMap()
        // Back to -1, so any non-negative sequence is accepted again.
        lastSequence = -1
    }

    /** The scroll container with [id], or `null`. */
    fun container(id: String?): NIScrollContainer? = id?.let { containers[it] }

    /**
     * The innermost (deepest scroll path) container that can scroll on either axis and that
     * [contains] accepts, or `null`.
     */
    fun scrollableAt(contains: (NIScrollContainer) -> Boolean): NIScrollContainer? =
        containers.values
            .filter { (it.scrollRangeX > MIN_SCROLL_RANGE || it.scrollRangeY > MIN_SCROLL_RANGE) && contains(it) }
            .maxByOrNull { it.scrollPath.size }

    /**
     * The scrollports for [path], in path order, each with its rect translated to where it paints
     * ([translate] over its own scroll path) and shifted by its [stuck] offset. Ids without a
     * container are skipped. [stuck] defaults to no offset.
     */
    fun scrollports(path: List<String>, stuck: (NIScrollContainer) -> Pair<Float, Float> = NOT_STUCK): List<NIScrollContainer> =
        path.mapNotNull { scrollport(it, stuck) }

    /**
     * Yields null for an unknown id, which scrollports drops through mapNotNull.
     */
    private fun scrollport(id: String, stuck: (NIScrollContainer) -> Pair<Float, Float>): NIScrollContainer? {
        val container = containers[id] ?: return null
        val (stuckX, stuckY) = stuck(container)
        // Only the offsets of the containers on its scroll path move it, each less its own stuck
        // offset.
        val painted = translate(container.rect, container.scrollPath, stuck)
        // Example: rect x 100, a path container with drawn offset 30 and stuck (0, 0) gives 70; a
        // stuck of (0, 10) for this container then adds 10 to y.
        return container.copy(rect = painted.copy(x = painted.x + stuckX, y = painted.y + stuckY))
    }

    /**
     * Fold a scroll [offsets] report into the model. A stale [sequence] (`<= lastSequence`) is
     * rejected. An offset for an unknown container or with a non-finite coordinate makes the whole
     * report `Invalid`. Otherwise the offsets returned by [follow] are stored as the containers'
     * [NIScrollContainer.offsetX]/[NIScrollContainer.offsetY], the sequence is recorded and the
     * result is `Applied`.
     */
    fun apply(sequence: Long, offsets: List<NIScrollOffset>, follow: (List<NIScrollOffset>) -> List<NIScrollOffset> = { it }): NIScrollOffsetResult {
        // An equal sequence is stale too, and a stale report changes nothing.
        if (sequence <= lastSequence) return NIScrollOffsetResult.Stale
        // Validation covers the whole report before anything is written, so an Invalid result
        // leaves both containers and lastSequence untouched.
        offsets.forEach { offset ->
            if (offset.id !in containers) return NIScrollOffsetResult.Invalid(
                "scroll offsets reference unknown scroll container '${offset.id}'"
            )
            if (offset.x.isInfinite() || offset.x.isNaN() || offset.y.isInfinite() || offset.y.isNaN()) {
                return NIScrollOffsetResult.Invalid("scroll offsets for '${offset.id}' exceed the safe coordinate range")
            }
        }
        // follow may drop, add or rewrite offsets; its output is only filtered to known ids below,
        // not range-checked.
        val target = follow(offsets)
        val updates = target.mapNotNull { offset ->
            containers[offset.id]?.let { current ->
                offset.id to current.copy(offsetX = offset.x, offsetY = offset.y)
            }
        }.toMap()
        // If several offsets share an id, toMap keeps the last.
        if (updates.isNotEmpty()) containers = containers + updates
        // Recorded even when follow returned nothing to store.
        lastSequence = sequence
        return NIScrollOffsetResult.Applied
    }

    /**
     * Advance the scroll state to [offsets], each clamped to its container's scroll range (widened
     * to include the current offset). Unknown containers and non-finite offsets are skipped.
     * Returns the ids whose offset changed.
     */
    fun step(offsets: List<NIScrollOffset>): Set<String> {
        // Returns early without copying the map.
        if (offsets.isEmpty()) return emptySet()
        val updates = HashMap<String, NIScrollContainer>()
        val changedIds = HashSet<String>()
        for (o in offsets) {
            // Unlike apply, bad entries are skipped one by one and the rest still take effect.
            val c = containers[o.id] ?: continue
            if (o.x.isInfinite() || o.x.isNaN() || o.y.isInfinite() || o.y.isNaN()) continue
            // The upper bound never falls below the current offset, and a negative range counts as
            // 0. For example, range 100 with current offset 150 gives max 150.
            val maxX = maxOf(c.offsetX, maxOf(c.scrollRangeX, 0f))
            val maxY = maxOf(c.offsetY, maxOf(c.scrollRangeY, 0f))
            // The lower bound is 0, or the current offset if that is negative. With current -20, a
            // request of -50 clamps to -20, so a step never moves further outside the range than
            // it already is.
            val nextX = o.x.coerceIn(minOf(c.offsetX, 0f), maxX)
            val nextY = o.y.coerceIn(minOf(c.offsetY, 0f), maxY)
            // A clamped value equal to the current one is neither stored nor reported as changed.
            if (nextX == c.offsetX && nextY == c.offsetY) continue
            updates[o.id] = c.copy(offsetX = nextX, offsetY = nextY)
            changedIds.add(o.id)
        }
        if (updates.isNotEmpty()) containers = containers + updates
        return changedIds
    }

    /**
     * Translate [rect] to where it paints inside the scroll containers of [path]: each known
     * container's drawn offset, less its [stuck] offset, is subtracted. Returns [rect] unchanged
     * when [path] is empty.
     */
    fun translate(rect: IslandRect, path: List<String>, stuck: (NIScrollContainer) -> Pair<Float, Float> = NOT_STUCK): IslandRect {
        // Returns the same instance, with no copy.
        if (path.isEmpty()) return rect
        var ox = 0f
        var oy = 0f
        for (id in path) {
            // Ids without a container add no offset.
            val c = containers[id] ?: continue
            val (stuckX, stuckY) = stuck(c)
            // Example: containers with drawn offsets 10 and 25 and no stuck give ox 35, so rect x
            // 100 becomes 65.
            ox += c.drawnOffsetX - stuckX
            oy += c.drawnOffsetY - stuckY
        }
        return rect.copy(x = rect.x - ox, y = rect.y - oy)
    }
}
