/*
 * Tracks one finger that pressed on a scroller, feeding all its events to a VelocityTracker until
 * a new press or a second pointer, and reports its velocity in CSS px per millisecond. trackFinger
 * must see every window event in order. fingerScrollVelocity reads the tracker, and release frees
 * it.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker

/**
 * Watches the touches the host window dispatches, from the ACTION_DOWN that lands on a scroller,
 * using a [VelocityTracker] to estimate the finger's velocity over that scroller.
 */
internal class NIFingerTracker {

    private class Finger(val scrollerId: String, val tracker: VelocityTracker) {
        /** When this touch was lifted, or null while it's still down. */
        var liftedAt: Long? = null
    }

    private var finger: Finger? = null

    /**
     * Call for every touch event the window receives. Resolves what is under the finger only on a
     * fresh press and remembers it for the rest of the gesture; a second finger ends the tracking.
     */
    fun trackFinger(event: MotionEvent, scrollerAt: (Float, Float) -> String?) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A second down without an intervening up or cancel would otherwise leak the first tracker.
                finger?.tracker?.recycle()
                // When no scroller is under the press, finger becomes null and the rest of the
                // gesture is not tracked.
                finger = scrollerAt(event.x, event.y)
                    ?.let { Finger(it, VelocityTracker.obtain()) }
            }
            MotionEvent.ACTION_POINTER_DOWN -> release()
        }
        finger?.also {
            it.tracker.addMovement(event)
            // eventTime is in uptime milliseconds, the same clock that SystemClock.uptimeMillis
            // reads in fingerScrollVelocity.
            if (event.actionMasked == MotionEvent.ACTION_UP) it.liftedAt = event.eventTime
        }
    }

    /**
     * The finger's velocity over [scrollerId] in CSS px per millisecond, or null when nothing tracked
     * pans it or the touch was lifted more than 100 ms ago. The axes are signed opposite to the
     * finger's motion, like the scroll offset.
     */
    fun fingerScrollVelocity(scrollerId: String, cssScale: Float): Pair<Float, Float>? {
        val mine = finger
            ?.takeIf { it.scrollerId == scrollerId }
            ?.also {
                // If the finger was lifted at 1000 ms and it is now 1150 ms, the gap of 150 ms
                // exceeds 100 ms and the result is null.
                it.liftedAt?.let { lifted -> if (SystemClock.uptimeMillis() - lifted > 100L) return null }
            }
            ?: return null
        val tracker = mine.tracker
        // Units of 1 give pixels per millisecond. Dividing by cssScale below converts to CSS px.
        tracker.computeCurrentVelocity(1)
        return -tracker.xVelocity / cssScale to -tracker.yVelocity / cssScale
    }

    /** Recycles the tracker and forgets the finger. */
    fun release() {
        finger?.tracker?.recycle()
        // Clearing the field stops the recycled tracker from being used or recycled again.
        finger = null
    }
}
