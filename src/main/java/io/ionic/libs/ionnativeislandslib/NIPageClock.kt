/*
 * Every method locks the instance, so sampling and conversion may run on different threads.
 */
package io.ionic.libs.ionnativeislandslib

/** Maps native timestamps to page time, using the smallest offset sampled between the two clocks. */
internal class NIPageClock {
    private var offsetMs = Double.POSITIVE_INFINITY

    @Synchronized
    fun sample(pageMs: Double, nativeNanos: Long) {
        if (!pageMs.isFinite()) return
        // The offset is native milliseconds minus page milliseconds; for example, 5,000,000,000 ns
        // against page time 1200 gives 3800.
        offsetMs = minOf(offsetMs, nativeNanos / 1_000_000.0 - pageMs)
    }

    @Synchronized
    fun pageTime(nativeNanos: Long): Double? =
        offsetMs.takeUnless { it.isInfinite() || it.isNaN() }?.let {
            // Stays null until a finite sample arrives.
            nativeNanos / 1_000_000.0 - it
        }

    @Synchronized
    fun clear() {
        offsetMs = Double.POSITIVE_INFINITY
    }
}
