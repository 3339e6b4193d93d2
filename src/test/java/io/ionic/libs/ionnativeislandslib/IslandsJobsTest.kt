/*
 * Robolectric tests that start the islands library on a freshly launched BridgeActivity and drive
 * its NativeIslandsController with layouts, scroll offsets, commands, resets, disposal and direct
 * page requests. Each test builds JSON envelopes from the IslandsExample constants, submits them,
 * then calls idle() so work posted to the main looper runs before it checks anything. Results are
 * read from three places: the hosts placed beside the WebView via hosts(webView), the "code:
 * message" strings collected by fail, and the (name, detail) pairs collected by events. The last
 * sections swap in shadows for the WebView message-listener API to feed page messages through the
 * real channel, and then exercise the component registry and the advertised capabilities.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import br.com.solrezo.app.AppStartExample
import com.getcapacitor.BridgeActivity
import io.ionic.libs.ionnativeislandslib.IslandsExample.Companion.CREATE
import io.ionic.libs.ionnativeislandslib.IslandsExample.Companion.LAYOUT
import io.ionic.libs.ionnativeislandslib.IslandsExample.Companion.OFFSETS
import io.ionic.libs.ionnativeislandslib.IslandsExample.Companion.UPDATE
import io.ionic.libs.ionnativeislandslib.IslandsExample.Companion.hosts
import io.ionic.libs.ionnativeislandslib.IslandsExample.Companion.idle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The islands library's jobs besides touches and placement, each started as IslandsExample.start
 * starts the library.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSizedWebView::class])
class IslandsJobsTest {
    /**
     * Every event the controller emits, with its detail turned into JSON text so tests can compare
     * exact strings, including key order.
     */
    private val events = mutableListOf<Pair<String, String>>()
    /**
     * Errors from every submit callback, in arrival order, so a run of refusals can be checked
     * with one list.
     */
    private val failures = mutableListOf<String>()
    /**
     * Passed as the error callback of each submit; it joins code and message into one "code:
     * message" entry and returns Unit to fit the callback type.
     */
    private val fail = { code: String, message: String -> failures += "$code: $message"; Unit }
    /**
     * Set by start or by tests that launch the activity themselves; as a lateinit, it throws if
     * read before either has run.
     */
    private lateinit var activity: BridgeActivity
    private lateinit var webView: WebView

    /**
     * Launches the app's activity, takes its bridge WebView and starts the library the way the
     * example does, recording events; calling it a second time replaces both fields with the next
     * start's activity and WebView.
     */
    private fun start(): NativeIslandsController {
        activity = AppStartExample.launch()
        webView = activity.bridge.webView
        return IslandsExample.start(activity) { name, detail -> events += name to detail.toString() }
    }

    /**
     * Parses a fresh copy of the shared constant text and then applies edit, so changes in one
     * test never leak into another.
     */
    private fun json(text: String, edit: JSONObject.() -> Unit = {}) = JSONObject(text).apply(edit)
    /**
     * Component i of the layout's components array; in LAYOUT, index 0 is the card and index 1 is
     * the row.
     */
    private fun JSONObject.component(i: Int): JSONObject = getJSONArray("components").getJSONObject(i)
    /**
     * LAYOUT with layoutSeq raised to 2, which is used to land a layout that a held offset report
     * was waiting for.
     */
    private val layout2 = json(LAYOUT) { put("layoutSeq", 2) }

    /** Each host beside the WebView as "plane text x,y wxh", bottom to top. */
    private fun placed() = hosts(webView).map { (plane, island, host) ->
        "$plane ${island.text} ${host.translationX},${host.translationY} ${host.width}x${host.height}"
    }

    /**
     * The translationY of the first underlay host, which is the row: 300 under LAYOUT alone and 60
     * once OFFSETS has been applied.
     */
    private fun rowY() = hosts(webView).first { it.first == "underlay" }.third.translationY

    // -- Layouts ----------------------------------------------------------------------------------

    @Test
    fun layoutMountsHostsBesideTheWebViewAtTheirRects() {
        // The layout is only applied after idle(), so the ack and the placement are both checked
        // after it.
        val controller = start()
        var ack: JSONObject? = null
        controller.submitLayout(JSONObject(LAYOUT), fail) { ack = it }
        idle()
        val group = webView.parent as ViewGroup
        // The controller's container is the sibling directly above the WebView in the WebView's
        // own parent.
        assertSame(controller.container, group.getChildAt(group.indexOfChild(webView) + 1))
        // The row sits in the underlay and the card in the overlay; both texts are empty because
        // no create command has run.
        assertEquals(listOf("underlay  0.0,300.0 322x122", "overlay  20.0,40.0 200x100"), placed())
        // The ack reports heldOffsets and a positive appliedAt.
        assertEquals(true, ack!!.getBoolean("heldOffsets"))
        assertTrue(ack!!.getDouble("appliedAt") > 0)
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun paintOrderInvalidEnvelopesAndUnknownTypes() {
        // The first layout paints bottom to top in the order row then card, which gives y values
        // of 300 and 40.
        val controller = start()
        // Two overlays stack in the layout's order, and restack when it changes.
        val both = json(LAYOUT) { component(1).put("plane", "overlay") }
        controller.submitLayout(both, fail) {}
        idle()
        assertEquals(listOf(300f, 40f), hosts(webView).map { it.third.translationY })
        // put changes both in place, so this second submit carries layoutSeq 2 and the order card,
        // row, which flips the stack to 40 then 300.
        controller.submitLayout(both.put("layoutSeq", 2).put("order", JSONArray(listOf("card", "row"))), fail) {}
        idle()
        assertEquals(listOf(40f, 300f), hosts(webView).map { it.third.translationY })

        // No idle() comes before the check: each of these four envelopes is refused when it is
        // submitted, in the same order as the messages.
        controller.submitLayout(json(LAYOUT) { remove("order") }, fail) {}
        controller.submitLayout(json(LAYOUT) { put("order", JSONArray(listOf("card"))) }, fail) {}
        controller.submitLayout(json(LAYOUT) { remove("offsetSeq") }, fail) {}
        controller.submitLayout(json(LAYOUT) { component(0).put("rect", JSONObject.NULL) }, fail) {}
        assertEquals(listOf(
            "invalid_request: applyLayout order must be an array",
            "invalid_request: paint order must contain every active component and no inactive components",
            "invalid_request: layout generations must be non-negative integers sent together",
            "invalid_request: active component 'card' must include a valid rect",
        ), failures)

        // The failures are cleared so the unknown-type case can be checked against an empty list.
        failures.clear()
        var acks = 0
        // A create queued for the unknown type lends its instance to the error.
        controller.submitCommand(json(CREATE) { put("island", "pin"); put("islandType", "Nope") }, fail) {}
        // The card (component 0) becomes 'pin' of type Nope, and order names it along with the row
        // under layoutSeq 3.
        val unknown = json(LAYOUT) { put("layoutSeq", 3); put("order", JSONArray(listOf("row", "pin"))) }
        unknown.component(0).put("id", "pin").put("type", "Nope")
        controller.submitLayout(unknown, fail) { acks++ }
        idle()
        // The layout is still acknowledged once, the bad type arrives as an islandError event that
        // carries the queued create's instance 1, and only the underlay row is mounted.
        assertEquals(1, acks)
        assertEquals(listOf("islandError" to """{"island":"pin","reason":"unknown_type: Nope","instance":1}"""), events)
        assertEquals(listOf("underlay"), hosts(webView).map { it.first })
        assertEquals(emptyList<String>(), failures)
    }

    // -- Scroll offsets ---------------------------------------------------------------------------

    @Test
    fun offsetsMoveHostsInsideTheirScrollContainer() {
        // OFFSETS moves the row from y 300 up to 60, and the overlay card stays at 20,40.
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        var applied = false
        controller.submitScrollOffsets(JSONObject(OFFSETS), fail) { applied = true }
        idle()
        assertTrue(applied)
        assertEquals(listOf("underlay  0.0,60.0 322x122", "overlay  20.0,40.0 200x100"), placed())
    }

    @Test
    fun aReportForANewerLayoutIsHeldUntilItLands() {
        // A report for layoutSeq 2, sent while layout 1 is current, has its callback fire, but the
        // row stays at 300 until layout2 lands and the held report is applied.
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        var held = false
        controller.submitScrollOffsets(json(OFFSETS) { put("layoutSeq", 2) }, fail) { held = true }
        idle()
        assertTrue(held)
        assertEquals(300f, rowY())
        controller.submitLayout(layout2, fail) {}
        idle()
        assertEquals(60f, rowY())
        // Neither the hold nor the later apply produces a failure or an event.
        assertEquals(emptyList<String>(), failures + events.map { it.first })
    }

    @Test
    fun staleUnknownAndMalformedReportsAreRefused() {
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        // At or below the layout's offsetSeq: stale, completed without moving anything.
        var completed = false
        // The callback fires even though nothing moves, so a stale report counts as completed
        // rather than failed.
        controller.submitScrollOffsets(json(OFFSETS) { put("sequence", 0) }, fail) { completed = true }
        idle()
        assertTrue(completed)
        assertEquals(300f, rowY())

        // 'ghost' is not a scroll container in LAYOUT, and layoutSeq 1 matches the current layout,
        // so this report is checked when it is applied.
        val ghost = """{"sequence":2,"layoutSeq":1,"offsets":[{"id":"ghost","x":0,"y":5}]}"""
        // The failures come back in a different order from the submits: the sequence of -1 is
        // refused at submit, while the ghost report and the one missing layoutSeq fail only after
        // idle().
        controller.submitScrollOffsets(JSONObject(ghost), fail) {}
        controller.submitScrollOffsets(json(OFFSETS) { remove("layoutSeq") }, fail) {}
        controller.submitScrollOffsets(json(OFFSETS) { put("sequence", -1) }, fail) {}
        idle()
        assertEquals(listOf( // an envelope is checked before it is posted, a report once applied
            "invalid_request: applyScrollOffsets sequence must be a non-negative safe integer",
            "invalid_request: scroll offsets reference unknown scroll container 'ghost'",
            "invalid_request: scroll offsets must use the same generation format as this session",
        ), failures)

        // From the page: refusals become scrollRejected; a held report that turns out invalid
        // when its layout lands becomes scrollError.
        controller.receiveScrollOffsets("not json")
        // Sent for the current layout, the ghost report is refused at once as scrollRejected, with
        // a reason and no container list.
        controller.receiveScrollOffsets(ghost)
        // Aimed at layoutSeq 2, the same report is first held, then reported as scrollError,
        // naming 'ghost', when layout2 lands.
        controller.receiveScrollOffsets(ghost.replace("\"layoutSeq\":1", "\"layoutSeq\":2"))
        controller.submitLayout(layout2, fail) {}
        idle()
        assertEquals(listOf(
            "scrollRejected" to """{"reason":"scroll offsets must be a JSON object"}""",
            "scrollRejected" to """{"reason":"scroll offsets reference unknown scroll container 'ghost'"}""",
            "scrollError" to """{"containers":["ghost"],"reason":"scroll offsets reference unknown scroll container 'ghost'"}""",
        ), events)
        // None of the refused or failed reports moved the row.
        assertEquals(300f, rowY())
    }

    // -- Commands ---------------------------------------------------------------------------------

    @Test
    fun createThenUpdateReachTheIsland() {
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        idle()
        var done = 0
        controller.submitCommand(JSONObject(CREATE), fail) { done++ }
        idle()
        // The card is the last (topmost) host; CREATE sets its text to Hello and UPDATE changes it
        // to Hello again.
        assertEquals("Hello", hosts(webView).last().second.text)
        controller.submitCommand(JSONObject(UPDATE), fail) { done++ }
        idle()
        assertEquals("Hello again", hosts(webView).last().second.text)
        assertEquals(2, done)
    }

    @Test
    fun queuedCommandsUnknownMethodsAndTheDirectForm() {
        // Commands submitted before any layout still complete, and the island shows their combined
        // result once the layout mounts it.
        val controller = start()
        var done = 0
        controller.submitCommand(JSONObject(CREATE), fail) { done++ }
        controller.submitCommand(JSONObject(UPDATE), fail) { done++ }
        idle()
        assertEquals(2, done)
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        idle()
        assertEquals("Hello again", hosts(webView).last().second.text)

        // An unsupported method is refused with unknown_command, which passes through fail.
        controller.submitCommand(json(UPDATE) { put("method", "delete") }, fail) { done++ }
        idle()
        assertEquals(listOf("unknown_command: 'delete' is not a supported native component command"), failures)

        // A direct request is a JSON string with id, operation and payload; its reply echoes the
        // id with either result or error, and the reply has no id when the text is not a JSON
        // object.
        val replies = mutableListOf<String>()
        val update = json(UPDATE) { put("params", JSONObject().put("title", "Direct")) }
        // Called on the main thread, direct requests are answered before the assertion below
        // without any idle(), and the update has already reached the card.
        controller.receiveDirect("""{"id":7,"operation":"command","payload":$update}""") { replies += it }
        controller.receiveDirect("""{"id":8,"operation":"command","payload":${json(UPDATE) { put("method", "delete") }}}""") { replies += it }
        controller.receiveDirect("""{"id":9,"operation":"applyLayout","payload":${json(LAYOUT) { remove("order") }}}""") { replies += it }
        controller.receiveDirect("""{"id":10,"operation":"scroll","payload":{}}""") { replies += it }
        controller.receiveDirect("[]") { replies += it }
        assertEquals(listOf(
            """{"id":7,"result":{}}""",
            """{"id":8,"error":{"code":"unknown_command","message":"'delete' is not a supported native component command"}}""",
            """{"id":9,"error":{"code":"invalid_request","message":"applyLayout order must be an array"}}""",
            """{"id":10,"error":{"code":"invalid_request","message":"unknown operation"}}""",
            """{"error":{"code":"invalid_request","message":"operation payload must be a JSON object"}}""",
        ), replies)
        assertEquals("Direct", hosts(webView).last().second.text)
        // A layout sent as a direct request answers with the same heldOffsets flag as a submitted
        // one.
        controller.receiveDirect("""{"id":11,"operation":"applyLayout","payload":$layout2}""") { replies += it }
        assertTrue(JSONObject(replies.last()).getJSONObject("result").getBoolean("heldOffsets"))
    }

    @Test
    fun directRequestsAndPageOffsetsFromAnotherThreadApplyOnTheMainThread() {
        // This test builds its own controller, so it registers Card itself instead of relying on
        // IslandsExample.start.
        activity = AppStartExample.launch()
        webView = activity.bridge.webView
        NativeIslandsRegistry.register("Card") { context, _ -> IslandsExample.CardIsland(context) }
        // Bound with no container yet, which the direct layout installs.
        val controller = NativeIslandsController { name, detail -> events += name to detail.toString() }
        controller.bind(webView, activity)
        val replies = mutableListOf<String>()
        // Runs block on a new thread and joins it, so both calls return before the test goes on
        // while their work waits for the main looper.
        fun offMain(block: () -> Unit) = Thread(block).apply { start(); join() }
        offMain { controller.receiveDirect("""{"id":1,"operation":"applyLayout","payload":$LAYOUT}""") { replies += it } }
        offMain { controller.receiveScrollOffsets(OFFSETS) }
        // Nothing answers until the main looper runs, even though the request has already been
        // made.
        assertEquals(emptyList<String>(), replies)
        idle()
        assertTrue(JSONObject(replies.single()).getJSONObject("result").getBoolean("heldOffsets"))
        // The offsets, posted after the layout, are applied in that order and move the row to 60.
        assertEquals(60f, rowY())
    }

    // -- Island events ----------------------------------------------------------------------------

    @Test
    fun anIslandEventReachesTheEventsCallback() {
        // The card needs both a layout and a create before it exists to be clicked.
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        controller.submitCommand(JSONObject(CREATE), fail) {}
        idle()
        hosts(webView).last().second.performClick()
        idle()
        // A click on the card becomes a tap event carrying the island id, the create's payload and
        // instance 1.
        assertEquals(listOf("tap" to """{"island":"card","payload":{"title":"Hello"},"instance":1}"""), events)
    }

    // -- Host lifecycle, reset and dispose --------------------------------------------------------

    /** An island that records its lifecycle calls. */
    class Probe(context: Context) : NativeIsland {
        override val view = TextView(context)
        /**
         * The lifecycle calls in the order they arrive, for comparison as one list.
         */
        val calls = mutableListOf<String>()
        override fun onResume() { calls += "resume" }
        override fun onPause() { calls += "pause" }
        override fun onDestroy() { calls += "destroy" }
    }

    @Test
    fun pauseResumeResetAndDispose() {
        val controller = start()
        val probes = mutableListOf<Probe>()
        val probe = { context: Context, _: Activity -> Probe(context).also { probes += it } }
        // The factory is registered under the type "Probe", and the layout gives that type to the
        // card (component 0), so exactly one Probe is made.
        NativeIslandsRegistry.register("Probe", factory = probe)
        controller.submitLayout(json(LAYOUT) { component(0).put("type", "Probe") }, fail) {}
        idle()
        controller.onHostPause()
        controller.onHostResume()
        var reset: JSONObject? = null
        controller.submitReset(JSONObject(), fail) { reset = it }
        idle()
        // Mounting resumes the island, the host pause and resume follow, and the reset destroys
        // it.
        assertEquals(listOf("resume", "pause", "resume", "destroy"), probes.single().calls)
        // The reset acknowledges with an empty object and leaves no hosts.
        assertEquals("{}", reset.toString())
        assertEquals(emptyList<Any>(), hosts(webView))

        // Disposal removes the container, leaving the WebView as the only child of its parent.
        controller.dispose()
        val group = webView.parent as ViewGroup
        assertEquals(listOf(webView), (0 until group.childCount).map(group::getChildAt))
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        idle()
        assertEquals(listOf("internal_error: Native Islands controller is disposed."), failures)
        // Unregistering takes the same factory instance that was registered, so the "Probe" entry
        // does not carry into other tests.
        NativeIslandsRegistry.unregister("Probe", probe)
    }

    @Test
    fun resetDropsQueuedWorkAndScrollStateAndDisposeRefusesEveryEntry() {
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        // reset() runs before the queued layout gets its turn, so that layout fails with the reset
        // message instead of applying.
        controller.reset()
        idle()
        assertEquals(listOf("internal_error: Native Islands session was reset before this operation arrived."), failures)
        // The session's versioning and page clock are gone: an unversioned layout without sentAt
        // is taken and acknowledged without a page time.
        failures.clear()
        var ack: JSONObject? = null
        controller.submitLayout(json(LAYOUT) { remove("layoutSeq"); remove("offsetSeq"); remove("sentAt") }, fail) { ack = it }
        idle()
        // The ack has heldOffsets only, with no appliedAt, because the envelope had no sentAt.
        assertEquals("""{"heldOffsets":true}""", ack.toString())
        assertEquals(2, hosts(webView).size)

        // After disposal, each entry refuses: the direct request replies with its id and
        // internal_error, and the offsets and command submits each add one failure.
        controller.dispose()
        val replies = mutableListOf<String>()
        controller.receiveDirect("""{"id":3,"operation":"command","payload":$CREATE}""") { replies += it }
        controller.submitScrollOffsets(JSONObject(OFFSETS), fail) {}
        controller.submitCommand(JSONObject(CREATE), fail) {}
        idle()
        val disposed = "Native Islands controller is disposed."
        assertEquals(listOf("""{"id":3,"error":{"code":"internal_error","message":"$disposed"}}"""), replies)
        assertEquals(List(2) { "internal_error: $disposed" }, failures)
    }

    // -- Launch snapshot --------------------------------------------------------------------------

    /** Shows LAYOUT with the card created on a first start, then makes the next start's controller
     *  and waits for the launch snapshot it loads in the background. */
    private fun nextStartShowingTheSnapshot(): NativeIslandsController {
        val first = start()
        first.submitLayout(JSONObject(LAYOUT), fail) {}
        first.submitCommand(JSONObject(CREATE), fail) {}
        idle()
        // The second start gives activity and webView new values, so hosts(webView) looks at the
        // next start's WebView.
        val next = start()
        // The snapshot loads off the main thread, so this polls by wall-clock time for up to five
        // seconds, sleeping and idling in between; it returns even if no host appears, and leaves
        // the check to the caller.
        val until = System.currentTimeMillis() + 5_000
        while (hosts(webView).isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(5)
            idle()
        }
        return next
    }

    @Test
    fun theNextStartShowsTheLaunchSnapshotAndAdoptsIt() {
        val controller = nextStartShowingTheSnapshot()
        // Only the card, with its created text, is shown from the snapshot, before any layout
        // arrives.
        assertEquals(listOf("overlay Hello 20.0,40.0 200x100"), placed())
        val snapshotIsland = hosts(webView).single().second
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        idle()
        assertEquals(listOf("underlay  0.0,300.0 322x122", "overlay Hello 20.0,40.0 200x100"), placed())
        // The real layout adds the row and keeps the same island object the snapshot showed.
        assertSame(snapshotIsland, hosts(webView).last().second)
        assertEquals(emptyList<String>(), failures + events.map { it.first })
    }

    @Test
    fun aResetKeepsAShowingLaunchSnapshotsIslands() {
        val controller = nextStartShowingTheSnapshot()
        // The reset leaves the snapshot's card on screen.
        controller.reset()
        idle()
        assertEquals(listOf("overlay Hello 20.0,40.0 200x100"), placed())
    }

    // -- Page message channel ---------------------------------------------------------------------

    @Implements(WebViewFeature::class)
    class ShadowSupportedFeature {
        /**
         * Only WEB_MESSAGE_LISTENER is reported as supported, so starting the library goes through
         * addWebMessageListener.
         */
        companion object {
            @JvmStatic @Implementation
            fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
        }
    }

    /** Records the listeners the channel adds, as the engine would hold them. */
    @Implements(WebViewCompat::class)
    class ShadowListeners {
        companion object {
            /**
             * The listener name maps to its origin rules and its listener; because the map is
             * static and shared across tests, each test that uses it clears it first.
             */
            val added = LinkedHashMap<String, Pair<Set<String>, WebViewCompat.WebMessageListener>>()

            @JvmStatic @Implementation
            fun addWebMessageListener(
                webView: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener,
            ) { added[name] = rules to listener }
        }
    }

    private fun post(name: String, data: String?, mainFrame: Boolean = true, reply: (String) -> Unit = {}) {
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) = reply(message)
            override fun postMessage(message: ByteArray) = Unit
        }
        ShadowListeners.added.getValue(name).second
            .onPostMessage(webView, WebMessageCompat(data), Uri.parse("http://localhost:8080"), mainFrame, proxy)
    }

    @Test
    @Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowSupportedFeature::class, ShadowListeners::class])
    fun pageMessagesReachTheControllerThroughTheChannel() {
        ShadowListeners.added.clear()
        start()
        // Starting installs one scroll listener and one direct listener, each suffixed with _app
        // and limited to the page's origin.
        assertEquals(mapOf(
            "nativeIslandsScroll_app" to setOf("http://localhost:8080"),
            "nativeIslandsDirect_app" to setOf("http://localhost:8080"),
        ), ShadowListeners.added.mapValues { it.value.first })
        val replies = mutableListOf<String>()
        post("nativeIslandsDirect_app", """{"id":1,"operation":"applyLayout","payload":$LAYOUT}""") { replies += it }
        // Page messages behave like the direct calls: the layout is acknowledged and the offsets
        // move the row to 60.
        post("nativeIslandsScroll_app", OFFSETS)
        idle()
        assertTrue(JSONObject(replies.single()).getJSONObject("result").getBoolean("heldOffsets"))
        assertEquals(60f, rowY())
    }

    @Test
    @Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowSupportedFeature::class, ShadowListeners::class])
    fun onlyMainFrameMessagesWithDataAreDeliveredAndOriginsAreReduced() {
        ShadowListeners.added.clear()
        val controller = start()
        controller.submitLayout(JSONObject(LAYOUT), fail) {}
        idle()
        val replies = mutableListOf<String>()
        // A subframe message and a null message are each dropped without a reply, an event or any
        // movement.
        post("nativeIslandsScroll_app", OFFSETS, mainFrame = false)
        post("nativeIslandsScroll_app", null)
        post("nativeIslandsDirect_app", """{"id":1,"operation":"command","payload":$CREATE}""", mainFrame = false) { replies += it }
        post("nativeIslandsDirect_app", null) { replies += it }
        idle()
        assertEquals(300f, rowY())
        assertEquals(emptyList<String>(), replies + events.map { it.first })

        // Of the three origins, only the https one survives, reduced to scheme, host and port; the
        // one without a scheme and the mailto one are dropped.
        NativeIslandsScrollChannel.install(
            webView, "x", setOf("https://a.example:8443/path?q=1", "no-scheme", "mailto:a@b.example"), {}, { _, _ -> },
        )
        assertEquals(setOf("https://a.example:8443"), ShadowListeners.added.getValue("nativeIslandsScroll_x").first)
    }

    // -- Registry and capabilities ----------------------------------------------------------------

    @Test
    fun theRegistryMakesTheStartsIslandAndCapabilitiesAreAdvertised() {
        start()
        // The registry makes a CardIsland for Card, which start registers, and makes null for a
        // name that has no factory.
        assertTrue(NativeIslandsRegistry.make("Card", activity, activity) is IslandsExample.CardIsland)
        assertNull(NativeIslandsRegistry.make("Unregistered", activity, activity))
        val all = listOf("heldOffsets", "tintAlphaGradient", "motionScale", "scrollTimelines", "pointerDrags",
            "stickyScrollers", "nestedSticky", "projection3d", "backdropBlur")
        // The session advertises exactly these nine capabilities, and each one is true.
        val capabilities = NativeIslandsCapabilities.sessionCapabilities()
        assertEquals(all.toSet(), capabilities.keys().asSequence().toSet())
        assertTrue(all.all(capabilities::getBoolean))
    }

    @Test
    fun registryConflictsAndUnregisterBySameFactory() {
        start()
        val first = { context: Context, _: Activity -> Probe(context) }
        val second = { context: Context, _: Activity -> IslandsExample.CardIsland(context) }
        NativeIslandsRegistry.register("Pin", factory = first)
        // Registering the same name and factory again with a different accessibility option throws
        // the conflict message.
        val conflict = runCatching { NativeIslandsRegistry.register("Pin", NativeIslandAccessibility.NATIVE, first) }
        assertEquals("native component 'Pin' is already registered with different options", conflict.exceptionOrNull()?.message)
        // An empty name is refused.
        assertTrue(runCatching { NativeIslandsRegistry.register("", factory = first) }.isFailure)
        // A second factory under the same name with the default options is accepted.
        NativeIslandsRegistry.register("Pin", factory = second)
        // Unregistering the first factory leaves the second one in place, and unregistering the
        // second leaves nothing to make.
        NativeIslandsRegistry.unregister("Pin", first)
        assertTrue(NativeIslandsRegistry.make("Pin", activity, activity) is IslandsExample.CardIsland)
        NativeIslandsRegistry.unregister("Pin", second)
        assertNull(NativeIslandsRegistry.make("Pin", activity, activity))
    }
}
