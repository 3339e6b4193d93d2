/*
 * Maps normalized progress to eased progress with one of four curves: piecewise-linear points, a
 * cubic Bézier, steps, or identity. Callers pick a variant and call apply for each progress value.
 * No instance changes after construction.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.floor

/**
 * Maps normalized timeline progress `t0 ∈ [0..1]` to eased progress.
 */
sealed interface NIEasing {
  fun apply(progress: Double): Double

  /** Interpolates linearly between the given input/output points. */
  data class Points(
    val inputs: DoubleArray,
    val outputs: DoubleArray,
  ) : NIEasing {
    override fun apply(progress: Double): Double {
      val lastIdx = inputs.size - 1

      var idxAbove = 0
      // The scan stops at lastIdx - 1, so idxAbove + 1 stays in range. Progress below inputs[0]
      // leaves idxAbove at 0 and extrapolates along the first segment.
      while (idxAbove < lastIdx - 1 && progress >= inputs[idxAbove + 1]) idxAbove++

      return if (progress >= inputs[lastIdx]) {
        // progress in segment near the end
        var idxBelow = lastIdx
        // Skips repeated final inputs, so progress past the end extrapolates from the last
        // distinct point. If every input is equal, the last output is returned.
        while (idxBelow > 0 && inputs[idxBelow - 1] == inputs[lastIdx]) idxBelow--
        if (progress == inputs[lastIdx] || idxBelow == 0) outputs[lastIdx] else {
          val delta = (progress - inputs[idxBelow - 1]) / (inputs[lastIdx] - inputs[idxBelow - 1])
          lerp(outputs[idxBelow - 1], outputs[lastIdx], delta)
        }
      } else { // progress in segment below inputs.lastIdx - 1
        val inputRange = inputs[idxAbove + 1] - inputs[idxAbove]

        if (inputRange <= 0.0) {
          // possibly moving along a step segment; move to the output above
          outputs[idxAbove + 1]
        } else {
          lerp(outputs[idxAbove], outputs[idxAbove + 1], (progress - inputs[idxAbove]) / inputRange)
        }
      }
    }
  }

  /** Cubic Bézier timing function with control points (x1, y1) and (x2, y2). */
  data class CubicBezier(
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
  ) : NIEasing {
    /**
     * These are power-form coefficients, so x(t) = ax·t³ + bx·t² + cx·t, and likewise for y.
     */
    private val ax: Double
    private val bx: Double
    private val cx: Double
    private val ay: Double
    private val by: Double
    private val cy: Double

    /**
     * Expands the curve with endpoints (0,0) and (1,1). For example, x1 = 0.42 gives cx = 1.26.
     */
    init {
      cx = 3.0 * x1
      bx = 3.0 * (x2 - x1) - cx
      ax = 1.0 - cx - bx

      cy = 3.0 * y1
      by = 3.0 * (y2 - y1) - cy
      ay = 1.0 - cy - by
    }

    private fun x(t: Double) = t * (t * (t * ax + bx) + cx)
    private fun y(t: Double) = t * (t * (t * ay + by) + cy)

    override fun apply(progress: Double): Double {
      // Outside [0,1] the curve continues along its end tangent. For (0.42, 0, 1, 1), the end
      // slope is (0 − 1)/(0.42 − 1) ≈ 1.724, so apply(1.5) ≈ 1.862.
      if (progress <= 0.0) {
        val slope = when {
          x1 > 0.0 -> y1 / x1
          y1 == 0.0 && x2 > 0.0 -> y2 / x2
          y1 == 0.0 && y2 == 0.0 -> 1.0
          else -> 0.0
        }

        return slope * progress
      } else if (progress >= 1.0) {
        val slope = when {
          x2 < 1.0 -> (y2 - 1.0) / (x2 - 1.0)
          y2 == 1.0 && x1 < 1.0 -> (y1 - 1.0) / (x1 - 1.0)
          y2 == 1.0 && y1 == 1.0 -> 1.0
          else -> 0.0
        }

        return 1.0 + slope * (progress - 1.0)
      }
      return y(solve(progress))
    }

    private fun solve(inputx: Double): Double {
      // first try a few iterations of newton's method -- normally very fast.
      var t2 = inputx
      // Newton's method runs for up to eight steps. It gives up when the derivative is nearly
      // flat.
      for (i in 0..7) {
        val x2x = x(t2) - inputx
        if (abs(x2x) < 1e-7) return t2
        val d2 = (3 * ax * t2 + 2 * bx) * t2 + cx
        if (abs(d2) < 1e-6) break
        t2 -= x2x / d2
      }

      // Falls back to bisection on [0,1], which narrows until x matches or the interval is below
      // 1e-9.
      var t0 = 0.0
      var t1 = 1.0
      t2 = inputx

      while (t0 < t1) {
        val x2x = x(t2)
        if (abs(x2x - inputx) < 1e-7) return t2
        if (inputx > x2x) t0 = t2 else t1 = t2
        t2 = (t1 - t0) * 0.5 + t0
        if ((t1 - t0) < 1e-9) return t2
      }

      return t2 // Failure.
    }
  }

  data class Steps(val steps: Int, val jump: String) : NIEasing {
    override fun apply(progress: Double): Double {
      // With steps = 4 and progress 0.6, floor gives 2. Jump "end" yields 2/4 and "start" yields
      // 3/4. "both" yields 3/5, and "none" yields 2/3.
      var currentStep = floor(steps * progress)
      if (jump == "start" || jump == "both") ++currentStep
      if (progress >= 0 && currentStep < 0) currentStep = 0.0
      val steps = if (jump == "none") steps - 1 else if (jump == "both") steps + 1 else steps
      // Caps the step count at the divisor, so progress 1 with jump "end" returns 4/4 rather than
      // overshooting.
      return (if (progress <= 1 && currentStep > steps) steps.toDouble() else currentStep) / steps.toDouble()
    }
  }

  data object Linear : NIEasing {
    override fun apply(progress: Double) = progress
  }
}
