/*
 * Keeps a short, time-ordered history of driven offsets, seeded with the start offset, so a drag
 * can tell whether a scroller sample could be one it asked for.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * The scroller offsets recently driven, as `(ms, offset)`.
 */
internal class NIDrivenOffsets(atMs: Double, offset: Float) {
  private val driven = arrayListOf(atMs to offset)

  /** The latest driven offset. */
  val last: Float get() = driven.last().second

  fun add(atMs: Double, offset: Float) {
    // The front entry is dropped only while the second entry is more than 250 ms old. This keeps
    // the value in force at the cutoff, and at least one entry always remains.
    while (driven.size > 1 && atMs - driven[1].first > HISTORY_MS) driven.removeAt(0)
    driven.add(atMs to offset)
  }

  /** Is [seen] explainable as recent desires? */
  fun fits(seen: Float, atMs: Double): Boolean {
    // A sample may show desires from up to SAMPLE_BEHIND_MS before to
    // SAMPLE_AHEAD_MS after its clock value — each value is held only
    // from its own driven entry to the next one's.
    val behind = atMs - SAMPLE_BEHIND_MS
    val aheadThreshold = atMs + SAMPLE_AHEAD_MS
    // An entry is dropped when it starts after the lead window or is replaced before the lag
    // window.
    val candidates = driven.mapIndexedNotNull { i, (ms, offset) ->
      if (ms > aheadThreshold || (i + 1 < driven.size && driven[i + 1].first < behind)) null
      else offset
    }
    // With no candidate left there is no basis to cancel on.
    val low = candidates.minOrNull() ?: return true
    val high = candidates.maxOrNull() ?: return true
    // Example: candidates 10 and 14 accept samples from 8 through 16.
    return seen <= high + TOLERANCE_CSS && low - TOLERANCE_CSS <= seen
  }

  private companion object {
    const val HISTORY_MS = 250.0
    const val TOLERANCE_CSS = 2f
    const val SAMPLE_BEHIND_MS = 34.0
    const val SAMPLE_AHEAD_MS = 8.0
  }
}
