/*
 * Hosts native views (islands) beside a WebView and applies layouts, scroll offsets and island
 * commands that arrive as JSON, either from a bridge, a page scroll channel or a direct request
 * channel. Bridge submissions are parsed on the calling thread, then posted to the main thread
 * with a captured session token so that work queued before a reset is refused. Applying a layout
 * installs the container on demand, mounts islands through the mounted-island set, records the
 * shown layout and releases held scroll offsets. A launch phase tracks whether a cached snapshot
 * from an earlier run is showing, and shown layouts are saved back to that cache for a while after
 * the first live layout. Host pause and resume state is remembered and pushed to the container
 * once it exists.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Controller for one WebView's native islands.
 *
 * Owns the [NativeIslandsContainer] and the mounted islands.
 *
 * Threading: public mutators may be called off the main thread and hop to it.
 */
class NativeIslandsController(
    private val events: (String, JSONObject) -> Unit,
) {
    // Posts to the main thread; asynchronous where the API allows it.
    private val mainHandler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Handler.createAsync exists from API 28 on; its messages are not held back by synchronous
        // barriers in the main looper.
        Handler.createAsync(Looper.getMainLooper())
    } else {
        @Suppress("DEPRECATION")
        Handler(Looper.getMainLooper())
    }

    // Set by bind(); held weakly.
    private var webViewRef: WeakReference<WebView?> = WeakReference(null)
    /**
     * Weak references keep the controller from holding the WebView or Activity alive; every reader
     * treats a cleared reference as "not bound" and returns early.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    /**
     * Null until ensureContainer installs one, and null again after dispose.
     */
    internal var container: NativeIslandsContainer? = null
    /**
     * Volatile because bind, receiveDirect and receiveScrollOffsets read it from any thread, while
     * dispose writes it on the main thread.
     */
    @Volatile
    private var disposed = false

    // The currently displayed layout.
    private var shown: NILayout = NILayout.EMPTY
    // Launch-cache state.
    private var launch: LaunchPhase = LaunchPhase.Waiting
    /**
     * Set while a save is posted but not yet run, so repeated layouts in one looper turn queue a
     * single save.
     */
    private var launchSaveQueued = false
    /**
     * The island set gets lambdas rather than values, so it sees the current container and
     * activity at each call, including null before install and after dispose.
     */
    private val islands = NIMountedIslands(
        events = events,
        mainHandler = mainHandler,
        stage = { container },
        activity = { activityRef.get() },
        propertiesChanged = { saveLaunchSnapshotIfNeeded() },
    )

    // Page and frame clocks feed scroll-follow; the offset session delivers
    // page scroll offsets and reports scroll errors.
    private val pageClock = NIPageClock()
    private val frameClock = NIFrameClock()
    /**
     * Stepped offsets go to the container; while none is installed the callback does nothing.
     */
    private val scrollFollow = NIScrollFollow(pageClock, frameClock) { offsets ->
        container?.stepScrollOffsets(offsets)
    }
    /**
     * Each newest report is turned into offsets by scroll-follow, using the frame clock's time and
     * the container's finger velocity per scroll id; scroll errors become "scrollError" events.
     */
    private val offsetSession = NIOffsetSession(
        follow = { report ->
            scrollFollow.offsets(
                report = report,
                nowNanos = frameClock.now(),
                finger = { id -> container?.fingerScrollVelocity(id) },
            )
        },
        scrollError = { containers, reason ->
            events(
                "scrollError",
                JSONObject()
                    .put("containers", JSONArray(containers))
                    .put("reason", reason),
            )
        },
    )

    // Host lifecycle, applied to the container when it is installed.
    private var hostResumed = true

    /**
     * Session epoch: submitted operations capture it before hopping to the
     * main thread and are rejected there if [reset] bumped it in between.
     */
    private val session = AtomicLong()

    /**
     * Bumps the session, then on the main thread drops the islands and clears
     * the scroll state before calling [complete].
     */
    fun reset(complete: () -> Unit = {}) {
        // Bumped on the caller's thread before posting, so a submit that captured the old value
        // and is still queued sees a mismatch and is rejected. For example, a layout captures 3,
        // reset makes it 4, and the queued block answers RESET.
        session.incrementAndGet()
        mainHandler.post {
            if (disposed) {
                complete()
                return@post
            }
            // The launch phase is left as it is, so a snapshot that is showing survives the reset.
            if (launch == LaunchPhase.ShowingSnapshot) {
                // A launch snapshot is showing: keep its islands.
                islands.resetKeepingIslands()
            } else {
                // Dropping the layout here means the next layout starts from an empty shown state.
                islands.destroyAll()
                shown = NILayout.EMPTY
            }
            // Scroll state is cleared in both branches.
            clearScrollSession()
            complete()
        }
    }

    fun bind(webView: WebView?, activity: Activity?) {
        if (disposed) return
        // A null argument keeps the earlier reference, so one of the two can be updated without
        // clearing the other.
        if (webView != null) webViewRef = WeakReference(webView)
        if (activity != null) activityRef = WeakReference(activity)
    }

    /**
     * Installs the native container beside the bound WebView, on the main thread.
     */
    fun ensureContainer() {
        if (disposed) return
        // Off the main thread the call re-posts itself, so container creation and the fields it
        // touches are only changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { ensureContainer() }
            return
        }
        // Repeat calls do nothing once installed; a failed install leaves container null so a
        // later call retries.
        if (container != null) return
        val webView = webViewRef.get() ?: return
        val installed = NativeIslandsContainer.install(
            webView = webView,
            pageClock = pageClock,
            clock = frameClock,
            scrollFollow = scrollFollow,
            onIslandVisibility = islands::setViewportVisible,
        ) ?: return
        container = installed
        // Pause or resume may have happened before the container existed; the remembered state is
        // applied now.
        installed.setResumed(hostResumed)
        // With the container up, a cached launch snapshot can be shown.
        loadLaunchSnapshot()
    }

    // -- Operations -----------------------------------------------------------

    /**
     * Bridge entry for a layout: the envelope is read on the calling thread and
     * applied on the main thread if the session is unchanged.
     */
    fun submitLayout(
        envelope: JSONObject,
        failure: (code: String, message: String) -> Unit,
        complete: (JSONObject) -> Unit,
    ) {
        // Captured before parsing, so a reset during parsing also makes this layout stale.
        val token = session.get()
        val receivedAt = System.nanoTime()
        // A malformed envelope is reported through failure and nothing is posted.
        val layout = NILayoutPayload.read(envelope, failure) ?: return
        postInSession(token, failure) { applyLayout(layout, receivedAt, failure, complete) }
    }

    /** Bridge entry for scroll offsets, applied on the main thread. */
    fun submitScrollOffsets(
        envelope: JSONObject,
        failure: (code: String, message: String) -> Unit,
        complete: () -> Unit,
    ) {
        val token = session.get()
        val receivedAt = System.nanoTime()
        val report = NIOffsetReport.read(envelope, failure) ?: return
        NITrace.offsetQueued(report.sequence, report.layoutSeq)
        postInSession(token, failure) {
            applyOffsets(report, receivedAt, failure, complete)
        }
    }

    /** Bridge entry for an island command, applied on the main thread. */
    fun submitCommand(
        envelope: JSONObject,
        failure: (code: String, message: String) -> Unit,
        complete: () -> Unit,
    ) {
        val token = session.get()
        val command = readCommand(envelope, failure) ?: return
        postInSession(token, failure) { applyCommand(command, failure, complete) }
    }

    /**
     * Hops to the main thread and runs [block] only if the session is still the
     * one [token] was captured in. A stale token answers with a failure instead.
     */
    private fun postInSession(
        token: Long,
        reject: (code: String, message: String) -> Unit,
        block: () -> Unit,
    ) {
        mainHandler.post {
            // The disposed check is left to the apply methods that block calls.
            if (token == session.get()) block()
            else reject("internal_error", RESET)
        }
    }

    /** Scroll offsets sent by the page; rejections are reported as events. */
    fun receiveScrollOffsets(message: String) {
        // This path captures no session token; off the main thread it re-posts itself, so
        // applyOffsets runs on the main thread.
        if (disposed) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { receiveScrollOffsets(message) }
            return
        }
        val receivedAt = System.nanoTime()
        val envelope = parseObject(message) ?: run {
            reportScrollRejected("scroll offsets must be a JSON object")
            return
        }
        // Adapts the two-argument reject shape into a scrollRejected event, dropping the code.
        val rejected = { _: String, reason: String -> reportScrollRejected(reason) }
        val report = NIOffsetReport.read(envelope, rejected) ?: return
        NITrace.offsetQueued(report.sequence, report.layoutSeq)
        applyOffsets(report, receivedAt, rejected)
    }

    /**
     * Direct entry: one JSON request carrying an operation name and payload,
     * answered through [reply] with a JSON result or error.
     */
    fun receiveDirect(message: String, reply: (String) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { receiveDirect(message, reply) }
            return
        }
        // Unparseable input gets an error with no id, since none could be read.
        val call = parseObject(message)
            ?: return reply(directError(null, "invalid_request", "operation payload must be a JSON object"))
        // Any JSON number is accepted and truncated to Long, e.g. 7.9 becomes 7; a missing or
        // non-numeric id is left out of the reply.
        val id = (call.opt("id") as? Number)?.toLong()
        // Checked after reading the id so the disposed error can still carry it.
        if (disposed) {
            return reply(directError(id, "internal_error", DISPOSED))
        }
        val operation = call.opt("operation") as? String
        val arguments = call.optJSONObject("payload")
        if (operation == null || arguments == null) {
            return reply(directError(id, "invalid_request", "operation payload must be an object"))
        }
        val reject = { code: String, message: String -> reply(directError(id, code, message)) }
        // Direct operations run on the main thread with no session token; every outcome,
        // success or failure, is answered once through reply.
        when (operation) {
            "applyLayout" -> {
                val receivedAt = System.nanoTime()
                val layout = NILayoutPayload.read(arguments, reject) ?: return
                applyLayout(layout, receivedAt, reject) { reply(directResult(id, it)) }
            }
            "command" -> {
                val command = readCommand(arguments, reject) ?: return
                applyCommand(command, reject) { reply(directResult(id, JSONObject())) }
            }
            else -> reject("invalid_request", "unknown operation")
        }
    }

    /**
     * Reply shape is {"id": n, "result": {...}}, with id omitted when null.
     */
    private fun directResult(id: Long?, result: JSONObject): String = JSONObject().apply {
        if (id != null) put("id", id)
        put("result", result)
    }.toString()

    /**
     * Reply shape is {"id": n, "error": {"code", "message"}}.
     */
    private fun directError(id: Long?, code: String, message: String): String =
        JSONObject().apply {
            if (id != null) put("id", id)
            put("error", JSONObject().put("code", code).put("message", message))
        }.toString()

    private fun applyLayout(
        layout: NILayout,
        receivedAt: Long,
        reject: (code: String, message: String) -> Unit,
        complete: (JSONObject) -> Unit,
    ) {
        if (disposed) {
            reject("internal_error", DISPOSED)
            return
        }
        // Only layouts that carry sentAt feed the page clock, pairing the page's send time with
        // the native receive time.
        layout.sentAt?.let { pageClock.sample(pageMs = it, nativeNanos = receivedAt) }
        // Install the container first if it is not there yet.
        ensureContainer()
        // Layouts with and without generations cannot mix within one session.
        if (!offsetSession.adopt(versioned = layout.layoutSeq >= 0)) {
            // versioned is derived from layoutSeq >= 0, so a layout with layoutSeq -1 counts as
            // ungenerated.
            reject(
                "invalid_request",
                "layout generation format does not match the rest of this session",
            )
            return
        }
        // A layout the container no longer accepts is acknowledged without being applied.
        val container = this.container
        // With no container the check is skipped and the layout proceeds; the early
        // acknowledgement carries no page time.
        if (container != null && !container.acceptsLayout(layout.layoutSeq)) {
            complete(NativeIslandsCapabilities.layoutAcknowledgement())
            return
        }
        // Active islands need the container installed beside the bound WebView.
        val anyActive = layout.components.any { it.active }
        // "!= true" also fails when there is no container, so active components require an
        // installed container beside the currently bound WebView; layouts with no active component
        // pass.
        if (anyActive && (container?.isBeside(webViewRef.get()) != true)) {
            reject("internal_error",
                "Native Islands could not install its native host because the WebView is not attached.")
            return
        }
        // Layouts arriving while a launch snapshot shows reuse its islands.
        val adoptSnapshot = launch == LaunchPhase.ShowingSnapshot
        // Only the first live layout sets the timestamp, so the launch window counts from it;
        // later layouts keep Live unchanged.
        if (launch !is LaunchPhase.Live) launch = LaunchPhase.Live(System.nanoTime())
        // The stored layout keeps the incoming fields but replaces components with those the
        // island set accepted and scroll containers with the offsets scroll-follow adopted.
        shown = layout.copy(
            components = islands.accept(layout, adoptSnapshot),
            scrollContainers = scrollFollow.layout(layout, holding = offsetSession.holding),
        )
        // Re-reads the field, since ensureContainer above may have installed a container after the
        // local copy was taken.
        this.container?.applyLedger(shown)
        saveLaunchSnapshotIfNeeded()
        NITrace.layoutInstalled(layout.layoutSeq)
        // Deliver offsets held back until this layout.
        this.container?.let(offsetSession::drain)
        complete(NativeIslandsCapabilities.layoutAcknowledgement(
            appliedAt = pageClock.pageTime(nativeNanos = System.nanoTime()),
        ))
    }

    private fun applyOffsets(
        report: NIOffsetReport,
        receivedAt: Long,
        reject: (code: String, message: String) -> Unit,
        complete: () -> Unit = {},
    ) {
        // Traced before the disposed check so dropped offsets show up too.
        NITrace.offsetDequeued(report.sequence, report.layoutSeq)
        // A rejected report still reaches reject, so its sender gets an answer.
        if (disposed) {
            reject("internal_error", DISPOSED)
            return
        }
        // Same clock sampling as layouts, done before delivery so offsets are timed with the fresh
        // sample.
        report.sentAt?.let { pageClock.sample(pageMs = it, nativeNanos = receivedAt) }
        // The container may be null here; the offset session receives it as is together with
        // reject and complete.
        offsetSession.deliver(report, container, reject, complete)
    }

    private fun reportScrollRejected(reason: String) {
        events("scrollRejected", JSONObject().put("reason", reason))
    }

    /**
     * Deeply nested input can overflow org.json's recursive parser, so StackOverflowError is
     * treated like malformed JSON.
     */
    private fun parseObject(message: String): JSONObject? = try {
        JSONObject(message)
    } catch (e: JSONException) {
        null
    } catch (e: StackOverflowError) {
        null
    }

    private fun readCommand(
        envelope: JSONObject,
        reject: (code: String, message: String) -> Unit,
    ): NIIslandCommand? {
        // The casts below throw unless the fields are strings; they are only reached after the
        // validator returns no error.
        NativeIslandsBridgeValidator.validateCommandOperation(envelope)?.let {
            reject(it.code, it.message)
            return null
        }
        return NIIslandCommand(
            island = envelope.opt("island") as String,
            type = envelope.opt("islandType") as String,
            method = envelope.opt("method") as String,
            params = NativeIslandsJson.objectToMap(envelope.opt("params") as? JSONObject ?: JSONObject()),
            instance = NativeIslandsBridgeValidator.commandInstance(envelope),
        )
    }

    private fun applyCommand(
        command: NIIslandCommand,
        reject: (code: String, message: String) -> Unit,
        complete: () -> Unit,
    ) {
        // Checked on the thread that applies, since a dispose may have run after the command was
        // posted.
        if (disposed) {
            reject("internal_error", DISPOSED)
            return
        }
        islands.command(command, reject, complete)
    }

    fun submitReset(
        envelope: JSONObject,
        failure: (code: String, message: String) -> Unit,
        complete: (JSONObject) -> Unit,
    ) {
        // A rejected envelope never bumps the session, so nothing queued is affected.
        NativeIslandsBridgeValidator.validateOperation("reset", envelope)?.let {
            failure(it.code, it.message)
            return
        }
        // reset calls complete even when disposed, so the caller always receives an empty result.
        reset { complete(JSONObject()) }
    }

    // -- Foregrounding --------------------------------------------------------

    /** Resumes the islands and the container; meant for the host's onResume. */
    fun onHostResume() = setHostResumed(true)

    /** Pauses the islands and the container; meant for the host's onPause. */
    fun onHostPause() = setHostResumed(false)

    private fun setHostResumed(resumed: Boolean) {
        // After dispose, lifecycle calls are ignored and hostResumed keeps its last value.
        if (disposed) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { setHostResumed(resumed) }
            return
        }
        // Stored so ensureContainer can apply it to a container installed later.
        hostResumed = resumed
        islands.setHostResumed(resumed)
        container?.setResumed(resumed)
    }

    /**
     * Terminal. Destroys every island, clears the scroll state and uninstalls
     * the container. Idempotent.
     */
    fun dispose() {
        // Hops before checking the flag, so disposed is only ever set on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { dispose() }
            return
        }
        if (disposed) return
        disposed = true
        // Islands are destroyed while the container is still installed, and it is uninstalled
        // afterwards.
        islands.destroyAll()
        clearScrollSession()
        container?.uninstall()
        container = null
    }

    /** Clears the offset session, scroll-follow and page clock state. */
    private fun clearScrollSession() {
        offsetSession.clear()
        scrollFollow.clear()
        pageClock.clear()
    }

    // -- Launch cache ---------------------------------------------------------

    /** Off-thread load when the previous session left a snapshot. */
    private fun loadLaunchSnapshot() {
        // Only a controller that has shown nothing yet loads a snapshot.
        if (launch != LaunchPhase.Waiting) return
        // Without a bound activity there is no context to load from, and no load happens.
        val context = activityRef.get()?.applicationContext ?: return
        val loader = Runnable loader@{
            val snapshot = NativeIslandsLaunchCache.load(context)
                ?: return@loader
            mainHandler.post { showLaunchSnapshot(snapshot) }
        }
        // The cache is read on a new background thread; the result is handed back through the main
        // handler.
        Thread(loader, "NativeIslandsLaunchCache").start()
    }

    /** Mounts the cached launch snapshot while nothing else is shown yet. */
    private fun showLaunchSnapshot(snapshot: NativeIslandsLaunchCache.Snapshot) {
        // Re-checked because a dispose or a live layout may have landed while the background load
        // ran.
        if (disposed || container == null) return
        if (launch != LaunchPhase.Waiting) return
        if (!islands.isEmpty) return
        // The lambda passed to mountSnapshot clears the stored cache when mountSnapshot invokes
        // it; if nothing is restored the phase stays Waiting.
        val restored = islands.mountSnapshot(snapshot) {
            NativeIslandsLaunchCache.clear(activityRef.get()?.applicationContext)
        }.ifEmpty { return }
        val shownIds = restored.mapTo(HashSet()) { it.id }
        // Keeps the cached order but drops ids that did not restore; order [a, b, c] with a and c
        // restored gives [a, c].
        val order = snapshot.order.filter { it in shownIds }
        this.shown = NILayout(
            components = restored,
            order = order,
            canvasColor = snapshot.canvasColor,
        )
        container?.applyLedger(this.shown)
        // Later layouts see this phase and reuse the snapshot's islands instead of recreating
        // them.
        launch = LaunchPhase.ShowingSnapshot
    }

    /** Saves the shown layout to the launch cache while inside the launch
     *  window; posted, so several layouts in one turn are saved once. */
    internal fun saveLaunchSnapshotIfNeeded() {
        // Coalesces saves and skips them outside Live or past the window.
        if (launchSaveQueued) return
        if (!inLaunchWindow()) return
        launchSaveQueued = true
        // The save runs on a later turn, so it stores whatever layout is shown then, not the one
        // that queued it.
        mainHandler.post {
            launchSaveQueued = false
            // The window is checked again because time has passed and a dispose may have happened
            // since queuing.
            if (disposed || !inLaunchWindow()) return@post
            NativeIslandsLaunchCache.save(
                context = activityRef.get()?.applicationContext,
                layout = shown,
                properties = islands::properties,
            )
        }
    }

    /** True while the live phase is still within the launch-cache window. */
    private fun inLaunchWindow(): Boolean {
        // Waiting and ShowingSnapshot are never inside the window.
        val live = launch as? LaunchPhase.Live ?: return false
        return NativeIslandsLaunchCache.inLaunchWindow(
            liveSinceNanos = live.sinceNanos,
            nowNanos = System.nanoTime(),
        )
    }

    /**
     * Moves from Waiting to ShowingSnapshot or Live, and from ShowingSnapshot to Live on the first
     * layout; Live is never left, and reset does not change the phase.
     */
    private sealed interface LaunchPhase {
        /** No layout or snapshot shown yet. */
        data object Waiting : LaunchPhase

        /** Real layouts are applied; the launch window runs from
         *  [sinceNanos]. */
        data class Live(val sinceNanos: Long) : LaunchPhase

        /** A cached launch snapshot is shown. */
        data object ShowingSnapshot : LaunchPhase
    }

    companion object {
        /**
         * Messages sent as internal_error when a call meets a disposed controller or a bumped
         * session.
         */
        private const val DISPOSED = "Native Islands controller is disposed."
        private const val RESET =
            "Native Islands session was reset before this operation arrived."
    }
}
