package io.ionic.libs.ionnativeislandslib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Offset sessions, inner scroll state, scroll follow, sticky and projection. */
@RunWith(RobolectricTestRunner::class)
class IslandsScrollRulesTest {

    private val square = NICornerRadii.SQUARE
    private fun rect(x: Float, y: Float, w: Float, h: Float) = IslandRect(x, y, w, h, square)
    private val list = NIScrollContainer("list", rect(0f, 100f, 200f, 300f), 200f, 1000f, 0f, 50f)
    private fun off(id: String, x: Float, y: Float) = NIScrollOffset(id, x, y)
    private fun report(sequence: Long, layoutSeq: Long, y: Float, id: String = "list", sentAt: Double? = null, settled: Boolean = false) =
        NIOffsetReport(sequence, layoutSeq, listOf(off(id, 0f, y)), null, sentAt, settled)

    @Test
    fun offsetSessionGenerationsHoldingAndDraining() {
        val frameClock = NIFrameClock()
        val container = NativeIslandsContainer(RuntimeEnvironment.getApplication(), frameClock, NIScrollFollow(NIPageClock(), frameClock) {})
        fun ledger(layoutSeq: Long, offsetSeq: Long) = container.applyLedger(NILayout(emptyList(), emptyList(), scrollContainers = listOf(list), layoutSeq = layoutSeq, offsetSeq = offsetSeq))
        val seen = mutableListOf<String>()
        val session = NIOffsetSession({ it.offsets }, { ids, message -> seen += "scrollError $ids $message" })
        fun deliver(r: NIOffsetReport, into: NativeIslandsContainer? = container, s: NIOffsetSession = session) =
            s.deliver(r, into, { code, message -> seen += "$code: $message" }) { seen += "complete" }
        fun y() = container.scrollers.container("list")!!.offsetY
        ledger(1, 3)
        // At or below the layout's offsetSeq is stale; above it applies.
        deliver(report(3, 1, 10f))
        assertEquals(50f, y())
        deliver(report(4, 1, 60f))
        assertEquals(60f, y())
        deliver(report(5, -1, 70f))
        assertEquals(listOf("complete", "complete", "invalid_request: scroll offsets must use the same generation format as this session"), seen)
        // Held for a newer layout, displaced only by a newer report, applied once its layout is in.
        seen.clear()
        deliver(report(6, 2, 80f)); deliver(report(7, 2, 90f)); deliver(report(5, 2, 99f))
        session.drain(container)
        assertTrue(session.holding)
        assertEquals(60f, y())
        ledger(2, 4)
        session.drain(container)
        assertEquals(90f to false, y() to session.holding)
        // Held for a layout that was skipped: dropped when a newer one arrives.
        deliver(report(8, 3, 100f))
        ledger(4, 0)
        session.drain(container)
        assertEquals(50f to false, y() to session.holding)
        // Invalid: refused at once, or reported as scrollError when drained.
        deliver(report(9, 5, 5f, "ghost"))
        ledger(5, 0)
        session.drain(container)
        deliver(report(10, 5, 5f, "ghost"))
        val unknown = "scroll offsets reference unknown scroll container 'ghost'"
        assertEquals(List(5) { "complete" } + listOf("scrollError [ghost] $unknown", "invalid_request: $unknown"), seen)
        // Unversioned sessions hold nothing; versioned ones hold even with no container.
        val other = NIOffsetSession({ it.offsets }) { _, _ -> }
        seen.clear()
        deliver(report(1, -1, 5f), null, other)
        assertFalse(other.holding)
        other.clear()
        deliver(report(3, 0, 5f), null, other)
        assertEquals(listOf("complete", "complete", "true"), seen + "${other.holding}")
    }

    @Test
    fun innerScrollState() {
        val state = NIInnerScrollState()
        val inner = NIScrollContainer("inner", rect(100f, 200f, 200f, 100f), 800f, 100f, 0f, 0f, listOf("list"))
        val zoom = NIScrollContainer("zoom", rect(0f, 0f, 200f, 200f), 300f, 200f, 0f, 0f, linear = NIPlaneMap.scale(2f, 2f))
        val flat = NIScrollContainer("flat", rect(0f, 0f, 10f, 10f), 10f, 10.4f, 0f, 0f, listOf("list", "inner"))
        state.replaceTopology(listOf(list, inner, zoom, flat), 5)
        assertEquals(NIScrollOffsetResult.Stale, state.apply(5, listOf(off("list", 0f, 10f))))
        assertEquals(NIScrollOffsetResult.Invalid("scroll offsets reference unknown scroll container 'ghost'"), state.apply(6, listOf(off("ghost", 0f, 1f))))
        // What follow returns is stored.
        val offsets = listOf(off("list", 0f, 10f), off("inner", 25f, 0f), off("zoom", 10f, 0f))
        assertEquals(NIScrollOffsetResult.Applied, state.apply(6, offsets) { it.map { o -> o.copy(y = o.y * 2) } })
        assertEquals(20f, state.container("list")!!.offsetY)
        // Rects move by each enclosing container's drawn offset, less its stuck offset.
        assertEquals(rect(125f, 230f, 10f, 10f), state.translate(rect(150f, 250f, 10f, 10f), listOf("list", "inner")))
        assertEquals(rect(-20f, 0f, 1f, 1f), state.translate(rect(0f, 0f, 1f, 1f), listOf("zoom")))
        assertEquals(listOf(rect(0f, 100f, 200f, 300f), rect(100f, 190f, 200f, 100f)),
            state.scrollports(listOf("list", "ghost", "inner")) { if (it.id == "inner") 0f to 10f else 0f to 0f }.map { it.rect })
        // The innermost container that scrolls more than half a px and contains the point.
        assertEquals("inner", state.scrollableAt { true }?.id)
        assertNull(state.scrollableAt { it.id == "flat" })
        // Steps clamp to 0..range (widened to the current offset) and skip unknown containers.
        assertEquals(setOf("list", "zoom"), state.step(listOf(off("list", 0f, 5000f), off("zoom", 500f, 0f), off("ghost", 0f, 1f))))
        assertEquals(700f to 200f, state.container("list")!!.offsetY to state.container("zoom")!!.offsetX)
        state.apply(7, listOf(off("list", 0f, -20f)))
        assertEquals(emptySet<String>(), state.step(listOf(off("list", 0f, -50f))))
    }

    @Test
    fun scrollFollowAndLead() {
        val motions = HashMap<String, NIScrollMotion>()
        fun follow(y: Float, at: Double?, now: Double? = null, settled: Boolean = false, finger: Pair<Float, Float>? = null) =
            followScrollOffsets(listOf(off("l", 0f, y)), at, settled, now, motions, mapOf("l" to (0f to 1000f))) { finger }.single().y
        fun vy() = motions.getValue("l").vy
        assertEquals(0f, follow(0f, 0.0, now = 50.0))
        // The slope over the samples within 50 ms: at 60 the samples at 30 and 40 remain.
        follow(30f, 30.0); follow(40f, 40.0)
        assertEquals(96.67f, follow(80f, 60.0, now = 70.0), 0.01f)
        assertEquals(50f / 30f, vy(), 1e-5f)
        // A gap over 100 ms, a settled report or an out-of-order one re-seeds at rest.
        follow(90f, 161.0); assertEquals(0f, vy())
        follow(100f, 171.0); follow(120f, 181.0, settled = true); assertEquals(0f, vy())
        follow(130f, 191.0); follow(125f, 185.0); assertEquals(0f to 125f, vy() to motions.getValue("l").last.y)
        // At rest and moved under a finger: the finger's velocity where it agrees with the move.
        follow(135f, 500.0, finger = 0.2f to 0.5f); assertEquals(0.5f, vy())
        follow(140f, 510.0, settled = true); follow(150f, 520.0, finger = 0.2f to -0.5f); assertEquals(0f, vy())
        // Without a report time motions die and offsets pass through.
        assertEquals(160f, follow(160f, null, now = 2000.0))
        assertNull(motions["l"])
        // Projection: at most 66 ms past the witness, never past a range it is not already beyond.
        fun project(y: Float, vy: Float, now: Double, end: Float? = null) = projectScrollOffsets(now,
            mapOf("l" to NIScrollMotion(listOf(NIScrollSeen(0.0, 0f, y)), 0f, vy)), end?.let { mapOf("l" to (0f to it)) } ?: emptyMap(), listOf("l", "x")).single().y
        assertEquals(listOf(233f, 120f, 100f, 0f), listOf(project(200f, 0.5f, 100.0), project(120f, 1f, 10.0, 100f), project(95f, 10f, 1.0, 100f), project(5f, -1f, 66.0)))
        // A layout declaring a moving container's last witness adopts its projection.
        val pageClock = NIPageClock()
        val t0 = System.nanoTime()
        pageClock.sample(1000.0, t0)
        val scroll = NIScrollFollow(pageClock, NIFrameClock()) {}
        val old = list.copy(id = "old")
        fun layout(holding: Boolean, vararg containers: NIScrollContainer) =
            scroll.layout(NILayout(emptyList(), emptyList(), scrollContainers = containers.toList(), sentAt = 900.0), holding).map { it.offsetY }
        assertEquals(listOf(50f, 50f), layout(false, list, old))
        val ms = 1_000_000L
        assertEquals(126f, scroll.offsets(report(1, -1, 60f, sentAt = 910.0), t0 + 20 * ms) { null }.single().y, 1e-3f)
        assertEquals(listOf(true, false), listOf(scroll.moving("list", t0 - 30 * ms), scroll.moving("list", t0 + 20 * ms)))
        assertEquals(126f, layout(false, list.copy(offsetY = 60f)).single(), 1e-3f)
        assertNull(scroll.projected("old", t0))
        assertEquals(listOf(300f), layout(false, list.copy(offsetY = 300f)))
        assertEquals(300f, scroll.projected("list", t0)!!.y)
        // Holding: absent containers keep their motion, declared ones are not seeded.
        assertEquals(listOf(400f), layout(true, old.copy(offsetY = 400f)))
        assertEquals(300f, scroll.projected("list", t0)!!.y)
        assertNull(scroll.projected("old", t0))
        scroll.clear()
    }

    private fun anim(channel: NIMotionChannel, from: DoubleArray, to: DoubleArray) = NIMotion(listOf(NIMotionAnimation(channel,
        listOf(NIMotionKeyframe(0.0, from, NIEasing.Linear), NIMotionKeyframe(1.0, to, NIEasing.Linear)), NIEasing.Linear, 0.0, 100.0, 1.0, 0.0, "normal", 0.0, 1.0, 0.0)))

    @Test
    fun stickyAndScreenProjection() {
        // Sticky top 10 in a block 0..400: pinned 30 with the port at 320, capped at 50 by the block.
        val top = NISticky(null, rect(0f, 300f, 100f, 50f), rect(0f, 0f, 100f, 400f), top = 10f)
        assertEquals(listOf(0f to 0f, 0f to 30f, 0f to 50f), listOf(0f, 320f, 400f).map { top.offset(rect(0f, it, 100f, 200f)) })
        // A bottom inset pulls back, never past the block's start; it applies when the top pin doesn't.
        val bottom = NISticky(null, rect(0f, 300f, 100f, 50f), rect(0f, 200f, 100f, 400f), top = 10f, bottom = 10f)
        assertEquals(0f to -100f, bottom.offset(rect(0f, 0f, 100f, 200f)))
        // Nested: the child moves with its parent first, then pins inside the moved block.
        val parent = NISticky(null, rect(0f, 300f, 100f, 60f), rect(0f, 0f, 100f, 1000f), top = 0f)
        assertEquals(0f to 40f, NISticky(null, rect(0f, 310f, 100f, 20f), rect(0f, 300f, 100f, 60f), top = 30f, within = parent).offset(rect(0f, 320f, 100f, 200f)))
        // Document scroll follows only the axes with a range, unless zoomed.
        val document = NIDocumentScroll()
        document.update(NIDocumentScrollRange(0f, 500f))
        assertEquals(listOf(0f to 9f, 7f to 9f), listOf(false, true).map { document.shown(7, 9, it) })
        // Projection at scale 2 with root scroll (10, 40) px: document rects scroll, viewport ones don't.
        val scrollers = NIInnerScrollState().apply { replaceTopology(listOf(list)) }
        val motions = mapOf("fade" to anim(NIMotionChannel.OPACITY, doubleArrayOf(1.0), doubleArrayOf(0.0)),
            "grow" to anim(NIMotionChannel.SCALE, doubleArrayOf(1.0, 1.0), doubleArrayOf(2.0, 2.0)))
        val p = NIScreenProjection(2f, 10f, 40f, 400f, 800f, scrollers, motions, 50.0)
        val card = IslandComponent("c", "T", null, false, true)
        fun box(c: IslandComponent, r: IslandRect = rect(10f, 20f, 50f, 30f), q: NIScreenProjection = p) = q.drawn(c, r).box
        assertEquals(NIViewRect(10f, 0f, 110f, 60f), box(card))
        assertEquals(NIViewRect(20f, 40f, 120f, 100f), box(card.copy(coordinateSpace = NICoordinateSpace.VIEWPORT)))
        assertEquals(NIViewRect(10f, 260f, 110f, 320f), box(card.copy(scrollPath = listOf("list")), rect(10f, 200f, 50f, 30f)))
        assertEquals(NIViewRect(-10f, 160f, 390f, 760f), p.scroller(list))
        // Sticky to the root viewport (document y 640 px = 320 css) and to a scroller's window.
        val natural = rect(0f, 300f, 100f, 50f)
        assertEquals(20f, box(card.copy(sticky = top), natural, NIScreenProjection(2f, 10f, 640f, 400f, 800f, scrollers, motions, null)).top)
        val pinned = card.copy(scrollPath = listOf("list"), sticky = NISticky("list", rect(0f, 120f, 100f, 20f), rect(0f, 100f, 200f, 1000f), top = 0f))
        assertEquals(160f, box(pinned, rect(0f, 120f, 100f, 20f)).top)
        // A frame transform applies before the projection's scale.
        val moved = p.drawn(card.copy(transform = NITransform(50f, 30f, NIPlaneMap(1f, 0f, 0f, 1f, 10f, 0f))), rect(10f, 20f, 50f, 30f))
        assertEquals(listOf(true, false), listOf(moved.covers(10f + 21f, 10f), moved.covers(10f + 15f, 10f)))
        // Motions: opacities multiply along the path; a scale grows about its origin.
        assertEquals(0.5, p.opacity(listOf("fade", "none")), 0.0)
        val grown = NIScreenProjection(1f, 0f, 0f, 400f, 800f, scrollers, motions, 100.0)
            .drawn(card.copy(coordinateSpace = NICoordinateSpace.VIEWPORT, motionPath = listOf("grow"), motionOrigins = listOf(20f to 0f)), rect(10f, 0f, 50f, 40f))
        assertEquals(NIViewRect(-10f, 0f, 90f, 80f), grown.box)
        assertEquals(NIPlaneMap.scale(2f, 2f), grown.matrix)
        // Scroll timelines key on the root scroll in css px, or on the named container.
        assertEquals(listOf(20.0, 5.0, 50.0), listOf(null to true, null to false, "list" to true).map { p.scrollOffset(NIMotionTimeline(it.first, it.second, 0.0, 1.0)) })
    }
}
