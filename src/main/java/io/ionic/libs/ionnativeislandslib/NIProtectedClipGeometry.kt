/*
 * Computes the single rectangle of a width-by-height surface left visible after the viewport and
 * scrollports narrow it and protected cutouts trim its edges. visibleRect shrinks one visible
 * rectangle in order through intersect. It returns null when the result would need rounded corners
 * or more than one rectangle, and a zero rect when nothing stays visible.
 */
package io.ionic.libs.ionnativeislandslib

/** Pure clip subtraction. Rounded viewports, scrollports and unsupported overlaps return null. */
internal object NIProtectedClipGeometry {
  /**
   * Overlap of two rectangles, or null when they only touch or miss; the cutout's corner radii are
   * not read here.
   */
  private fun intersect(a: NIViewRect, b: NIVisualCutout): NIViewRect? {
    val left = maxOf(a.left, b.left)
    val top = maxOf(a.top, b.top)
    val right = minOf(a.right, b.right)
    val bottom = minOf(a.bottom, b.bottom)
    return if (left < right && top < bottom) NIViewRect(left, top, right, bottom) else null
  }

  fun visibleRect(
    width: Int,
    height: Int,
    viewport: NIVisualCutout,
    scrollports: List<NIVisualCutout>,
    cutouts: List<NIVisualCutout>,
  ): NIViewRect? {
    if (!viewport.cornerRadii.isSquare) return null
    // Starts from the whole surface; a viewport that misses it yields an empty rect rather than
    // null.
    var visible = intersect(NIViewRect(0f, 0f, width.toFloat(), height.toFloat()), viewport)
      ?: return NIViewRect(0f, 0f, 0f, 0f)
    for (scrollport in scrollports) {
      if (!scrollport.cornerRadii.isSquare) return null
      visible = intersect(visible, scrollport) ?: return NIViewRect(0f, 0f, 0f, 0f)
    }

    // Each protected area removes only a part touching one edge of the visible rect,
    // applied in list order.
    for (cutout in cutouts) {
      var rect: NIViewRect? = NIViewRect(cutout.left, cutout.top, cutout.right, cutout.bottom)
      // A clip that misses the cutout makes rect null and keeps it null, so that cutout is
      // skipped.
      for (clip in cutout.clips) rect = rect?.let { intersect(it, clip) }
      val area = rect ?: continue
      val protectedArea = intersect(
        visible,
        NIVisualCutout(
          left = area.left,
          top = area.top,
          right = area.right,
          bottom = area.bottom,
          cornerRadii = NICornerRadii.SQUARE,
        ),
      ) ?: continue
      // Example: with visible (0,0,100,100), protected (0,0,100,20) spans the width from the top,
      // so top becomes 20; a band (0,40,100,60) matches no branch and the function returns null.
      visible = when {
        protectedArea.left <= visible.left && protectedArea.right >= visible.right &&
          protectedArea.top <= visible.top -> visible.copy(top = protectedArea.bottom)
        protectedArea.left <= visible.left && protectedArea.right >= visible.right &&
          protectedArea.bottom >= visible.bottom -> visible.copy(bottom = protectedArea.top)
        protectedArea.top <= visible.top && protectedArea.bottom >= visible.bottom &&
          protectedArea.left <= visible.left -> visible.copy(left = protectedArea.right)
        protectedArea.top <= visible.top && protectedArea.bottom >= visible.bottom &&
          protectedArea.right >= visible.right -> visible.copy(right = protectedArea.left)
        // An interior protected rectangle would split the visible rect into several pieces,
        // which a single rectangle can't represent, so it fails closed.
        else -> return null
      }
    }
    return visible
  }
}
