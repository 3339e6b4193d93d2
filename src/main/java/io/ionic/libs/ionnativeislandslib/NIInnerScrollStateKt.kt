/*
 * Shared helpers for the scroll state. They set the scrollable threshold and the default no-stuck
 * function. offsetsForLayout decides whether an offset report stamped with a layout sequence fits
 * the installed layout. islandsAffectedByScrollOffsets maps changed scroller ids to the island ids
 * whose component scroll path, clips, cutouts or tints pass through them, looking one level up
 * through parentScrollPath.
 */
package io.ionic.libs.ionnativeislandslib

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
