/*
 * Validates JSON geometry and returns false or a message for the first problem found. Box numbers
 * must pass finiteNumber and stay within 1e8 in magnitude. Width and height may not be negative,
 * and an optional r holds four such values, each zero or more. A transform needs a positive
 * two-value size, six matrix numbers and, optionally, two perspective numbers. Sticky checks two
 * boxes, optional edge insets, a nested within, and the scroller.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object NIGeometryValidation {
  private const val MAX_GEOMETRY = 100_000_000.0

  private fun geometry(value: Any?): Double? = finiteNumber(value)?.takeIf { abs(it) <= MAX_GEOMETRY }

  /**
   * Unlike validBox, a rect needs w and h strictly above zero.
   */
  fun validRect(value: JSONObject): Boolean =
    validBox(value) && value.optDouble("w") > 0 && value.optDouble("h") > 0

  private fun validBox(value: JSONObject): Boolean {
    val x = geometry(value.opt("x")) ?: return false
    val y = geometry(value.opt("y")) ?: return false
    val w = geometry(value.opt("w")) ?: return false
    val h = geometry(value.opt("h")) ?: return false
    if (value.has("r")) {
      val r = value.opt("r") as? JSONArray ?: return false
      if (r.length() != 4) return false
      // A missing or out-of-range radius becomes -1, so it fails the same test as a negative one.
      for (index in 0 until 4) if ((geometry(r.opt(index)) ?: -1.0) < 0) return false
    }
    return w >= 0 && h >= 0
  }

  fun transformError(value: Any?): String? {
    val t = value as? JSONObject ?: return "transform must be an object"
    val size = t.opt("size") as? JSONArray
    // A size entry that is not accepted counts as 0 and fails the positive check.
    if (size == null || size.length() != 2 || (0 until 2).any { (finiteNumber(size.opt(it)) ?: 0.0) <= 0 }) {
      return "transform has an invalid size"
    }
    if (!finiteNumbers(t.opt("matrix"), 6)) return "transform has an invalid matrix"
    if (t.has("perspective") && !finiteNumbers(t.opt("perspective"), 2)) {
      return "transform has an invalid perspective"
    }
    return null
  }

  private fun finiteNumbers(value: Any?, count: Int): Boolean {
    val array = value as? JSONArray ?: return false
    return array.length() == count && (0 until count).all { finiteNumber(array.opt(it)) != null }
  }

  fun stickyError(value: Any?, scrollPath: List<String>, coordinateSpace: String): String? {
    val sticky = value as? JSONObject ?: return "sticky must be an object"
    val natural = sticky.opt("natural") as? JSONObject
    val bounds = sticky.opt("bounds") as? JSONObject
    if (natural == null || !validBox(natural) || bounds == null || !validBox(bounds)) {
      return "sticky has an invalid rect"
    }
    for (key in listOf("top", "right", "bottom", "left")) {
      if (sticky.has(key) && finiteNumber(sticky.opt(key)) == null) return "sticky has an invalid $key"
    }
    if (sticky.has("within")) {
      // Errors from the nested description come back prefixed, and a nested within prefixes them
      // again.
      stickyError(sticky.opt("within"), scrollPath, coordinateSpace)?.let { return "within: $it" }
    }
    val scroller = sticky.opt("scroller")
    // A sticky without a scroller is bound to the document. That needs an empty scroll path and
    // the document coordinate space.
    if (scroller == null) {
      if (scrollPath.isNotEmpty() || coordinateSpace != "document") {
        return "sticky to the document needs a document region"
      }
      return null
    }
    // An empty scrollPath yields null here, so any named scroller fails.
    if (scroller != scrollPath.lastOrNull()) {
      return "sticky scroller must be the region's innermost scroller"
    }
    return null
  }
}
