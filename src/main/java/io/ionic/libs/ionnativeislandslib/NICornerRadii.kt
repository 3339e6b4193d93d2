/*
 * Holds four corner radii and derives what callers need from them: a square test, uniform scaling,
 * radii clamped to fit a box, a single shared radius, the array for a rounded-rect path, and point
 * containment. contains clamps the radii through fitted before testing any corner, so hit testing
 * matches the clamped shape rather than the raw radii.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs

/**
 * The four corner radii of one island shape.
 */
data class NICornerRadii(
  val topLeft: Float,
  val topRight: Float,
  val bottomRight: Float,
  val bottomLeft: Float
) {
  val isSquare: Boolean
    get() {
      val radii = listOf(
        topLeft,
        topRight,
        bottomRight,
        bottomLeft
      )
      // Zero and negative radii both count as square, so radii that are all negative also make a
      // square shape.
      return radii.all { it <= 0f }
    }

  constructor(radius: Float) : this(radius, radius, radius, radius)

  operator fun times(factor: Float) = NICornerRadii(
    topLeft * factor, topRight * factor,
    bottomRight * factor, bottomLeft * factor
  )

  /**
   * Scales the radii down (uniformly) so each edge between corners fits
   * the shape size — same overlap rule as a css-evaluable rectangle's
   * clamping. Shapes without explicit radii stay square.
   */
  fun fitted(width: Float, height: Float): NICornerRadii {
    // Factor that shrinks a pair of radii summing to `sum` into `length`.
    fun fit(sum: Float, length: Float): Float =
      if (sum > 0f) length.coerceAtLeast(0f) / sum else 1f

    // Negative radii become zero first, so they cannot shrink the sums or turn the scale factor
    // negative.
    val radii = NICornerRadii(
      topLeft.coerceAtLeast(0f),
      topRight.coerceAtLeast(0f),
      bottomRight.coerceAtLeast(0f),
      bottomLeft.coerceAtLeast(0f)
    )
    // Example: radii of 30 on a box 40 wide and 100 high give top and bottom sums of 60 and a
    // factor of 40/60 ≈ 0.67, so every radius becomes 20. The cap of 1 keeps radii that already
    // fit from growing, and a zero sum gives a factor of 1.
    return radii * minOf(
      1f,
      fit(radii.topLeft + radii.topRight, width),
      fit(radii.bottomLeft + radii.bottomRight, width),
      fit(radii.topLeft + radii.bottomLeft, height),
      fit(radii.topRight + radii.bottomRight, height)
    )
  }

  /**
   * The radius shared by every rounded corner (square corners are
   * ignored); `0` when all corners are square, `null` when the rounded
   * corners differ.
   */
  fun sharedRadius(): Float? {
    val rounded = listOf(
      topLeft,
      topRight,
      bottomRight,
      bottomLeft
    ).filter { it > 0f }
    val first = rounded.firstOrNull() ?: return 0f
    // Radii within 0.01 of the first rounded one count as equal, and that first value is the one
    // returned.
    return if (rounded.all { abs(it - first) < 0.01f }) first else null
  }

  /**
   * Path radii in Path.addRoundRect order.
   */
  fun pathRadii(): FloatArray = floatArrayOf(
    topLeft,
    topLeft,
    topRight,
    topRight,
    bottomRight,
    bottomRight,
    bottomLeft,
    bottomLeft
  )

  /** Rounded-rect containment (CSS semantics) for hit testing. */
  fun contains(x: Float, y: Float, left: Float, top: Float, right: Float, bottom: Float): Boolean {
    // Whether the point lies inside the rounding of one corner; sx/sy point away from the rect.
    fun insideCorner(px: Float, py: Float, radius: Float, cx: Float, cy: Float, sx: Float, sy: Float): Boolean {
      if (radius <= 0f) return true
      val dx = px - cx
      val dy = py - cy
      // The corner cuts a point away only when the point is past the center on both axes, toward
      // the corner, and farther than radius from the center.
      return sx * dx <= 0f || sy * dy <= 0f || dx * dx + dy * dy <= radius * radius
    }

    if (x < left || x > right || y < top || y > bottom) return false
    val fitted = fitted(right - left, bottom - top)
    // Each center sits one radius inward from its rect corner, and the -1/+1 signs choose which
    // quadrant around that center is cut.
    return insideCorner(x, y, fitted.topLeft, left + fitted.topLeft, top + fitted.topLeft, -1f, -1f) &&
      insideCorner(x, y, fitted.topRight, right - fitted.topRight, top + fitted.topRight, 1f, -1f) &&
      insideCorner(x, y, fitted.bottomRight, right - fitted.bottomRight, bottom - fitted.bottomRight, 1f, 1f) &&
      insideCorner(x, y, fitted.bottomLeft, left + fitted.bottomLeft, bottom - fitted.bottomLeft, -1f, 1f)
  }

  companion object {
    val SQUARE = NICornerRadii(0f)
  }
}
