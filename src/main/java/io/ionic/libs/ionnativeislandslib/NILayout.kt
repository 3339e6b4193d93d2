/*
 * Holds one immutable snapshot of what was measured from the page. Per-component region maps are
 * keyed by component id and default to empty, and both sequence numbers default to -1. The only
 * logic turns the canvas color string into a platform color int.
 */
package io.ionic.libs.ionnativeislandslib

import android.graphics.Color

/**
 * Everything measured from the DOM: the components to host, their z-order,
 * exclusion/cutout/tint/blur regions, scroll containers, CSS motion, and the canvas color.
 */
data class NILayout(
    val components: List<IslandComponent>,
    /** Component ids in z-order. */
    val order: List<String>,
    /** Component id → exclusion rects. */
    val exclusions: Map<String, List<NIRegion>> = emptyMap(),
    /** Component id → cutout rects. */
    val cutouts: Map<String, List<NIRegion>> = emptyMap(),
    /** Component id → tint rects. */
    val tints: Map<String, List<NIRegion>> = emptyMap(),
    /** Component id → blur rects. */
    val blurs: Map<String, List<NIRegion>> = emptyMap(),
    val scrollContainers: List<NIScrollContainer> = emptyList(),
    val motions: Map<String, NIMotion> = emptyMap(),
    /** Canvas background color string, when a canvas exists. */
    val canvasColor: String? = null,
    /** Sequence number of the layout publication. */
    val layoutSeq: Long = -1,
    /** Sequence number of offset-only updates. */
    val offsetSeq: Long = -1,
    /** Page-clock timestamp of the calculation. */
    val sentAt: Double? = null,
    /** Document scroll size. */
    val documentScrollRange: NIDocumentScrollRange? = null,
) {
    /** [canvasColor] as a platform `Int`, when present and parseable. */
    fun getCanvasArgb(): Int? {
        val color = canvasColor ?: return null
        // A missing color and a string that Color.parseColor rejects by throwing both give null,
        // so callers cannot tell the two cases apart.
        return try {
            Color.parseColor(color)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * No components and no z-order, with every other field at its default, including -1
         * sequence numbers and a null canvas color.
         */
        val EMPTY = NILayout(components = emptyList(), order = emptyList())
    }
}
