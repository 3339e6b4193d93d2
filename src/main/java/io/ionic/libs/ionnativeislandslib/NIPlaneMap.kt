/*
 * Represents a plane transform as the eight free entries of a 3×3 matrix whose bottom-right entry
 * is fixed at 1. Points go through mapX and mapY. Maps combine through times and reverse through
 * inverted. Both of these pass their nine computed entries to the companion's normalized, which
 * divides by the ninth entry to restore that form.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * A projective plane homography: a 3×3 transform that can carry translation, rotation,
 * non-uniform scale, shear, or perspective in its entries.
 *
 * The matrix is stored normalized so the bottom-right entry is 1, mapping `(x, y)` to
 * `(sx/w, sy/w)` with `w = g·x + h·y + 1`. Affine maps keep `g == h == 0`.
 *
 * Maps are composed with [times] and inverted with [inverted].
 */
public data class NIPlaneMap(
  val a: Float,
  val b: Float,
  val c: Float,
  val d: Float,
  val e: Float = 0f,
  val f: Float = 0f,
  val g: Float = 0f,
  val h: Float = 0f,
) {
  /** True when the map has no perspective term and so is also a 2-D affine. */
  public val isAffine: Boolean
    get() = g == 0f && h == 0f

  /**
   * This is the homogeneous w for a point; when g and h are zero it is always 1, so mapX and mapY
   * reduce to plain linear formulas.
   */
  private fun perspectiveDivisor(x: Float, y: Float): Float = g * x + h * y + 1f

  /** Maps a source `x`, dividing by [perspectiveDivisor]. */
  public fun mapX(x: Float, y: Float): Float =
    (a * x + c * y + e) / perspectiveDivisor(x, y)

  /** Maps a source `y`, dividing by [perspectiveDivisor]. */
  public fun mapY(x: Float, y: Float): Float =
    (b * x + d * y + f) / perspectiveDivisor(x, y)

  /** The composition `this ∘ inner`: maps a point by [inner] first, then by [this]. */
  public operator fun times(inner: NIPlaneMap): NIPlaneMap = normalized(
    a * inner.a + c * inner.b + e * inner.g,
    b * inner.a + d * inner.b + f * inner.g,
    a * inner.c + c * inner.d + e * inner.h,
    b * inner.c + d * inner.d + f * inner.h,
    a * inner.e + c * inner.f + e,
    b * inner.e + d * inner.f + f,
    inner.a * g + inner.b * h + inner.g,
    inner.c * g + h * inner.d + inner.h,
    g * inner.e + h * inner.f + 1f,
  )

  /**
   * The inverse map, or null when the matrix is singular or its inverse cannot be
   * normalized to a bottom-right entry of 1.
   */
  public fun inverted(): NIPlaneMap? {
    // Cofactor expansion along the top row of [[a, c, e], [b, d, f], [g, h, 1]]; it only screens
    // out singular or non-finite input, because normalizing by the adjugate's corner cancels det
    // out of the inverse.
    val det = a * (d - f * h) -
      c * (b - f * g) +
      e * (b * h - d * g)
    if (det == 0f || det.isInfinite() || det.isNaN()) return null
    // The adjugate is normalized by its bottom-right entry, which must be non-zero.
    val normalizer = a * d - b * c
    if (normalizer == 0f) return null
    // These are the adjugate entries: for scale(2f, 4f) the normalizer is 8, a becomes 4/8 and d
    // becomes 2/8, giving scale(0.5f, 0.25f).
    return normalized(
      d - f * h,
      f * g - b,
      e * h - c,
      a - e * g,
      c * f - d * e,
      e * b - f * a,
      b * h - d * g,
      g * c - h * a,
      normalizer,
    )
  }

  public companion object {
    /** The identity map: leaves every point in place. */
    public val IDENTITY: NIPlaneMap = NIPlaneMap(1f, 0f, 0f, 1f)

    /** Non-uniform axis scale. */
    public fun scale(x: Float, y: Float): NIPlaneMap = NIPlaneMap(x, 0f, 0f, y)

    /**
     * Dividing all nine entries by i turns any scalar multiple of a matrix into the same canonical
     * map.
     */
    private fun normalized(
      a: Float, b: Float, c: Float, d: Float, e: Float, f: Float, g: Float, h: Float, i: Float,
    ): NIPlaneMap = NIPlaneMap(a / i, b / i, c / i, d / i, e / i, f / i, g / i, h / i)
  }
}
