/*
 * Models a fling as a deceleration curve from its initial velocity. The constructor turns the
 * speed into a total duration and distance. at() then maps elapsed seconds onto the shared SPLINE
 * table and scales the result by that distance. The displacement is split in the ratio of vx to
 * vy, so the fling moves along the initial direction, and callers poll at() with growing times
 * until it returns null.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln

/**
 * A fling as an analytic curve: a decelerating spline sampled at [SAMPLES] points, scaled to the
 * distance and duration that the initial velocity gives.
 */
class NIFlingCurve(private val vx: Float, private val vy: Float) {
  private val speed = Math.hypot(vx.toDouble(), vy.toDouble()).toFloat()
  private val durationSeconds: Double
  private val distance: Double
  init {
    // A zero speed gives a zero duration, so at() returns null for every positive time before it
    // would divide by speed.
    if (speed == 0f) { durationSeconds = 0.0; distance = 0.0 }
    else {
      val log = ln(speed * INFLEXION / (FRICTION * TUNING))
      durationSeconds = exp(log / (DECELERATION_RATE - 1.0))
      distance = FRICTION * TUNING * exp(log * (DECELERATION_RATE / (DECELERATION_RATE - 1.0)))
    }
  }

  /** The displacement in DIP at [seconds] into the fling, or null once the fling stopped. */
  fun at(seconds: Double): Pair<Float, Float>? {
    if (seconds <= 0) return 0f to 0f
    if (seconds >= durationSeconds) return null
    val l = (seconds / durationSeconds).toFloat()
    // Example: l = 0.257 gives idx 25, and the value lies 70% of the way from SPLINE[25] to
    // SPLINE[26].
    val idx = floor(l * SAMPLES).toInt()
    val value = if (idx < SAMPLES) {
      val start = idx.toFloat() / SAMPLES
      val next = idx + 1
      SPLINE[idx] + (l - start) * ((SPLINE[next] - SPLINE[idx]) / (next.toFloat() / SAMPLES - start))
    } else 1f
    val d = (value * distance).toFloat()
    val x = d * vx / speed
    val y = d * vy / speed
    // Within END_PX of the final position on both axes counts as stopped.
    if (abs(x - distance.toFloat() * vx / speed) < END_PX &&
        abs(y - distance.toFloat() * vy / speed) < END_PX) return null
    return x to y
  }

  private companion object {
    const val INFLEXION = 0.35
    const val FRICTION = 0.015
    const val DECELERATION_RATE = 2.3582018
    const val TUNING = 51890.20173119999
    const val END_PX = 0.1f
    const val SAMPLES = 100
    /** Position along the spline at each of the [SAMPLES] equally spaced times, ending at 1. */
    val SPLINE = FloatArray(SAMPLES + 1).also { table ->
      var low = 0f
      // low carries over between samples, so each bisection starts from the parameter found for
      // the previous sample time.
      for (idx in 0 until SAMPLES) {
        val target = idx.toFloat() / SAMPLES
        var high = 1f
        var m = 0f; var rest = 0f; var coef = 0f; var cube = 0f
        // Bisect for the curve parameter whose time matches the sample time.
        while (true) {
          m = (high - low) / 2 + low
          rest = 1 - m
          coef = 3 * m * rest
          cube = m * m * m
          val time = (0.175f * rest + 0.35000002f * m) * coef + cube
          if (abs(time - target) < 1e-5f) break
          if (time > target) high = m else low = m
        }
        table[idx] = coef * (rest * 0.5f + m) + cube
      }
      // This last entry gives interpolation at idx 99 a next value to read.
      table[SAMPLES] = 1f
    }
  }
}
