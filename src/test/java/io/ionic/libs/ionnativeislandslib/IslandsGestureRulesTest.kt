package io.ionic.libs.ionnativeislandslib

import io.ionic.libs.ionnativeislandslib.NIGestureRouteState.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Fling, touch hand-off, gesture routing and system gesture zones. */
class IslandsGestureRulesTest {

    @Test
    fun flingCurve() {
        assertEquals(0f to 0f, NIFlingCurve(0f, 0f).at(0.0))
        assertNull(NIFlingCurve(0f, 0f).at(0.01))
        // 1000 dip/s: 0.5552 s over 194.31 dip, 0.8584 of it half way, split 3:4 for (600, 800).
        val curve = NIFlingCurve(600f, 800f)
        val (x, y) = curve.at(0.5551818 / 2)!!
        assertEquals(0.8584 * 194.3136 * 0.6, x.toDouble(), 0.05)
        assertEquals(0.8584 * 194.3136 * 0.8, y.toDouble(), 0.05)
        val (ex, ey) = curve.at(0.05)!!
        assertEquals(4f / 3f, ey / ex, 1e-4f)
        // Ends early once within 0.1 dip of where it would stop.
        assertNull(curve.at(0.5551818 * 0.999))
    }

    @Test
    fun flingVelocityFromRecentMoves() {
        val ms = 1_000_000L
        // Two samples: 5 px in 10 ms is 500 px/s.
        val (vx, vy) = NIFlingVelocity().apply { add(0, 0f, 3f); add(10 * ms, 5f, 3f) }.velocity()
        assertEquals(500f to 0f, Math.round(vx * 100) / 100f to Math.round(vy * 100) / 100f)
        // Three or more: the slope at the newest sample of a quadratic fit, x = 7 + 1000 t + 5000 t².
        val curve = NIFlingVelocity().apply { add(0, -11f, 0f); add(10 * ms, -2.5f, 0f); add(20 * ms, 7f, 0f) }
        assertEquals(1000.0, curve.velocity().first.toDouble(), 0.5)
        // A pause of 40 ms drops what came before; so does lifting 80 ms after the last move.
        val paused = NIFlingVelocity().apply { add(0, 0f, 0f); add(40 * ms, 100f, 0f) }
        assertEquals(0f to 0f, paused.velocity())
        paused.add(50 * ms, 110f, 0f)
        assertEquals(1000f, paused.velocity().first, 0.01f)
        paused.lift(129 * ms)
        assertEquals(1000f, paused.velocity().first, 0.01f)
        paused.lift(130 * ms)
        assertEquals(0f to 0f, paused.velocity())
        // Only the 100 ms before the newest sample count: the sample at 0 is left out.
        val horizon = NIFlingVelocity().apply { add(0, 0f, 0f); for (t in 1..4) add(30L * t * ms, 100f, 0f) }
        assertEquals(0.0, horizon.velocity().first.toDouble(), 1e-3)
    }

    @Test
    fun flingModelSteps() {
        val ms = 1_000_000L
        // The first frame 100 ms after the last scroll covers one frame of the curve.
        val model = NIFlingModel("list", true, 500f, 1000f, 1f, 1000f, 0f, 0L, 0.0)
        val first = model.advance(100 * ms, 16.0)
        assertEquals(500f - NIFlingCurve(1000f, 0f).at(16_666_666 / 1e9)!!.first, first, 1e-3f)
        assertTrue(first < 500f && model.running)
        // Its own drive fits within 2 css px; an off-curve sample does not.
        assertTrue(model.check(first + 1.5f, 16.0))
        assertFalse(model.check(first - 40f, 16.0))
        val second = model.advance(116 * ms + 666_666, 33.0)
        assertTrue(second < first)
        // A frame older than the last step changes nothing.
        assertEquals(second, model.advance(100 * ms, 40.0))
        // Clamped to 0..end: hitting an edge while moving toward it ends the fling.
        val top = NIFlingModel("list", true, 5f, 1000f, 1f, 1000f, 0f, 0L, 0.0)
        assertEquals(0f, top.advance(100 * ms, 16.0))
        assertFalse(top.running)
        val bottom = NIFlingModel("list", true, 995f, 1000f, 2f, -1000f, 0f, 0L, 0.0)
        assertEquals(1000f, bottom.advance(100 * ms, 16.0))
        assertFalse(bottom.running)
        model.stop()
        assertEquals(second, model.advance(200 * ms, 50.0))
    }

    @Test
    fun touchHandOffAndEdges() {
        val h = NITouchHandoff
        // The dominant axis past the slop decides; a tie goes to the vertical axis.
        assertFalse(h.shouldHandOff(10f, 10f, 8f, scrollsX = true, scrollsY = false))
        assertTrue(h.shouldHandOff(-12f, 5f, 8f, scrollsX = true, scrollsY = false))
        assertFalse(h.shouldHandOff(7f, 3f, 8f, scrollsX = true, scrollsY = true))
        // Leaving through an edge hull: equal magnitudes count for either axis.
        assertTrue(h.leavesEdge(10f, 10f, 8f, acrossX = true, acrossY = false))
        assertFalse(h.leavesEdge(10f, 12f, 8f, acrossX = true, acrossY = false))
        // System gesture zones: flush with the window's edges, right and bottom half-open.
        val insets = NISystemGestureInsets(left = 30f, right = 10f, bottom = 20f)
        assertEquals(listOf(true, false, true, true, false), listOf(90f to 50f, 89f to 50f, 5f to 50f, 50f to 185f, 100f to 50f).map { (x, y) -> insets.contains(x, y, 100f, 200f) })
        assertEquals(true to true, insets.swipeAxes(95f, 190f, 100f, 200f))
        assertEquals(true to false, insets.swipeAxes(95f, 50f, 100f, 200f))
        assertNull(insets.swipeAxes(50f, 50f, 100f, 200f))
        assertEquals(NISystemGestureInsets(left = 10f, top = 0f, right = 0f, bottom = 5f),
            NISystemGestureInsets(30f, 0f, 16f, 25f).within(20f, 10f, 380f, 780f, 400f, 800f))
    }

    @Test
    fun gestureRouting() {
        val (island, page) = Any() to Any()
        val routes = NIGestureRouteState<Any>()
        fun r(action: Action, target: Any? = null) = routes.route(action, target).let { it.target to it.consume }
        // A down picks the owner; moves and the final up follow it, then the gesture is over.
        assertEquals(listOf(island to true, island to true, island to true, null to false, null to false),
            listOf(r(Action.DOWN, island), r(Action.MOVE, page), r(Action.UP), r(Action.MOVE), r(Action.DOWN)))
        // Handed off mid-gesture, the next move goes to the new target.
        r(Action.DOWN, island)
        routes.handOff(page)
        assertEquals(listOf(page to true, page to true), listOf(r(Action.MOVE), r(Action.CANCEL)))
        // Only the owner itself detaches; a detached gesture is swallowed until it ends.
        r(Action.DOWN, island)
        assertEquals(listOf(false, true), listOf(routes.detach(page), routes.detach(island)))
        assertEquals(listOf(null to true, null to true, null to false), listOf(r(Action.MOVE), r(Action.UP), r(Action.MOVE)))
    }
}
