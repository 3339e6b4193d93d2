/*
 * Estimates the pointer velocity at lift from a ring of the last 20 move samples. add() writes at
 * newest and drops the history after a pause. lift() drops it if the finger rested before lifting.
 * velocity() fits a polynomial to the samples in the last 100ms and returns its slope at the
 * newest sample. Times are taken in seconds relative to that newest sample, so they are zero or
 * negative.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.min

/** Keeps the latest pointer samples and estimates the velocity at lift from them. */
class NIFlingVelocity {
  private val times = LongArray(HISTORY)
  private val xs = FloatArray(HISTORY)
  private val ys = FloatArray(HISTORY)
  private var newest = -1
  private var count = 0
  private var lastNanos: Long? = null

  /** Records a move; a pause of [MOVE_STOPPED_NANOS] or more drops the earlier samples. */
  fun add(nanos: Long, x: Float, y: Float) {
    val last = lastNanos
    // Zeroing count hides older entries without clearing them, because velocity() reads only count
    // entries back from newest.
    if (last != null && nanos - last >= MOVE_STOPPED_NANOS) count = 0
    lastNanos = nanos
    newest = (newest + 1) % HISTORY
    times[newest] = nanos
    xs[newest] = x
    ys[newest] = y
    count = min(count + 1, HISTORY)
  }

  /** A lift [UP_STOPPED_NANOS] or more after the last move drops all samples. */
  fun lift(nanos: Long) {
    val last = lastNanos
    if (last != null && nanos - last >= UP_STOPPED_NANOS) count = 0
  }

  /** Least-squares slope (per second) of the samples inside the [HORIZON_NANOS] before the newest. */
  fun velocity(): Pair<Float, Float> {
    if (count == 0) return 0f to 0f
    val now = times[newest]
    val t = DoubleArray(count)
    val x = DoubleArray(count)
    val y = DoubleArray(count)
    var used = 0
    while (used < count) {
      val index = (newest - used + HISTORY) % HISTORY
      val time = times[index]
      if (now - time > HORIZON_NANOS) break
      t[used] = (time - now) / 1e9
      x[used] = xs[index].toDouble()
      y[used] = ys[index].toDouble()
      used++
    }
    if (used < 2) return 0f to 0f
    // Two samples give a line and three or more a quadratic. Example: x = 0 at t = -0.01 and x = 5
    // at t = 0 gives 500 per second.
    val degree = min(2, used - 1)
    return slope(t, x, used, degree).toFloat() to slope(t, y, used, degree).toFloat()
  }

  private companion object {
    const val HISTORY = 20
    const val HORIZON_NANOS = 100_000_000L
    const val MOVE_STOPPED_NANOS = 40_000_000L
    const val UP_STOPPED_NANOS = 80_000_000L

    /**
     * Fits a polynomial of [degree] to the first [m] samples of [v] over [t] by solving the normal
     * equations with Gauss-Jordan elimination, and returns its linear coefficient.
     */
    fun slope(t: DoubleArray, v: DoubleArray, m: Int, degree: Int): Double {
      val n = degree + 1
      val a = Array(n) { row -> DoubleArray(n) { col -> (0 until m).sumOf { pow(t[it], row + col) } } }
      val b = DoubleArray(n) { row -> (0 until m).sumOf { v[it] * pow(t[it], row) } }
      for (col in 0 until n) {
        // Partial pivoting: the row with the largest magnitude in this column is swapped up before
        // elimination.
        val pivot = (col until n).maxBy { abs(a[it][col]) }
        a[col] = a[pivot].also { a[pivot] = a[col] }
        b[col] = b[pivot].also { b[pivot] = b[col] }
        // A zero pivot, for example when all samples share one timestamp, leaves the system
        // singular, so the slope falls back to 0.
        if (a[col][col] == 0.0) return 0.0
        for (row in 0 until n) {
          if (row != col) {
            val factor = a[row][col] / a[col][col]
            for (k in 0 until n) a[row][k] -= a[col][k] * factor
            b[row] -= factor * b[col]
          }
        }
      }
      // After elimination a is diagonal, so b[1]/a[1][1] is the t coefficient, which is the slope
      // at t = 0.
      return b[1] / a[1][1]
    }

    fun pow(value: Double, power: Int): Double {
      var result = 1.0
      repeat(power) { result *= value }
      return result
    }
  }
}
