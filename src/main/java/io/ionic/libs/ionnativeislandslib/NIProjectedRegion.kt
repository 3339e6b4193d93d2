/*
 * Pairs a rectangle with the clip rectangles that bound it, and shifts both by one origin into a
 * cutout.
 */
package io.ionic.libs.ionnativeislandslib

/** A rectangle constrained by zero or more clip rectangles. */
internal data class NIProjectedRegion(
  val rect: NIViewRect,
  val clips: List<NIViewRect>,
) {
  /**
   * An empty clips list leaves only the rect test.
   */
  fun covers(x: Float, y: Float): Boolean =
    rect.contains(x, y) && clips.all { clip -> clip.contains(x, y) }

  /** Converts this region into a cutout localized to `(left, top)`. */
  fun asCutout(left: Float, top: Float): NIVisualCutout =
    NIVisualCutoutGeometry.localizeOne(left, top, rect)
      .copy(clips = NIVisualCutoutGeometry.localize(left, top, clips))
}
