/*
 * Drives one scroller's offset along a fling curve, one frame at a time. advance() reads the curve
 * at the elapsed time, subtracts the along-axis change scaled by cssPerDip, and clamps the offset
 * to 0..end. Each visible step is recorded in driven for check() to compare against. The fling
 * ends when the curve stops, an edge is hit in the direction of travel, or stop() is called.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs

/**
 * Which scroller and direction, fitted curve, and offset state a fling has.
 */
internal class NIFlingModel(
  val scrollerId: String,
  val vertical: Boolean,
  lift: Float,
  private val end: Float,
  private val cssPerDip: Float,
  along: Float,
  across: Float,
  lastScrollNanos: Long,
  liftAtMs: Double,
) {
  private val curve = NIFlingCurve(along, across)
  private var startNanos = lastScrollNanos
  private var lastProgressNanos: Long? = null
  private var curveAlong = 0f
  private var curveAcross = 0f
  private var active = along != 0f || across != 0f
  private val driven = NIDrivenOffsets(liftAtMs, lift)
  var offset = lift
    private set
  val running: Boolean get() = active

  /** Steps to [frameNanos] and returns the offset for it. */
  fun advance(frameNanos: Long, atMs: Double?): Float {
    if (!active) return offset
    // Example: with no step landed yet, a last scroll at 0 and a first frame at 100ms give a start
    // of 83.33ms, so the first step covers one frame.
    if (lastProgressNanos == null && frameNanos >= startNanos + FIRST_PROGRESS_NANOS) {
      startNanos = frameNanos - FRAME_NANOS
    }
    if (lastProgressNanos == null || frameNanos >= lastProgressNanos!!) {
      if (frameNanos > startNanos) {
        val position = curve.at((frameNanos - startNanos) / 1e9)
        if (position == null) { active = false; return offset }
        val deltaAlong = position.first - curveAlong
        val deltaAcross = position.second - curveAcross
        curveAlong = position.first
        curveAcross = position.second
        // A step of 0.1 DIP or less leaves offset and lastProgressNanos unchanged, but the curve
        // position still advances.
        if (abs(deltaAlong) > MIN_DELTA_DIP || abs(deltaAcross) > MIN_DELTA_DIP) {
          offset = (offset - cssPerDip * deltaAlong).coerceIn(0f, end)
          lastProgressNanos = frameNanos
          if (atMs != null) driven.add(atMs, offset)
        }
        // If the clamp holds the offset at an edge while the curve keeps pushing past it, the
        // fling stops.
        val overshootPast = (offset <= 0f && deltaAlong > 0f) || (offset >= end && deltaAlong < 0f)
        if (overshootPast) active = false
      }
    }
    return offset
  }

  /** Whether [seen] is the model's own drive, or the owner drove off-curve. */
  fun check(seen: Float, atMs: Double): Boolean = driven.fits(seen, atMs)

  fun stop() { active = false }

  private companion object {
    const val MIN_DELTA_DIP = 0.1f
    const val FIRST_PROGRESS_NANOS = 33_333_333L
    const val FRAME_NANOS = 16_666_666L
  }
}
