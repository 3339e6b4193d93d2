/*
 * Hosts native views over and under a WebView so they track page islands described by a layout
 * ledger. The container sits directly above the WebView and a private underlay directly below it;
 * a pre-draw listener keeps both adjacent, aligned and clipped to the WebView, and repositions
 * every host when size, document scroll or zoom changes. applyLedger installs a layout, lays out
 * and stacks hosts, then places them. Bridge scroll reports, native flings and a frame loop for
 * running motions reposition only the hosts they affect. install must run first, because most
 * methods return early without an attachment, and uninstall reverses it.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

internal class NativeIslandsContainer(
    context: Context,
    private val clock: NIFrameClock,
    private val scrollFollow: NIScrollFollow,
) : FrameLayout(context), NIIslandStage {
    /**
     * Hosts keyed by island id. Stacking comes from layout.order in applyOrder, not from this
     * map's insertion order.
     */
    private val hosts = LinkedHashMap<String, NativeIslandHost>()
    /**
     * Replaced only through install, so components always indexes the same layout.
     */
    private var layout = NILayout.EMPTY
    private var components: Map<String, IslandComponent> = emptyMap()
    /**
     * Last document offset from a bridge report. While null, the next report carrying an offset
     * counts as a document move in applyScrollOffsets.
     */
    private var bridgeDocumentOffsetY: Float? = null
    /**
     * Fed the layout's document scroll range; documentScrollOf uses it to turn raw WebView scroll
     * into the scroll used for placement.
     */
    private val documentScroll = NIDocumentScroll()
    // Inner scroll containers of the installed layout, stepped by bridge reports and native flings.
    internal val scrollers = NIInnerScrollState()
    /**
     * Passed to NIHostPlacement together with the visibility callback; forget and removeAllIslands
     * drop ids from it.
     */
    private val visibleIds = HashSet<String>()
    /**
     * Window-pixel system gesture insets, refreshed by the insets listener set in attach.
     */
    private var systemGestureInsets = NISystemGestureInsets()

    /**
     * State bound to one attached WebView. originalBackground is captured before compositing can
     * make the WebView transparent; initialWebScale is the zoom at attach time, and later zoom is
     * measured relative to it.
     */
    private class Attachment(
        val webView: WebView,
        val pageClock: NIPageClock,
        val onIslandVisibility: (webId: String, visible: Boolean) -> Unit,
        val originalBackground: android.graphics.drawable.Drawable?,
        val initialWebScale: Float,
        val preDraw: ViewTreeObserver.OnPreDrawListener,
    )
    /**
     * Null before attach and after uninstall, so touch, scroll and placement calls become no-ops.
     */
    private var attachment: Attachment? = null
    // The canvas colour currently painted by the underlay, if any.
    private var underlayArgb: Int? = null
    // Last finger position in CSS pixels, for dragged motions.
    private var touch: Pair<Float, Float>? = null

    private fun getWebView(): WebView? = attachment?.webView

    private val density = resources.displayMetrics.density

    private val fingers = NIFingerTracker()
    /**
     * The lambdas read state at call time, so they always see the current WebView, zoom and scroll
     * containers.
     */
    internal val fingerScroll = NIFingerScroll(
        context,
        clock,
        scrollFollow,
        { frameTimeNanos -> pageTime(frameTimeNanos) },
        { getWebView()?.let { cssScale(it) } },
        { scrollers.container(it) },
        { stepScrollOffsets(listOf(it)) },
    )

    // Routes touches between the WebView and the islands.
    private val touches = NITouchRouter(
        ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
    ) { ev -> fingers.trackFinger(ev) { x, y -> scrollerAt(x, y) }; fingerScroll.touch(ev) { x, y -> scrollerAt(x, y) }; followTouch(ev) }

    companion object {
        // Attaches a container beside the WebView; null if the WebView has no parent group yet.
        fun install(
            webView: WebView,
            pageClock: NIPageClock,
            clock: NIFrameClock,
            scrollFollow: NIScrollFollow,
            onIslandVisibility: (webId: String, visible: Boolean) -> Unit,
        ): NativeIslandsContainer? {
            // keepBeside needs a parent group to insert both layers, so no container is created
            // without one.
            if (webView.parent !is ViewGroup) return null
            return NativeIslandsContainer(webView.context, clock, scrollFollow).also {
                it.attach(webView, pageClock, onIslandVisibility)
            }
        }
    }

    /**
     * True only when both views share the same non-null parent.
     */
    fun isBeside(webView: WebView?): Boolean =
        webView != null && parent != null && parent === webView.parent

    // The underlay sits directly below the WebView and this container directly above it.
    private fun attach(
        webView: WebView,
        pageClock: NIPageClock,
        onIslandVisibility: (webId: String, visible: Boolean) -> Unit
    ) {
        // Runs before every draw of the tree: it restores layer order if views were moved, follows
        // WebView translation, and does a full reposition only when the viewport changed;
        // returning true lets the draw continue.
        val callback = ViewTreeObserver.OnPreDrawListener {
            keepBeside(webView)
            alignWith(webView)
            if (viewportChanged(webView)) repositionAll(webView)
            true
        }
        attachment = Attachment(
            webView, pageClock, onIslandVisibility, webView.background,
            currentWebScale(webView), callback,
        )
        // Inserted once immediately so the layers exist before the first pre-draw.
        keepBeside(webView)
        webView.viewTreeObserver.addOnPreDrawListener(callback)
        // Records gesture insets for swipe-axis checks in islandsAt and returns the insets
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val s = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
            systemGestureInsets = NISystemGestureInsets(s.left.toFloat(), s.top.toFloat(), s.right.toFloat(), s.bottom.toFloat())
            insets
        }
        // Asks for insets now rather than waiting for the next window change.
        ViewCompat.requestApplyInsets(this)
    }

    /**
     * Example: WebView at index 3, underlay at 2 and container at 4 returns early; any other
     * arrangement removes both layers and reinserts them.
     */
    private fun keepBeside(webView: WebView) {
        val group = webView.parent as? ViewGroup ?: return
        val webIndex = group.indexOfChild(webView)
        if (underlay.parent === group && parent === group &&
            group.indexOfChild(underlay) == webIndex - 1 && group.indexOfChild(this) == webIndex + 1
        ) return
        (underlay.parent as? ViewGroup)?.removeView(underlay)
        (parent as? ViewGroup)?.removeView(this)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Inserting at the WebView's index pushes the WebView up by one, so the next line
        // recomputes its index before placing the container after it.
        group.addView(underlay, group.indexOfChild(webView), params)
        group.addView(this, group.indexOfChild(webView) + 1, ViewGroup.LayoutParams(params))
    }

    /**
     * Translation puts each layer's origin on the WebView's visual top-left even when their layout
     * positions differ. Example: WebView left 0, translationX 20, layer left 0 gives translationX
     * 20.
     */
    private fun alignWith(webView: WebView) {
        listOf(this, underlay).forEach { v ->
            v.translationX = webView.left + webView.translationX - v.left
            v.translationY = webView.top + webView.translationY - v.top
            val bounds = v.clipBounds
            // A new clip Rect is assigned only when the WebView size changed, not on every
            // pre-draw.
            if (bounds == null || bounds.right != webView.width || bounds.bottom != webView.height) {
                v.clipBounds = Rect(0, 0, webView.width, webView.height)
            }
        }
    }

    /** Detaches from the WebView, restores its background and removes both layers from the tree. */
    fun uninstall() {
        // Finger tracking and scrolling stop first because their callbacks read the attachment.
        fingers.release()
        fingerScroll.stop()
        attachment?.let { attached ->
            val vto = attached.webView.viewTreeObserver
            // A dead observer cannot have listeners removed, so removal is only attempted while it
            // is alive.
            if (vto.isAlive) vto.removeOnPreDrawListener(attached.preDraw)
            attached.webView.background = attached.originalBackground
        }
        attachment = null
        ViewCompat.setOnApplyWindowInsetsListener(this, null)
        // Runs after attachment is cleared, so its composite(false) returns early; the background
        // was already restored above.
        removeAllIslands()
        touches.clear()
        underlay.background = null
        (underlay.parent as? ViewGroup)?.removeView(underlay)
        (parent as? ViewGroup)?.removeView(this)
    }

    override val viewContext: Context get() = context

    override fun setIslandView(
        id: String,
        view: View,
        accessibility: NativeIslandAccessibility,
        protectedSurface: Boolean
    ) {
        // Reusing the host keeps its place and layer; detaching first stops a touch in progress
        // from continuing into the replaced view.
        val existing = hosts[id]
        if (existing != null) {
            touches.detach(existing)
            existing.replace(view, protectedSurface)
            return
        }
        val host = NativeIslandHost(context, view, accessibility, protectedSurface)
        hosts[id] = host
        // A new host starts at the bottom with a 1×1 size until the next applyLedger lays it out
        // and stacks it.
        addView(host, 0, LayoutParams(1, 1))
    }

    override fun removeIsland(id: String) {
        hosts.remove(id)?.let {
            touches.detach(it)
            (it.parent as? ViewGroup)?.removeView(it)
        }
        forget(id)
    }

    /**
     * The host moves to the new id and the old id leaves the layout; the host is placed again once
     * a ledger names the new id.
     */
    override fun transferIsland(oldId: String, newId: String) {
        if (oldId == newId) return
        // Without a host for oldId only the layout entry is dropped.
        hosts.remove(oldId)?.let { hosts[newId] = it }
        forget(oldId)
    }

    override fun removeAllIslands() {
        hosts.values.toList().forEach { host ->
            touches.detach(host)
            (host.parent as? ViewGroup)?.removeView(host)
        }
        hosts.clear()
        visibleIds.clear()
        // Clearing the layout makes later placement and hit tests find no components.
        install(NILayout.EMPTY)
        motionFrames.cancel() // stop the frame loop — no orphan ticks on a removed host
        fingerScroll.stop() // a drag still alive for a scroller we are about to forget
        scrollers.clear()
        bridgeDocumentOffsetY = null
        documentScroll.update(null)
        // Restores the WebView's own background and clears the underlay, if still attached.
        composite(false)
    }

    /**
     * Every layout change goes through here so components never lags behind layout.
     */
    private fun install(next: NILayout) {
        layout = next
        components = next.components.associateBy { it.id }
    }

    /** Drops one island from the installed layout. */
    private fun forget(id: String) {
        // Also removes the id from order, exclusions, cutouts and tints, so hit tests and motion
        // checks no longer see it.
        visibleIds.remove(id)
        install(
            layout.copy(
                components = layout.components.filterNot { it.id == id },
                order = layout.order.filterNot { it == id },
                exclusions = layout.exclusions - id,
                cutouts = layout.cutouts - id,
                tints = layout.tints - id,
            )
        )
    }

    /** Whether a ledger with [layoutSeq] is newer than the installed one; negative sequences are always accepted. */
    fun acceptsLayout(layoutSeq: Long): Boolean =
        layoutSeq < 0L || layoutSeq > installedLayoutSeq

    /**
     * Example: with layout 5 installed, sequence 5 is ignored, 6 is applied and -1 is always
     * applied. Scroll topology is replaced before hosts are laid out, and stacking happens before
     * placement, so repositionAll sees the final parents and containers.
     */
    fun applyLedger(next: NILayout) {
        if (!acceptsLayout(next.layoutSeq)) return
        install(next)
        documentScroll.update(next.documentScrollRange)
        scrollers.replaceTopology(next.scrollContainers, next.offsetSeq)
        // Without scroll containers the old bridge offset is dropped, so the next reported
        // document offset triggers a full reposition.
        if (next.scrollContainers.isEmpty()) bridgeDocumentOffsetY = null
        // An offset the live finger scroll yields after relayout is stepped into the scrollers;
        // repositionAll below places hosts for it.
        fingerScroll.laidOut()?.let { scrollers.step(listOf(it)) }
        hosts.forEach { (id, host) ->
            val comp = components[id]
            val rect = comp?.shownRect
            // Hosts without a component or a shown rect are stowed and lose any touch routed to
            // them.
            if (comp == null || rect == null) { touches.detach(host); host.stow(); return@forEach }
            layOut(comp, rect, host)
        }
        applyOrder()
        getWebView()?.let { repositionAll(it) }
        followMotions()
        // The underlay composites only while some active component lives in the underlay plane.
        composite(next.components.any { it.active && it.plane == NIHostPlane.UNDERLAY })
    }

    private fun layOut(component: IslandComponent, rect: IslandRect, host: NativeIslandHost) {
        NIHostPlacement.layOut(host, component, rect, density)
    }

    // Moves each host into its plane's layer and stacks them in ledger order.
    private fun applyOrder() {
        // For each plane, the hosts of that plane in ledger order; ids without a host are skipped.
        listOf(NIHostPlane.UNDERLAY to underlay, NIHostPlane.OVERLAY to this).forEach { (plane, parent) ->
            val expected = layout.order.mapNotNull { id ->
                if (components[id]?.plane != plane) return@mapNotNull null
                hosts[id]
            }
            // Reparented hosts keep a copy of their layout params.
            expected.forEach { host -> if (host.parent != parent) { (host.parent as? ViewGroup)?.removeView(host); parent.addView(host, LayoutParams(host.layoutParams)) } }
            // Already the topmost children in the right order: nothing to restack.
            val start = parent.childCount - expected.size
            // Example: 5 children and 2 expected hosts gives start 3; if children 3 and 4 are
            // those hosts in order, nothing moves. Otherwise each is brought to front in turn, so
            // the last in order ends topmost.
            if (start >= 0 && expected.indices.all { parent.getChildAt(start + it) === expected[it] }) return@forEach
            expected.forEach(parent::bringChildToFront)
        }
    }

    /**
     * True when any container on the scroll path runs one of the motions.
     */
    private fun movesWithScroller(motions: Set<String>, paths: List<String>): Boolean =
        paths.any { path -> scrollers.container(path)?.motionPath?.any { motions.contains(it) } == true }

    private fun movesWithRegion(motions: Set<String>, region: NIRegion): Boolean =
        region.motionPath.any { motions.contains(it) } || movesWithScroller(motions, region.scrollPath)

    private fun pageTime(frameTimeNanos: Long): Double? =
        attachment?.pageClock?.pageTime(frameTimeNanos)

    /**
     * Only down and move events update the position; the first pointer is used.
     */
    private fun followTouch(event: MotionEvent) {
        val webView = getWebView() ?: return
        if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_MOVE) return
        val s = cssScale(webView)
        // Example: x of 300 device pixels at a CSS scale of 3 stores 100.
        touch = event.getX(0) / s to event.getY(0) / s
        val dragged = layout.motions.filterValues { it.dragged }.keys
        // Only hosts following a dragged motion are repositioned for the new finger position.
        if (dragged.isNotEmpty()) repositionHosts(hosts.keys.filter { movesWith(it, dragged) }, projection(webView))
    }

    /** Applies one bridge offset report; offsets for another layout or for unknown
     *  containers are rejected as future or stale. */
    fun applyScrollOffsets(
        report: NIOffsetReport,
        follow: (List<NIScrollOffset>) -> List<NIScrollOffset> = { it },
    ): NIScrollOffsetResult {
        val offsets = report.offsets
        val documentOffsetY = report.documentOffsetY
        // A report for a newer layout gives null here and is returned as Future; offsets for
        // unknown containers are dropped.
        val blessed = offsetsForLayout(offsets, report.layoutSeq, installedLayoutSeq) { scrollers.container(it) != null } ?: return NIScrollOffsetResult.Future
        // A report whose every offset was dropped is Stale; an empty report still passes.
        if (blessed.isEmpty() && offsets.isNotEmpty()) return NIScrollOffsetResult.Stale
        var changedScrollIds: Set<String> = emptySet()
        val webView = getWebView()
        // The block maps admitted offsets through follow and the finger-scroll display. Changed
        // ids are those whose committed offset differs from the container's offset as it stands
        // when the block runs.
        val result = scrollers.apply(report.sequence, blessed) { admitted ->
            val followed = follow(admitted)
            fingerScroll.check(report); followed.map(fingerScroll::shown).also { committed ->
                changedScrollIds = committed.mapNotNullTo(HashSet()) { offset ->
                    scrollers.container(offset.id)?.takeIf { it.offsetX != offset.x || it.offsetY != offset.y }?.id
                }
            }
        }
        if (result != NIScrollOffsetResult.Applied) return result
        // True when the report has a document offset different from the last one, including the
        // first after a reset.
        val documentMoved = documentOffsetY != null && bridgeDocumentOffsetY != documentOffsetY
        documentOffsetY?.let { bridgeDocumentOffsetY = it }
        report.documentScrollRange?.let(documentScroll::update)
        // Without a WebView the offsets are recorded but nothing is repositioned.
        if (webView == null) return result
        // A full reposition covers the scroll-affected hosts, so the narrower path runs only
        // otherwise.
        if (documentMoved || viewportChanged(webView)) {
            repositionAll(webView)
        } else if (changedScrollIds.isNotEmpty()) {
            repositionScrollAffected(changedScrollIds, webView)
        }
        return result
    }

    /** Steps inner scroll offsets that do not come from a bridge report, such as a native fling. */
    fun stepScrollOffsets(offsets: List<NIScrollOffset>) {
        // Unlike the bridge path, nothing is stepped while detached.
        val webView = getWebView() ?: return
        val displayed = offsets.map { fingerScroll.shown(it) }
        val changed = scrollers.step(displayed)
        if (changed.isNotEmpty()) repositionScrollAffected(changed, webView)
    }

    private fun repositionScrollAffected(changedScrollIds: Set<String>, webView: WebView) {
        // Tint and blur regions are merged per island so one check covers both.
        val islandRegions = (layout.tints.keys + layout.blurs.keys).associateWith { id ->
            (layout.tints[id].orEmpty()) + (layout.blurs[id].orEmpty())
        }
        val affectedIds = islandsAffectedByScrollOffsets(changedScrollIds, components, layout.cutouts, islandRegions) { id -> scrollers.container(id)?.scrollPath }
        // Motions that follow any changed scroller; hosts moving with them are repositioned too.
        val runningPaths = layout.motions.filterValues { motion -> changedScrollIds.any { motion.followsScroll(it) } }.keys
        val motionAffectedIds = if (runningPaths.isEmpty()) emptyList() else hosts.keys.filter { movesWith(it, runningPaths) }
        repositionHosts(affectedIds + motionAffectedIds, projection(webView))
    }

    /**
     * Mirrors whether the WebView background is currently transparent.
     */
    private var compositing = false
    private val underlay = object : FrameLayout(context) {
        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            // A child in the underlay that claims the gesture marks it claimed in the router, the
            // same way a child of this container does.
            if (disallowIntercept) touches.claim()
            super.requestDisallowInterceptTouchEvent(disallowIntercept)
        }
    }

    // While underlay islands are active the WebView turns transparent and the underlay
    // paints the canvas colour, or the WebView's own background when there is none.
    private fun composite(active: Boolean) {
        // The lambda below builds a separate drawable from the original's constant state so one
        // instance is not shared by two views; without constant state the original itself is used.
        val attachment = attachment ?: return
        // A fresh copy of the WebView's original background.
        val original: () -> Drawable? = {
            attachment.originalBackground?.constantState?.newDrawable(resources)?.mutate()
                ?: attachment.originalBackground
        }
        // The WebView background changes only when compositing switches on or off.
        if (active != compositing) {
            compositing = active
            val webView = attachment.webView
            if (active) webView.setBackgroundColor(Color.TRANSPARENT)
            else webView.background = original()
        }
        // Null when inactive or when the layout has no canvas colour, which falls back to the
        // original background.
        val argb = if (active) layout.getCanvasArgb() else null
        // Example: active with an unchanged colour and an existing underlay background skips the
        // update.
        if (active != (underlay.background != null) || argb != underlayArgb) {
            underlayArgb = argb
            underlay.background = when {
                !active -> null
                argb != null -> ColorDrawable(argb)
                else -> original()
            }
        }
    }

    private fun currentWebScale(webView: WebView): Float {
        val s = webView.scale
        // NaN, infinite, zero or negative zoom falls back to 1.
        return if (s.isInfinite() || s.isNaN() || s <= 0f) 1f else s
    }

    private fun documentScrollOf(webView: WebView): Pair<Float, Float> {
        val rawX = webView.scrollX
        val rawY = webView.scrollY
        // The third argument is true when zoom differs from the initial zoom. Example: initial 2,
        // now 2.5 gives 0.25, well above 0.0001.
        val scale = currentWebScale(webView)
        return documentScroll.shown(
            rawX,
            rawY,
            abs(scale / (attachment?.initialWebScale ?: 1f) - 1f) > 0.0001f,
        )
    }

    // Device pixels per CSS pixel at the current zoom.
    private fun cssScale(webView: WebView): Float = density * currentWebScale(webView) / (attachment?.initialWebScale ?: 1f)

    // The viewport the hosts were last placed for.
    private class Viewport(
        val width: Int,
        val height: Int,
        val scrollX: Float,
        val scrollY: Float,
        val webScale: Float,
    )
    /**
     * Null until the first repositionAll, so viewportChanged reports a change until then.
     */
    private var placedFor: Viewport? = null

    // Repositions hosts that follow running motions each frame while any motion runs.
    private val motionFrames = NIFrameLoop(clock) { clockNanos ->
        val webView = getWebView() ?: return@NIFrameLoop false
        val active = motionsRunningAfter(clockNanos)
        // The union with the previous set gives motions that just ended one final placement; the
        // loop continues only while some motion still runs.
        val nowRunning = runningMotions + active
        runningMotions = active
        repositionHosts(hosts.keys.filter { movesWith(it, nowRunning) }, projection(webView, clockNanos))
        active.isNotEmpty()
    }
    private var runningMotions: Set<String> = emptySet()
    /**
     * While false the motion loop is cancelled.
     */
    private var resumed = true

    val installedLayoutSeq: Long get() = layout.layoutSeq

    /**
     * Every resume repositions; the forced redraw happens only on a paused-to-resumed change.
     */
    fun setResumed(resumed: Boolean) {
        val wasResumed = this.resumed
        this.resumed = resumed
        if (resumed) getWebView()?.let { repositionAll(it) }
        if (resumed && !wasResumed) getWebView()?.let(::redrawWhenShown)
        followMotions()
    }

    // Forces one draw of the WebView once its next visual state is ready.
    private fun redrawWhenShown(view: WebView) {
        view.postVisualStateCallback(0L, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                // Ignored if paused again or another WebView is attached since posting.
                if (!resumed || getWebView() !== view) return
                // Drawing into a throwaway 1×1 bitmap runs the WebView's draw once off screen;
                // invalidate then schedules a normal draw.
                view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                view.invalidate()
            }
        })
    }

    private fun followMotions() {
        // Recomputed from the clock so the loop starts or stops to match the current layout and
        // pause state.
        runningMotions = motionsRunningAfter(clock.now())
        if (resumed && runningMotions.isNotEmpty()) motionFrames.post() else motionFrames.cancel()
    }

    /**
     * Empty when there is no page time, which stops the loop.
     */
    private fun motionsRunningAfter(frameTimeNanos: Long): Set<String> =
        pageTime(frameTimeNanos)?.let { t ->
            layout.motions.filterValues { it.runsAfter(NIMotionTime(t)) }.keys
        } ?: emptySet()

    // Whether the island, its clips or its cutout, tint and blur regions follow any of [motions].
    private fun movesWith(id: String, motions: Set<String>): Boolean {
        // Ids missing from the layout never move.
        val component = components[id] ?: return false
        if (component.motionPath.any { it in motions }) return true
        if (movesWithScroller(motions, component.scrollPath)) return true
        if (component.clips.any { region -> movesWithRegion(motions, region) }) return true
        return layout.cutouts[id].orEmpty().any { region -> movesWithRegion(motions, region) } ||
            layout.tints[id].orEmpty().any { region -> movesWithRegion(motions, region) } ||
            layout.blurs[id].orEmpty().any { region -> movesWithRegion(motions, region) }
    }

    /**
     * Coordinates are container pixels; the id of the scrollable container whose projected bounds
     * contain the point.
     */
    private fun scrollerAt(x: Float, y: Float): String? {
        val webView = getWebView() ?: return null
        val projection = projection(webView)
        return scrollers.scrollableAt { projection.scroller(it).contains(x, y) }?.id
    }

    private fun islandsAt(event: MotionEvent): Sequence<NIIslandTouch> {
        val webView = getWebView() ?: return emptySequence()
        return targetsAt(event.x, event.y, projection(webView)).map { id ->
            val c = components.getValue(id)
            val scrollports = scrollers.scrollports(c.scrollPath)
            // Page islands scroll vertically with the page whenever the WebView can.
            val page = c.coordinateSpace != NICoordinateSpace.VIEWPORT &&
                (webView.canScrollVertically(1) || webView.canScrollVertically(-1))
            // Ranges of 0.5 pixels or less count as not scrollable on that axis.
            NIIslandTouch(
                hosts.getValue(id),
                scrollports.any { it.scrollRangeX > MIN_SCROLL_RANGE },
                page || scrollports.any { it.scrollRangeY > MIN_SCROLL_RANGE },
                localSystemGestureInsets(webView).swipeAxes(event.x, event.y, webView.width.toFloat(), webView.height.toFloat()),
            )
        }
    }

    // The system gesture insets that overlap the WebView's bounds in the window.
    private fun localSystemGestureInsets(webView: WebView): NISystemGestureInsets {
        // Window coordinates match the insets, which are window-relative.
        val position = IntArray(2); webView.getLocationInWindow(position)
        val root = rootView; val x = position[0]; val y = position[1]
        return systemGestureInsets.within(x.toFloat(), y.toFloat(), (x + webView.width).toFloat(), (y + webView.height).toFloat(), root.width.toFloat(), root.height.toFloat())
    }

    // Interactive islands under the point, topmost first; stops at the first non-interactive
    // or excluded one.
    private fun targetsAt(x: Float, y: Float, projection: NIScreenProjection): Sequence<String> = sequence {
        // Reversed order visits the topmost island first.
        layout.order.asReversed().forEach { id ->
            val host = hosts[id] ?: return@forEach
            val component = components[id] ?: return@forEach
            val rect = component.shownRect ?: return@forEach
            // Hidden, culled or fully transparent islands are passed over and do not block those
            // beneath.
            if (host.visibility != View.VISIBLE || host.isCulled || host.alpha == 0f || host.islandAlpha == 0f) return@forEach
            if (!projection.drawn(component, rect).covers(x, y)) return@forEach
            if (projection.scrollports(component.scrollPath).any { !it.contains(x, y) }) return@forEach
            if (component.clips.any { !projection.region(it).covers(x, y) }) return@forEach
            // Exclusion regions of faded-out motions are ignored.
            val excluded = layout.exclusions[id].orEmpty().any { !projection.fadedOut(it.motionPath) && projection.region(it).covers(x, y) }
            // A non-interactive or excluded island ends the search. Example: with order a, b, c
            // and a non-interactive c under the point, nothing is yielded even if a covers it.
            if (!component.interactive || excluded) return@sequence
            yield(id)
        }
    }

    private fun viewportChanged(webView: WebView): Boolean {
        // Never placed counts as changed.
        val placed = placedFor ?: return true
        return webView.width != placed.width || webView.height != placed.height ||
            documentScrollOf(webView) != (placed.scrollX to placed.scrollY) ||
            abs(currentWebScale(webView) - placed.webScale) > 0.0001f
    }

    // A snapshot of the current viewport, scroll and motion state for placement and hit testing.
    private fun projection(webView: WebView, frameTimeNanos: Long = clock.now()): NIScreenProjection {
        val document = documentScrollOf(webView)
        return NIScreenProjection(cssScale(webView), document.first, document.second, webView.width.toFloat(), webView.height.toFloat(), scrollers, layout.motions, pageTime(frameTimeNanos), touch)
    }

    private fun repositionAll(webView: WebView, frameTimeNanos: Long = clock.now()) {
        val document = documentScrollOf(webView)
        // Recording the viewport first makes later viewportChanged checks compare against this
        // placement.
        placedFor = Viewport(webView.width, webView.height, document.first, document.second, currentWebScale(webView))
        repositionHosts(hosts.keys, projection(webView, frameTimeNanos))
    }

    // Culled hosts lose any touch routed to them.
    private fun repositionHosts(ids: Iterable<String>, projection: NIScreenProjection) {
        NIHostPlacement.repositionHosts(
            ids,
            hosts,
            components,
            layout,
            projection,
            density,
            visibleIds,
            attachment?.onIslandVisibility,
        )
        // Checked after placement, since placement decides culling.
        ids.forEach { id ->
            val host = hosts[id] ?: return@forEach
            if (host.isCulled) touches.detach(host)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val webView = getWebView() ?: return false
        // A down with no hosts, or outside the WebView's bounds, returns false so the touch falls
        // to the views beneath.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && (
                hosts.isEmpty() ||
                    event.x < 0f || event.y < 0f ||
                    event.x >= webView.width || event.y >= webView.height
                )
        ) return false
        return touches.dispatch(event, webView) { islandsAt(event) }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // A descendant claiming the gesture is reported to the router before the normal handling.
        if (disallowIntercept) touches.claim()
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    // The finger's scroll velocity for a scroller, mapped into its content space; null without a tracked finger.
    fun fingerScrollVelocity(scrollerId: String): Pair<Float, Float>? {
        val webView = getWebView() ?: return null
        val (nativeX, nativeY) = fingers.fingerScrollVelocity(scrollerId, cssScale(webView)) ?: return null
        // Without a linear mapping the native velocity is returned unchanged; otherwise its
        // inverse maps the velocity into the scroller's content space.
        val linear = scrollers.container(scrollerId)?.linear?.inverted()
            ?: return nativeX to nativeY
        return linear.mapX(nativeX, nativeY) to linear.mapY(nativeX, nativeY)
    }
}
