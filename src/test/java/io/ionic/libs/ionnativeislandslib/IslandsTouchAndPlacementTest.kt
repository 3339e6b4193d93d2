/*
 * The islands library's touches and its placement and drawing, through the controller as the
 * example's start joins it. The library's package is instrumented so that its System.nanoTime
 * reads Robolectric's clock, the one that MotionEvents and Choreographer frames use; frames run
 * only as the tests let time pass. Robolectric's LEGACY graphics keep no animation matrix on a
 * RenderNode and have no hardware canvas, so a body's matrix is checked through the touches it
 * maps, and blurs, which draw only on hardware canvases, are not checked.
 */
package io.ionic.libs.ionnativeislandslib

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import br.com.solrezo.app.AppStartExample
import com.getcapacitor.BridgeActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSizedWebView::class], instrumentedPackages = ["io.ionic.libs.ionnativeislandslib"])
class IslandsTouchAndPlacementTest {
    private lateinit var activity: BridgeActivity
    private lateinit var webView: WebView
    private lateinit var controller: NativeIslandsController
    private val events = mutableListOf<String>()
    /** Touches as they reach the page and the islands: "who ACTION x,y". */
    private val seen = mutableListOf<String>()

    @Before fun start() {
        activity = AppStartExample.launch()
        webView = activity.bridge.webView
        controller = IslandsExample.start(activity) { name, detail -> events += "$name ${detail.optString("island")}" }
        // Frames come only as time passes, not with every post.
        ShadowChoreographer.setPaused(true)
        webView.setOnTouchListener { _, e -> seen += "page " + e.text(); true }
    }

    private fun MotionEvent.text() =
        MotionEvent.actionToString(actionMasked).removePrefix("ACTION_") + " ${x.toInt()},${y.toInt()}"

    private val fail = { code: String, message: String -> throw AssertionError("$code $message") }

    /**
     * Sends a layout of [islands] (painted in that order) over the scroll container "list", with
     * the other top-level keys in [more], then names each card after its id and records its touches.
     */
    private fun layout(vararg islands: String, scrollers: String = "", more: String = "{}") {
        val envelope = JSONObject("""{"layoutSeq":1,"offsetSeq":0,"sentAt":1000.0,"exclusions":{},"cutouts":{},
            "scrollContainers":[{"id":"list","scrollPath":[],"rect":${r(0, 0, 320, 460)},
            "contentWidth":320,"contentHeight":2000,"offsetX":0,"offsetY":0}$scrollers]}""")
        val ids = islands.map { JSONObject(it).getString("id") }
        envelope.put("components", JSONArray(islands.map(::JSONObject))).put("order", JSONArray(ids))
        JSONObject(more).let { extra -> extra.keys().forEach { envelope.put(it, extra.get(it)) } }
        var ack: JSONObject? = null
        layoutAt = SystemClock.uptimeMillis()
        controller.submitLayout(envelope, fail) { ack = it }
        for (id in ids) controller.submitCommand(JSONObject("""{"components":[],"island":"$id","islandType":"Card",
            "method":"create","instance":1,"params":{"title":"$id"}}"""), fail) {}
        frames(16)
        checkNotNull(ack)
        islands().forEach { (id, card) -> card.setOnTouchListener { _, e -> seen += "$id " + e.text(); false } }
    }

    private fun r(x: Int, y: Int, w: Int, h: Int) = """{"x":$x,"y":$y,"w":$w,"h":$h}"""

    /** An active Card island in the viewport, or in the document inside the scroll containers of [path]. */
    private fun card(id: String, rect: String, more: String = "", interactive: Boolean = true, path: List<String> = listOf()) =
        """{"id":"$id","type":"Card","active":true,"interactive":$interactive,"plane":"overlay",
        "coordinateSpace":"${if (path.isEmpty()) "viewport" else "document"}","scrollPath":${JSONArray(path)},
        "motionDependencies":${JSONArray(path)},"rect":$rect$more}"""

    private fun region(rect: String, more: String = "") = """{"rect":$rect,"scrollPath":[],"coordinateSpace":"viewport"$more}"""

    /** One keyframe animation from [from] to [to] over 400 ms from page time 1000, or along [timeline]. */
    private fun animation(channel: String, from: String, to: String, timeline: String = "") =
        """{"channel":"$channel","keyframes":[{"offset":0,"value":[$from]},{"offset":1,"value":[$to]}],
        "startTime":${if (timeline.isEmpty()) 1000 else 0},"sampledTime":0,"delay":0,"duration":${if (timeline.isEmpty()) 400 else 100},
        "iterations":1,"iterationStart":0,"playbackRate":1,"direction":"normal"$timeline}"""

    private val tile = card("tile", r(0, 300, 320, 100), path = listOf("list"))
    private val badge = card("badge", r(240, 40, 60, 60), interactive = false)
    private val card = card("card", r(20, 40, 200, 100))

    /** A bridge report of the scroll container "list" at [y], sent now. */
    private fun offsets(sequence: Int, y: Float, settled: Boolean = false) {
        controller.submitScrollOffsets(JSONObject("""{"sequence":$sequence,"layoutSeq":1,"sentAt":${pageNow()},
            "settled":$settled,"offsets":[{"id":"list","x":0,"y":$y}]}"""), fail) {}
        IslandsExample.idle()
    }

    /** Every layout here is sent at page time 1000 and received at once. */
    private var layoutAt = 0L
    private fun pageNow() = 1000.0 + (SystemClock.uptimeMillis() - layoutAt)

    private fun islands(): Map<String, TextView> =
        IslandsExample.hosts(webView).associate { (_, card, _) -> card.text.toString() to card }
    private fun host(id: String): ViewGroup = IslandsExample.hosts(webView).single { it.second.text == id }.third
    private fun body(id: String) = host(id).getChildAt(0)

    private var downAt = 0L
    /** One touch event as the window delivers it, [ms] milliseconds after the last. */
    private fun touch(action: Int, x: Float, y: Float, ms: Long = 0) {
        frames(ms)
        val now = SystemClock.uptimeMillis()
        if (action == ACTION_DOWN) downAt = now
        val e = MotionEvent.obtain(downAt, now, action, x, y, 0)
        activity.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun tap(x: Float, y: Float) { touch(ACTION_DOWN, x, y); touch(ACTION_UP, x, y); frames(16) }

    /** Lets [ms] pass on the main looper, frame by frame. */
    private fun frames(ms: Long) = repeat((ms / 8).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8)) }

    // A touch on an interactive island reaches it; elsewhere, or on a non-interactive island, the page gets it.
    @Test fun touchesReachTheIslandUnderTheFingerOrThePage() {
        layout(tile, badge, card)
        tap(60f, 80f)
        tap(100f, 200f)
        tap(270f, 70f)
        assertEquals(listOf("tap card"), events)
        assertEquals(listOf("card DOWN 40,40", "card UP 40,40", "page DOWN 100,200", "page UP 100,200",
            "page DOWN 270,70", "page UP 270,70"), seen)
    }

    // A non-interactive island on top hides those beneath; a transparent one does not; an
    // exclusion, or the part of an island outside its clip, is left to the page; a transformed
    // island gets the touch in its own frame.
    @Test fun hitTestsFollowPaintOrderOpacityExclusionsAndTransforms() {
        layout(card, card("veil", r(160, 40, 60, 60), interactive = false),
            card("ghost", r(20, 40, 40, 40), ""","opacity":0"""),
            card("turn", r(20, 200, 200, 100), ""","transform":{"size":[100,50],"matrix":[2,0,0,2,0,0]},
                "clips":[${region(r(20, 200, 100, 100))}]"""),
            more = """{"exclusions":{"card":[${region(r(100, 110, 40, 30))}]}}""")
        tap(180f, 60f)
        tap(30f, 50f)
        tap(110f, 120f)
        tap(170f, 280f)
        tap(100f, 280f)
        assertEquals(listOf("page DOWN 180,60", "page UP 180,60", "card DOWN 10,10", "card UP 10,10",
            "page DOWN 110,120", "page UP 110,120", "page DOWN 170,280", "page UP 170,280",
            "turn DOWN 40,40", "turn UP 40,40"), seen)
    }

    // A drag along an axis the island scrolls goes to the page, unless the island claimed it; a
    // swipe out through a system gesture edge goes to the page even then; other drags stay.
    @Test fun dragsAlongAScrolledAxisOrThroughAnEdgeGoToThePage() {
        layout(tile, badge, card)
        val drag = { x: Float, y: Float, dx: Float, dy: Float ->
            touch(ACTION_DOWN, x, y); touch(ACTION_MOVE, x + dx, y + dy); touch(ACTION_UP, x + dx, y + dy)
        }
        drag(100f, 350f, 0f, -20f)
        assertEquals(listOf("tile DOWN 100,50", "tile CANCEL 100,50", "page DOWN 100,350", "page MOVE 100,330",
            "page UP 100,330"), seen)
        seen.clear(); drag(100f, 350f, 20f, 0f); drag(30f, 80f, 0f, 20f)
        assertEquals(listOf("tile DOWN 100,50", "tile MOVE 120,50", "tile UP 120,50",
            "card DOWN 10,40", "card MOVE 10,60", "card UP 10,60"), seen)

        islands().forEach { (id, card) -> card.setOnTouchListener { v, e ->
            if (e.actionMasked == ACTION_DOWN) v.parent.requestDisallowInterceptTouchEvent(true)
            seen += "$id " + e.text(); false } }
        seen.clear(); drag(100f, 350f, 0f, -20f); drag(100f, 350f, 0f, -20f)
        assertEquals(List(2) { listOf("tile DOWN 100,50", "tile MOVE 100,30", "tile UP 100,30") }.flatten(), seen)

        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(30, 0, 0, 0)).build())
        seen.clear(); drag(25f, 80f, 20f, 0f)
        assertEquals(listOf("card DOWN 5,40", "card CANCEL 5,40", "page DOWN 25,80", "page MOVE 45,80",
            "page UP 45,80"), seen)
    }

    // A finger drag on a web scroller drives its offset natively once the page's report follows it;
    // a release flings it on frames, until a report that disagrees hands it back to the page.
    @Test fun aFingerDragDrivesAWebScrollerAndFlingsIt() {
        layout(tile)
        val tile = host("tile")
        val slop = ViewConfiguration.get(activity).scaledTouchSlop
        touch(ACTION_DOWN, 100f, 200f)
        touch(ACTION_MOVE, 100f, 180f, 8)
        assertEquals(300f, tile.translationY)
        offsets(1, 20f - slop)
        touch(ACTION_MOVE, 100f, 160f, 8)
        touch(ACTION_MOVE, 100f, 140f, 8)
        assertEquals(240f + slop, tile.translationY)
        touch(ACTION_UP, 100f, 140f, 8)
        frames(150)
        assertTrue(tile.translationY < 140f + slop)
        offsets(2, 60f)
        frames(200)
        assertEquals(240f, tile.translationY)
    }

    // A finger that lands on a fling holds it; a report that disagrees with a driving drag hands it
    // off without a jump: the host stays where the finger drove it and later moves drive nothing.
    @Test fun aFingerHoldsAFlingAndADisagreeingReportEndsADrag() {
        layout(tile)
        val tile = host("tile")
        val slop = ViewConfiguration.get(activity).scaledTouchSlop
        val confirmedDrag = { sequence: Int ->
            touch(ACTION_DOWN, 100f, 200f)
            touch(ACTION_MOVE, 100f, 180f, 8)
            offsets(sequence, 20f - slop)
            touch(ACTION_MOVE, 100f, 160f, 8)
        }
        confirmedDrag(1)
        touch(ACTION_MOVE, 100f, 140f, 8)
        touch(ACTION_UP, 100f, 140f, 8)
        frames(48)
        touch(ACTION_DOWN, 100f, 450f)
        val held = tile.translationY
        frames(100)
        assertEquals(held, tile.translationY)
        touch(ACTION_UP, 100f, 450f)
        frames(400)
        offsets(2, 0f, settled = true)

        confirmedDrag(3)
        offsets(4, 80f)
        assertEquals(260f + slop, tile.translationY)
        touch(ACTION_MOVE, 100f, 140f)
        assertEquals(260f + slop, tile.translationY)
    }

    // A time motion moves, fades and scales its host on frames, and parks at its end.
    @Test fun aTimeMotionMovesFadesAndScalesItsHost() {
        layout(card("card", r(20, 40, 200, 100), ""","motionPath":["slide"],"motionOrigins":[[0,0]]"""),
            more = """{"motions":[{"id":"slide","animations":[${animation("translate", "0,0", "100,0")},
                ${animation("opacity", "1", "0.5")},${animation("scale", "1,1", "2,2")}]}]}""")
        val host = host("card")
        frames(200)
        assertEquals(20 + (pageNow() - 1000) / 4, host.translationX.toDouble(), 5.0)
        frames(300)
        assertEquals(120f, host.translationX)
        assertEquals(0.5f, body("card").alpha)
        assertEquals(400 to 200, host.width to host.height)
        // The body keeps its laid-out size and is scaled by its matrix, which touches go through.
        tap(220f, 140f)
        assertEquals(listOf("card DOWN 50,50", "card UP 50,50"), seen)
    }

    // Scroll-linked motions follow the scroller's offset, dragged ones the page's finger; a sticky
    // island, and an island in a sticky scroll container, pin to their scroller while one that
    // scrolled far out is culled; a transform sets the size the body is laid out at.
    @Test fun scrollTimelinesDragsStickyAndTransformsPlaceHosts() {
        layout(card("byScroll", r(20, 40, 60, 60), ""","motionPath":["scrolled"]"""),
            card("byFinger", r(100, 40, 60, 60), ""","motionPath":["dragged"]"""),
            card("head", r(0, 300, 320, 50), ""","sticky":{"scroller":"list","natural":${r(0, 300, 320, 50)},
                "bounds":${r(0, 0, 320, 2000)},"top":0}""", path = listOf("list")),
            card("row", r(0, 360, 320, 30), path = listOf("list")),
            card("chip", r(10, 410, 100, 40), path = listOf("list", "strip")),
            card("turn", r(20, 200, 200, 100), ""","transform":{"size":[100,50],"matrix":[2,0,0,2,0,0]}"""),
            more = """{"motions":[{"id":"scrolled","animations":[${animation("translate", "0,0", "0,100",
                ""","timeline":{"scroller":"list","axis":"y","start":0,"end":1000}""")}]},
                {"id":"dragged","animations":[],"drag":{"axis":"y","at":[0,300]}}]}""",
            scrollers = """,{"id":"strip","scrollPath":["list"],"rect":${r(0, 400, 320, 60)},"contentWidth":640,
                "contentHeight":60,"offsetX":0,"offsetY":0,"sticky":{"scroller":"list","natural":${r(0, 400, 320, 60)},
                "bounds":${r(0, 0, 320, 2000)},"top":60}}""")
        offsets(1, 500f, settled = true)
        assertEquals(90f, host("byScroll").translationY)
        assertEquals(0f, host("head").translationY)
        assertEquals(-100_000f, host("row").translationY)
        assertEquals(10f to 70f, host("chip").let { it.translationX to it.translationY })
        touch(ACTION_DOWN, 200f, 420f)
        touch(ACTION_MOVE, 200f, 440f)
        assertEquals(180f, host("byFinger").translationY)
        assertEquals(100 to 50, body("turn").layoutParams.let { it.width to it.height })
        assertEquals(200 to 100, host("turn").let { it.width to it.height })
    }

    // Clips keep drawing inside them, cutouts cut it out and tints paint their colour over the island.
    @Test fun clipsCutoutsAndTintsShapeTheHostsDrawing() {
        layout(card("card", r(20, 40, 200, 100), ""","clips":[${region(r(20, 40, 180, 100))}]"""),
            more = """{"cutouts":{"card":[${region(r(40, 60, 20, 20))}]},
                "tints":{"card":[${region(r(20, 40, 200, 50), ""","color":[255,0,0,0.5]""")}]}}""")
        val canvas = RecordingCanvas()
        host("card").draw(canvas)
        for (call in listOf("clipRect 0,0,180,100", "clipOutRect 20,20,40,40", "drawPath 0,0,200,50 #80ff0000"))
            assertTrue("$call in ${canvas.calls}", call in canvas.calls)
    }

    /** A software canvas that records the clips and shapes drawn on it. */
    private class RecordingCanvas : Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
        val calls = mutableListOf<String>()
        private fun box(vararg v: Float) = v.joinToString(",") { it.toInt().toString() }
        private fun box(path: Path) = RectF().also { path.computeBounds(it, true) }.let { box(it.left, it.top, it.right, it.bottom) }
        override fun clipRect(l: Float, t: Float, r: Float, b: Float) = super.clipRect(l, t, r, b).also { calls += "clipRect " + box(l, t, r, b) }
        override fun clipOutRect(l: Float, t: Float, r: Float, b: Float) = super.clipOutRect(l, t, r, b).also { calls += "clipOutRect " + box(l, t, r, b) }
        override fun drawPath(path: Path, paint: Paint) { calls += "drawPath ${box(path)} #%08x".format(paint.color) }
    }
}
