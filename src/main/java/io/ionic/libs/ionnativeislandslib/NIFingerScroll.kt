/*
 * Turns the window's touch events into direct driving of a web scroller that scrolls along one
 * axis only, moving through idle, dragging, flinging and handing-off phases held in the single
 * `phase` field. touch() starts a drag on a press, feeds moves to the drag model and publishes the
 * stored layout offset, and on release either starts a fling or hands off. check() compares
 * incoming offset reports with what the drag or fling expects and hands off when they disagree.
 * shown() and laidOut() rewrite published offsets to the driven value or to a fading correction. A
 * frame loop steps flings and hand-offs while one of them is current, and stop() drops everything
 * back to idle.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.absoluteValue

/**
 * Makes it possible to grab and move an embedded web scroller with a finger.
 *
 * It listens to touch events from the app's window and turns them into gesture driving:
 *  - drag the scroller under the finger along its single scroll axis,
 *  - fling it on release,
 *  - hand the motion over to the web side when the reported offsets stop agreeing with what was
 *    driven, or when the fling has gone quiet.
 */
internal class NIFingerScroll(
    context: Context,
    private val clock: NIFrameClock,
    /** Recent scroll samples, used to tell whether a scroller is moving and to project hand-off offsets. */
    private val samples: NIScrollFollow,
    /** The web page time for a window timestamp, or null when none is known yet. Nothing is driven until it is. */
    private val pageTime: (Long) -> Double?,
    // These return null while the answer is not known.
    private val cssScale: () -> Float?,
    private val scroller: (String) -> NIScrollContainer?,
    /** Publishes an offset. */
    private val place: (NIScrollOffset) -> Unit,
) {

    /**
     * Exactly one phase is current, and each transition replaces the whole object, so state from
     * an earlier gesture never carries into the next.
     */
    private sealed interface Phase
    private object Idle : Phase
    /**
     * The velocity estimator gets every move sample of the drag and is read once, when the finger
     * lifts, to seed the fling.
     */
    private class Dragging(val drag: NIDragModel) : Phase {
        val velocity = NIFlingVelocity()
        /** Timestamp of the latest move batch once the drag has started scrolling. */
        var lastScrollNanos = 0L
    }
    /**
     * busyNanos is the last frame at which the fling was running or held by a finger. held blocks
     * the quiet hand-off until that finger is released.
     */
    private class Flinging(val fling: NIFlingModel, var busyNanos: Long, var held: Boolean = false) : Phase
    /**
     * dx and dy are the gap between the layout offset and the projected offset at startNanos.
     * shown() adds them scaled by a weight that falls from 1 to 0.
     */
    private class HandingOff(
        val scrollerId: String,
        val dx: Float,
        val dy: Float,
        val startNanos: Long,
    ) : Phase

    /**
     * This is the given context's density, used to turn the slop into pixels and fling velocities
     * from pixels into dips.
     */
    private val density = context.resources.displayMetrics.density

    /* The platform touch constants, read against the application context's density. */
    private val chromium = ViewConfiguration.get(context.applicationContext)
    /**
     * Kept apart from density because the constants come from the application context, whose
     * density is applied when converting them.
     */
    private val chromiumDensity = context.applicationContext.resources.displayMetrics.density
    /** Touch slop in pixels. */
    private val slop = chromiumDips(chromium.scaledTouchSlop, chromiumDensity) * density
    /**
     * A fling needs more than this speed on at least one axis.
     */
    private val minFlingDips = chromiumDips(chromium.scaledMinimumFlingVelocity, chromiumDensity)
    /**
     * Velocities on both axes are clamped to plus or minus this value.
     */
    private val maxFlingDips = chromiumDips(chromium.scaledMaximumFlingVelocity, chromiumDensity)

    private var phase: Phase = Idle

    /**
     * The callback's result decides whether frames keep coming. It reads phase after the step,
     * which may have switched to HandingOff or Idle, so the loop stops once neither a fling nor a
     * hand-off remains.
     */
    private val frames = NIFrameLoop(clock) {
        when (val current = phase) {
            is Flinging -> stepFling(current, it)
            is HandingOff -> stepHandoff(current, it)
            else -> {}
        }
        phase is Flinging || phase is HandingOff
    }

    /** The scroller this is currently moving, if any, whatever phase that motion is in. */
    private val scrollerId: String? get() = when (val current = phase) {
        is Dragging -> current.drag.scrollerId
        is Flinging -> current.fling.scrollerId
        is HandingOff -> current.scrollerId
        Idle -> null
    }

    /** Feeds a touch event of the window to the gesture. */
    fun touch(event: MotionEvent, scrollerAt: (Float, Float) -> String?) {
        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> when (val current = phase) {
                is Flinging -> { // Catch the fling; the finger holds it from here.
                    // The phase stays Flinging, so shown() keeps publishing the fling's offset
                    // while the finger holds it.
                    current.fling.stop()
                    current.held = true
                }
                is Dragging -> handOff(current) // A second touch is not ours to drive.
                // startDrag returns null for anything that can't be driven, so the phase stays
                // Idle and the page keeps the touch.
                Idle -> phase = startDrag(event, scrollerAt(event.x, event.y)) ?: Idle
                is HandingOff -> {}
            }

            MotionEvent.ACTION_MOVE -> (phase as? Dragging)?.let { current ->
                // The history is oldest-first, so the samples land in time order.
                for (i in 0 until event.historySize) {
                    // Velocity samples are recorded before the page-time check below, so the
                    // estimate stays complete even for moves that can't be driven.
                    current.velocity.add(historicalNanos(event, i), event.getHistoricalX(i), event.getHistoricalY(i))
                }
                current.velocity.add(eventNanos(event), event.x, event.y)
                // Without a page time the move can't be driven.
                val time = pageTime(eventNanos(event)) ?: return
                val offset = current.drag.move(event.x, event.y, time)
                // For a batch with history at 10 ms and 16 ms and the event at 20 ms, this records
                // 10 ms, when the batch's motion began.
                if (current.drag.started) {
                    current.lastScrollNanos =
                        if (event.historySize > 0) historicalNanos(event, 0) else eventNanos(event)
                }
                offset?.let {
                    // Publishes the stored layout offset, not the returned value, and only when
                    // the move produced one.
                    placeStored(current.drag.scrollerId)
                }
            }

            // A second pointer ends our driving the same way a second press does.
            MotionEvent.ACTION_POINTER_DOWN -> (phase as? Dragging)?.let(::handOff)

            // Only a confirmed, driving drag flings. Otherwise handOff sees a drag that isn't
            // driving and simply returns to Idle.
            MotionEvent.ACTION_UP -> when (val current = phase) {
                is Dragging -> if (current.drag.driving) startFling(current, event) else handOff(current)
                is Flinging -> current.held = false // Released: the fling may hand off once it is quiet.
                else -> {}
            }

            // Taken from under us, stand down rather than fight the gesture that seized it.
            MotionEvent.ACTION_CANCEL -> when (val current = phase) {
                is Dragging -> handOff(current)
                is Flinging -> current.held = false
                else -> {}
            }
        }
    }

    /**
     * An offset report arrived. Checks it against a started drag or a running fling, and hands the
     * motion off to the web side when they disagree (or, for a fling, when the report is settled).
     */
    fun check(report: NIOffsetReport) {
        when (val current = phase) {
            is Dragging -> {
                val drag = current.drag
                val time = report.sentAt
                // Only a started drag is checked, and only against unsettled reports that carry a
                // send time. Anything else is ignored.
                if (drag.started && !report.settled && time != null) {
                    // When the report has no entry for this scroller, there is nothing to compare
                    // and the drag goes on.
                    val reported = report.offsets.firstOrNull { it.id == drag.scrollerId } ?: return
                    // Read before check(), which may switch driving on.
                    val wasDriving = drag.driving
                    if (drag.check(along(reported, drag.vertical), time)) {
                        // First confirmation: the web scroller follows the drag.
                        if (!wasDriving && drag.driving) {
                            NITrace.fingerDrag { "drag driving id=${drag.scrollerId}" }
                        }
                    } else {
                        // The web scroller didn't follow: hand off rather than fight it.
                        NITrace.fingerDrag { "drag lost id=${drag.scrollerId} reported=(${reported.x},${reported.y})" }
                        // Hands off with a fading correction if the drag was driving, or goes
                        // straight to Idle if it wasn't. drag.check has already stopped it, so
                        // wasDriving decides.
                        if (wasDriving) handOff(drag.scrollerId) else handOff(current)
                    }
                }
            }
            is Flinging -> {
                val fling = current.fling
                // When the report has no entry for this scroller, the fling goes on.
                val reported = report.offsets.firstOrNull { it.id == fling.scrollerId } ?: return
                val time = report.sentAt
                // A settled report ends the fling, as does an offset the fling model doesn't expect.
                if (report.settled || (time != null && !fling.check(along(reported, fling.vertical), time))) {
                    NITrace.fingerDrag {
                        "fling lost id=${fling.scrollerId} settled=${report.settled} reported=(${reported.x},${reported.y})"
                    }
                    handOff(fling.scrollerId)
                }
            }
            else -> {}
        }
    }

    /**
     * The offset to publish for [offset]: the driven offset while a driving drag or a fling moves
     * this scroller, the hand-off correction fading out while handing off, or [offset] unchanged
     * otherwise.
     */
    fun shown(offset: NIScrollOffset): NIScrollOffset {
        when (val current = phase) {
            is Dragging -> if (current.drag.driving && current.drag.scrollerId == offset.id) {
                withAlong(offset, current.drag.vertical, current.drag.offset)?.let { return it }
            }
            is Flinging -> if (current.fling.scrollerId == offset.id) {
                withAlong(offset, current.fling.vertical, current.fling.offset)?.let { return it }
            }
            is HandingOff -> {
                // The correction decays linearly to nothing over HANDOFF_NANOS.
                val elapsed = clock.now() - current.startNanos
                // At 40 ms after the start the weight is 1 - 40/100 = 0.6, so a 10 px gap shows as
                // 6 px. From 100 ms on, the weight is no longer positive and the offset passes
                // through unchanged.
                val weight = 1f - elapsed / HANDOFF_NANOS.toFloat()
                if (current.scrollerId == offset.id && weight > 0f) {
                    return offset.copy(
                        x = offset.x + current.dx * weight,
                        y = offset.y + current.dy * weight,
                    )
                }
            }
            Idle -> {}
        }
        return offset
    }

    /**
     * The to-publish offset for whatever this drives, or null when nothing is being driven. Stops
     * when the driven scroller is no longer known.
     */
    fun laidOut(): NIScrollOffset? {
        val id = scrollerId ?: return null
        val layout = scroller(id)
        // stop() also cancels the frame loop.
        if (layout == null) { stop(); return null } // The scroller is gone.
        return shown(NIScrollOffset(layout.id, layout.offsetX, layout.offsetY))
    }

    /** Pins the phase (and thereby the timer) to idle. */
    fun stop() { phase = Idle; frames.cancel() }

    /**
     * Each required input is checked in turn, and a missing one returns null rather than a guess.
     */
    private fun startDrag(event: MotionEvent, scrollerId: String?): Dragging? {
        if (scrollerId == null) return null
        val layout = scroller(scrollerId) ?: return null // Unknown geometry never drives.
        val cssScale = cssScale() ?: return null // No scale yet: stand down, never guess.
        val time = pageTime(eventNanos(event)) ?: return null // Nothing without the page clock.
        // An axis counts as scrollable when its range exceeds half a pixel. With range Y 300 and
        // range X 0, the scroller is vertical. When both axes or neither qualify, it is rejected.
        val vertical = layout.scrollRangeY > MIN_SCROLL_RANGE
        if (vertical == (layout.scrollRangeX > MIN_SCROLL_RANGE) || layout.linear != NIPlaneMap.IDENTITY) {
            // Only scrollers that scroll along a single axis and aren't transformed are driven.
            return null
        }
        if (samples.moving(layout.id, clock.now())) {
            // The scroller is still moving: let it settle rather than grab it.
            return null
        }
        val along = if (vertical) layout.offsetY else layout.offsetX
        val extent = if (vertical) layout.scrollRangeY else layout.scrollRangeX
        // The press point is the velocity estimator's first sample.
        return Dragging(NIDragModel(layout.id, vertical, event.x, event.y, along, extent, cssScale, slop, time))
            .also { it.velocity.add(eventNanos(event), event.x, event.y) }
    }

    private fun startFling(current: Dragging, event: MotionEvent) {
        val drag = current.drag
        val layout = scroller(drag.scrollerId)
        val cssScale = cssScale()
        val time = pageTime(eventNanos(event))
        // When geometry, scale or page time is missing at release, the drag hands off instead of
        // flinging.
        if (layout == null || cssScale == null || time == null) { handOff(current); return }
        // Marks the release time for the estimator before velocity() is read.
        current.velocity.lift(eventNanos(event))
        // The pair is (x, y): first is x and second is y, as the axis choice below shows.
        val original = current.velocity.velocity()
        // Velocity along the scroll axis and across it, in dips, clamped to the platform maximum.
        var velocityAlong = ((if (drag.vertical) original.second else original.first) / density)
            .coerceIn(-maxFlingDips, maxFlingDips)
        var velocityAcross = ((if (drag.vertical) original.first else original.second) / density)
            .coerceIn(-maxFlingDips, maxFlingDips)
        // With a minimum of 50 dips, speeds of 30 and 20 both become 0. Speeds of 30 and 80 are
        // both kept, the slow one included.
        if (velocityAlong.absoluteValue <= minFlingDips && velocityAcross.absoluteValue <= minFlingDips) {
            velocityAlong = 0f; velocityAcross = 0f // Too slow to fling.
        }
        // The fling starts from the drag's last offset over the same axis range. density /
        // cssScale is the factor it gets for converting between pixels and CSS px.
        val fling = NIFlingModel(
            drag.scrollerId, drag.vertical, drag.offset,
            if (drag.vertical) layout.scrollRangeY else layout.scrollRangeX,
            density / cssScale, velocityAlong, velocityAcross, current.lastScrollNanos, time,
        )
        NITrace.fingerDrag { "fling start id=${drag.scrollerId} velocity=($velocityAlong,$velocityAcross)" }
        // busyNanos starts at the current time, so the quiet wait is counted from the fling's
        // start.
        phase = Flinging(fling, clock.now())
        frames.post()
    }

    private fun stepFling(current: Flinging, frameNanos: Long) {
            val fling = current.fling
            // The page time may be null here and is passed on as it is.
            fling.advance(frameNanos, pageTime(frameNanos))
            placeStored(fling.scrollerId)
            // While the fling runs or a finger holds it, busyNanos is refreshed. The fling hands
            // off only after more than HOLD_NANOS (250 ms) with neither.
            if (fling.running || current.held) current.busyNanos = frameNanos
            else {
                // Quiet hand-off: the fling has stopped and no finger holds it.
                if (frameNanos - current.busyNanos > HOLD_NANOS) {
                    NITrace.fingerDrag { "fling quiet id=${fling.scrollerId}" }
                    handOff(fling.scrollerId)
                }
            }
    }

    private fun stepHandoff(current: HandingOff, frameNanos: Long) {
        val offset = samples.projected(current.scrollerId, frameNanos)
        // The hand-off ends after HANDOFF_NANOS or as soon as there is no projection, but an
        // offset projected on the ending frame is still published.
        if (frameNanos - current.startNanos >= HANDOFF_NANOS || offset == null) phase = Idle
        offset?.let(place)
    }

    private fun handOff(current: Dragging) {
        val wasDriving = current.drag.driving
        current.drag.stop()
        // A drag that never drove left the scroller's offset its own, so no correction is needed.
        if (wasDriving) handOff(current.drag.scrollerId) else phase = Idle
    }

    private fun handOff(id: String) {
        val now = clock.now()
        val layout = scroller(id)
        val offset = samples.projected(id, now)
        // Without a layout or a projection there is no gap to fade, so everything stops.
        if (layout == null || offset == null) { stop(); return }
        // Start from the gap between the current layout and the projected offset, then fade it out.
        NITrace.fingerDrag {
            "gesture handoff id=$id offset=(${layout.offsetX},${layout.offsetY}) projected=(${offset.x},${offset.y})"
        }
        // With a layout offsetY of 500 and a projected y of 480, dy is 20, so shown() starts 20 px
        // ahead of the projection and fades that down.
        phase = HandingOff(id, layout.offsetX - offset.x, layout.offsetY - offset.y, now)
        frames.post()
    }

    private fun placeStored(id: String) {
        scroller(id)?.let { place(NIScrollOffset(it.id, it.offsetX, it.offsetY)) }
    }

    private companion object {
        /** How long the hand-off correction lasts. */
        const val HANDOFF_NANOS = 100_000_000L
        /** How long a stopped, released fling waits before handing off. */
        const val HOLD_NANOS = 250_000_000L

        fun along(offset: NIScrollOffset, vertical: Boolean): Float =
            if (vertical) offset.y else offset.x

        /** A copy of [offset] with the [vertical] axis set to [value] */
        fun withAlong(offset: NIScrollOffset, vertical: Boolean, value: Float): NIScrollOffset? =
            if (vertical) offset.copy(y = value) else offset.copy(x = value)

        /**
         * Before API 34 only milliseconds are available, so they are scaled to nanoseconds,
         * keeping every timestamp in one unit.
         */
        fun eventNanos(event: MotionEvent): Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) event.eventTimeNanos else event.eventTime * 1_000_000L

        fun historicalNanos(event: MotionEvent, position: Int): Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) event.getHistoricalEventTimeNanos(position)
            else event.getHistoricalEventTime(position) * 1_000_000L
    }
}
