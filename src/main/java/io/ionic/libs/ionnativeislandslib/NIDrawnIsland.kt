/*
 * Hit-tests the drawn shape by mapping a view point through the inverse matrix back into the
 * shape's own geometry. It then tests that point against a rect of the shape's size and radii.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * The shape as actually drawn: the matrix maps the shape's own
 * geometry points onto the island's box.
 */
internal class NIDrawnIsland(
  val box: NIViewRect,
  val matrix: NIPlaneMap,
  val width: Float,
  val height: Float,
  val radii: NICornerRadii
) {
  /** The point (view px) lies on the drawn shape. */
  fun covers(x: Float, y: Float): Boolean {
    // A matrix with no inverse covers no point.
    val inverse = matrix.inverted() ?: return false
    val sx = inverse.mapX(x - box.left, y - box.top)
    val sy = inverse.mapY(x - box.left, y - box.top)
    return NIViewRect(0f, 0f, width, height, radii).contains(sx, sy)
  }
}
