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

/*
 * Shared helpers for the scroll state. They set the scrollable threshold and the default no-stuck
 * function. offsetsForLayout decides whether an offset report stamped with a layout sequence fits
 * the installed layout. islandsAffectedByScrollOffsets maps changed scroller ids to the island ids
 * whose component scroll path, clips, cutouts or tints pass through them, looking one level up
 * through parentScrollPath.
 */

/** Scroll range (on either axis) a container must exceed to count as scrollable. */
const val MIN_SCROLL_RANGE = 0.5f

/**
 * Default for stuck parameters: every container is treated as having a (0, 0) stuck offset.
 */
internal val NOT_STUCK: (NIScrollContainer) -> Pair<Float, Float> = { 0f to 0f }

/**
 * Returns null when the report must be dropped; otherwise returns the list to apply.
 */
fun offsetsForLayout(
    reported: List<NIScrollOffset>,
    layoutSeq: Long,
    installedLayoutSeq: Long,
    known: (String) -> Boolean,
): List<NIScrollOffset>? {
    // No layout sequence, or the installed layout: use the report as is. A newer layout drops it;
    // an older one keeps only offsets for known containers.
    if (layoutSeq < 0 || layoutSeq == installedLayoutSeq) return reported
    // Example: with installed 7, layoutSeq 8 gives null, and layoutSeq 6 keeps only ids that known
    // accepts.
    if (layoutSeq > installedLayoutSeq) return null
    return reported.filter { known(it.id) }
}

/**
 * The islands whose geometry depends on any of [changedScrollIds]: through the component's
 * scroll path, or through a clip, cutout or tint region (its scroll path or its sticky scroller),
 * each also via the parent scroll path of the scrollers involved.
 */
fun islandsAffectedByScrollOffsets(
    changedScrollIds: Set<String>,
    components: Map<String, IslandComponent>,
    cutouts: Map<String, List<NIRegion>>,
    tints: Map<String, List<NIRegion>>,
    parentScrollPath: (String) -> List<String>?,
): Set<String> {
    // With no changes, the maps are never walked.
    if (changedScrollIds.isEmpty()) return emptySet()
    val affected = HashSet<String>()
    // The union is a set, so an id in several maps is checked once, and an island with only
    // cutouts or tints is still considered.
    for (id in components.keys + cutouts.keys + tints.keys) {
        // Short-circuits, so later region lists are checked only while nothing has matched.
        val dependsOnChangedScroll =
            pathDependsOnChangedScroll(changedScrollIds, parentScrollPath, components[id]?.scrollPath.orEmpty()) ||
            components[id]?.clips.orEmpty().any { regionDependsOnChangedScroll(changedScrollIds, parentScrollPath, it) } ||
            cutouts[id].orEmpty().any { regionDependsOnChangedScroll(changedScrollIds, parentScrollPath, it) } ||
            tints[id].orEmpty().any { regionDependsOnChangedScroll(changedScrollIds, parentScrollPath, it) }
        if (dependsOnChangedScroll) affected += id
    }
    return affected
}

/**
 * A scroller matches if it changed itself or any id in its parent scroll path changed; a null
 * parent path counts as empty.
 */
private fun pathDependsOnChangedScroll(
    changedScrollIds: Set<String>,
    parentScrollPath: (String) -> List<String>?,
    path: List<String>,
): Boolean = path.any { scroller -> scroller in changedScrollIds || parentScrollPath(scroller).orEmpty().any { it in changedScrollIds } }

private fun regionDependsOnChangedScroll(
    changedScrollIds: Set<String>,
    parentScrollPath: (String) -> List<String>?,
    region: NIRegion,
): Boolean {
    if (pathDependsOnChangedScroll(changedScrollIds, parentScrollPath, region.scrollPath)) return true
    // A region without a sticky scroller depends only on its scroll path.
    val stickyScroller = region.sticky?.scroller ?: return false
    // Example: sticky scroller "b", whose parent path is ["a"], with changed {"a"}: "b" is not in
    // the set, but the check on ["a"] finds "a", so the result is true.
    return stickyScroller in changedScrollIds || pathDependsOnChangedScroll(changedScrollIds, parentScrollPath, parentScrollPath(stickyScroller).orEmpty())
}
