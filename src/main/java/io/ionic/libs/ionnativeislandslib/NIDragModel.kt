/*
 * Decides from the moves after a touch-down whether to set a scroller's offset directly. move
 * turns finger travel into a clamped offset and records it in NIDrivenOffsets. check compares
 * scroller samples with those records and either confirms or ends driving. Because only check
 * promotes STARTING to DRIVING, move returns null until a sample fits.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.hypot

/**
 * One scroller drag, claimed or not: a state machine over the
 * touch-move stream.
 *
 * Decision: the slop-sized claim drag must head into a scroller edge,
 * not be outweighed by its perpendicular axis, and show the scroll
 * offset it asked for — then the model drives the position itself.
 * Driving continues while the offset keeps showing the recent desires;
 * the first offset outside that tolerance stops driving for the rest of
 * the gesture.
 */
internal class NIDragModel(
  val scrollerId: String,
  val vertical: Boolean,
  private val downX: Float,
  private val downY: Float,
  base: Float,
  end: Float,
  private val scale: Float,
  private val slop: Float,
  downAtMs: Double
) {
  private enum class State { PENDING, STARTING, DRIVING, OFF }

  private var state = State.PENDING
  private val base: Float = base
  private val end: Float = end
  private var slopTaken = 0f
  private val driven = NIDrivenOffsets(downAtMs, base)

  val driving get() = state == State.DRIVING
  val started get() = state == State.STARTING || state == State.DRIVING
  val offset get() = driven.last

  /**
   * Consumes a move. Returns the offset to scroll to (non-null only
   * while driving).
   */
  fun move(x: Float, y: Float, atMs: Double): Float? {
    if (state == State.OFF) return null
    val dx = x - downX
    val dy = y - downY
    val along = if (vertical) dy else dx
    if (state == State.PENDING) {
      val distance = hypot(dx, dy)
      if (distance <= slop) return null
      val perpendicular = if (vertical) dx else dy
      // A negative along raises the offset, so it needs room below end; a positive one needs room
      // above 0, each by more than half a unit.
      val headingIntoEdge = if (along < 0) base < end - END_EPSILON else base > END_EPSILON
      if (abs(perpendicular) > abs(along) || !headingIntoEdge) {
        state = State.OFF
        return null
      }
      // The slop is swallowed by the claim: the position advances from
      // the offset the scroller holds at the claim moment, not where
      // the finger went down.
      slopTaken = slop * along / distance
      state = State.STARTING
    }
    // Finger travel minus the swallowed slop, divided by scale, is subtracted from base and
    // clamped to 0..end. Example: with slop 8 and a vertical drag of dx 6, dy 8, distance is 10,
    // slopTaken is 6.4 and the first offset is base - 1.6/scale.
    val next = (base - (along - slopTaken) / scale).coerceIn(0f, end)
    driven.add(atMs, next)
    return if (driving) next else null
  }

  /**
   * A scroller sample arrived. Returns whether driving survives: the
   * sampled position fits the recent desires (or is still the claim
   * start).
   */
  fun check(seen: Float, atMs: Double): Boolean {
    if (!started) return true
    // A sample still at base while STARTING means the scroller has not shown any driven offset
    // yet, so the state stays unchanged.
    if (state == State.STARTING && abs(seen - base) <= END_EPSILON) return true
    val survives = driven.fits(seen, atMs)
    // The first fitting sample promotes STARTING to DRIVING, and any misfit sets OFF for the rest
    // of the gesture.
    state = if (survives) State.DRIVING else State.OFF
    return survives
  }

  /** Another controller claimed the touch stream — stop without a fight. */
  fun stop() {
    state = State.OFF
  }

  private companion object {
    const val END_EPSILON = 0.5f
  }
}
