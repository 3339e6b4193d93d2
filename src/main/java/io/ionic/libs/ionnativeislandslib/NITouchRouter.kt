/*
 * Per-gesture state lives between dispatch calls. route tracks the current target, gesture keeps
 * the accepting island and a copy of its DOWN, and lastRouted keeps a copy of the last forwarded
 * event. claim, detach and clear act on that shared state from outside the event stream.
 */
package io.ionic.libs.ionnativeislandslib

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View

/**
 * Routes one touch stream to the island overlay that accepted its DOWN, or to the page view.
 * Once the gesture moves past the slop along an axis the island scrolls, or leaves through one
 * of the island's screen-edge hulls, it is handed off: the overlay receives a cancel and the
 * page receives the original DOWN followed by the current move. A [claimed] gesture is handed
 * off only through an edge.
 */
internal class NITouchRouter(
    private val touchSlop: Float,
    private val onPageEvent: (MotionEvent) -> Unit,
) {
    /**
     * Owns its down copy. The copy is recycled by forgetGesture, by a new DOWN, or after it is
     * replayed at handoff.
     */
    private class Gesture(val island: NIIslandTouch, val down: MotionEvent) {
        var claimed = false
    }

    private val route = NIGestureRouteState<View>()
    private var gesture: Gesture? = null
    /** Set by a claim while a DOWN is being offered, before its gesture exists. */
    private var claimedOnDown = false

    /** The last event forwarded to a target; a cancel is built from it. */
    private var lastRouted: MotionEvent? = null

    fun dispatch(
        event: MotionEvent,
        page: View?,
        islandsAt: () -> Sequence<NIIslandTouch>,
    ): Boolean {
        // Any unlisted action, including ACTION_MOVE, is treated as MOVE.
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> NIGestureRouteState.Action.DOWN
            MotionEvent.ACTION_UP -> NIGestureRouteState.Action.UP
            MotionEvent.ACTION_CANCEL -> NIGestureRouteState.Action.CANCEL
            MotionEvent.ACTION_POINTER_DOWN -> NIGestureRouteState.Action.POINTER_DOWN
            MotionEvent.ACTION_POINTER_UP -> NIGestureRouteState.Action.POINTER_UP
            else -> NIGestureRouteState.Action.MOVE
        }

        if (action == NIGestureRouteState.Action.DOWN) {
            // A new DOWN drops a previous gesture whose UP never arrived.
            gesture?.down?.recycle()
            gesture = null
            claimedOnDown = false
            // Islands are tried in sequence order. The first host that handles the DOWN wins, and
            // later islands never see it. When none accepts, the page, which may be null, becomes
            // the target.
            val touch = islandsAt().firstOrNull { forward(it.host, page, event) }
            route.route(action, touch?.host ?: page)

            if (touch != null) {
                // The DOWN is copied so it can be replayed to the page at handoff.
                gesture = Gesture(touch, MotionEvent.obtain(event)).apply { claimed = claimedOnDown }
                return true
            }

            if (page == null) return false

            forward(page, page, event)
            return true
        }

        val routed = route.route(action)
        // With no target, the route state alone decides whether the event is consumed.
        val target = routed.target ?: return routed.consume

        // Only a genuine MOVE with a page present can trigger a handoff.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && page != null && handOff(target, page, event)) {
            return true
        }

        forward(target, page, event)

        // Once the stream ends, the stored copies are dropped so the next DOWN starts clean.
        if (action == NIGestureRouteState.Action.UP || action == NIGestureRouteState.Action.CANCEL) {
            forgetLastRouted()
            forgetGesture()
        }

        return true
    }

    /** Keeps the current gesture on its island unless it leaves through an edge. */
    fun claim() {
        gesture?.claimed = true
        claimedOnDown = true
    }

    fun detach(target: View) {
        // A cancel goes only to a view the route had as its target.
        if (!route.detach(target)) return

        sendCancel(target)
        forgetLastRouted()
    }

    fun clear() {
        route.clear()
        forgetLastRouted()
        forgetGesture()
    }

    private fun forgetLastRouted() {
        lastRouted?.recycle()
        lastRouted = null
    }

    private fun forgetGesture() {
        gesture?.down?.recycle()
        gesture = null
    }

    private fun handOff(target: View, page: View, event: MotionEvent): Boolean {
        val gesture = gesture ?: return false
        // Multi-pointer moves never hand off.
        if (event.pointerCount != 1) return false

        // Both events are the unmapped originals, so the deltas are in the router's coordinates.
        val dx = event.x - gesture.down.x
        val dy = event.y - gesture.down.y
        val island = gesture.island
        val edge = island.edge

        val leavesIsland = edge != null && NITouchHandoff.leavesEdge(dx, dy, touchSlop, edge.first, edge.second)

        if (!leavesIsland) {
            if (gesture.claimed) return false
            if (!NITouchHandoff.shouldHandOff(dx, dy, touchSlop, island.scrollsX, island.scrollsY)) return false
        }

        // The island's cancel is built from lastRouted before the replay below overwrites it.
        route.handOff(page)
        sendCancel(target)
        this.gesture = null

        // Clearing this.gesture leaves the local reference as the only owner of down, so it is
        // recycled right after the replay.
        forward(page, page, gesture.down)
        gesture.down.recycle()
        forward(page, page, event)
        return true
    }

    private fun forward(target: View, page: View?, event: MotionEvent): Boolean {
        val sent = MotionEvent.obtain(event)
        // The page gets the unmapped event through onPageEvent and, below, the same copy through
        // dispatchTouchEvent.
        if (target === page) {
            onPageEvent(event)
        } else {
            // Other targets get the copy mapped into local coordinates. If the matrix cannot be
            // inverted, only the offset is applied.
            sent.offsetLocation(-target.left.toFloat(), -target.top.toFloat())
            if (!target.matrix.isIdentity) {
                val inverse = Matrix()
                if (target.matrix.invert(inverse)) sent.transform(inverse)
            }
        }

        lastRouted?.recycle()
        // A separate copy is stored because sent is recycled after dispatch.
        lastRouted = MotionEvent.obtain(sent)
        val handled = target.dispatchTouchEvent(sent)
        sent.recycle()
        return handled
    }

    private fun sendCancel(target: View) {
        val last = lastRouted ?: return
        // The cancel reuses the last forwarded coordinates, which are in the frame of whichever
        // view was last forwarded to.
        val cancel = MotionEvent.obtain(last).apply { action = MotionEvent.ACTION_CANCEL }
        target.dispatchTouchEvent(cancel)
        cancel.recycle()
    }
}
