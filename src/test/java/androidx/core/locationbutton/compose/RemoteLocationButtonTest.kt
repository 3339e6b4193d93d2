/*
 * Robolectric tests for RemoteLocationButton, driven through a small Button wrapper that fixes its
 * size at 100 x 40 dp and supplies the provider through LocalLocationButtonProvider. Each test
 * composes into a ComponentActivity with show, changes state values, then reads what reached the
 * location-button service from the LocationButton log tag through sent. Providers that extend
 * LocationButtonProvider either record each openSession call or hold it back, so tests can reach
 * the request and client objects or choose when a session answers. The view shadows named in
 * Config supply the surface view and ShadowShownViewHost.shown, which tests click.
 */
package androidx.core.locationbutton.compose

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.app.permissionui.LocationButtonClient
import android.app.permissionui.LocationButtonProvider
import android.app.permissionui.LocationButtonRequest
import android.os.IBinder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostSurfaceView::class, ShadowShownViewHost::class])
class RemoteLocationButtonTest {
    /**
     * Filled by recorder in call order; tests expecting one session use single(), which fails if a
     * change reopened the session.
     */
    private val requests = mutableListOf<LocationButtonRequest>()
    private val clients = mutableListOf<LocationButtonClient>()

    /** The stand-in's provider, recording each request and client it is handed. */
    private val recorder by lazy {
        object : LocationButtonProvider(RuntimeEnvironment.getApplication()) {
            override fun openSession(
                activity: Activity, hostToken: IBinder, displayId: Int, request: LocationButtonRequest,
                executor: Executor, client: LocationButtonClient,
            ) {
                requests += request
                clients += client
                // After recording, the call is passed on, so the session still opens and the log
                // still shows openSession.
                super.openSession(activity, hostToken, displayId, request, executor, client)
            }
        }
    }

    @Composable
    private fun Button(
        strokeWidth: Dp = 2.dp,
        strokeColor: Color = Color.Black,
        radius: Dp = 8.dp,
        background: Color = Color.White,
        textType: Int = 0,
        padding: PaddingValues = PaddingValues(8.dp),
        provider: LocationButtonProvider? = recorder,
        onError: (Throwable) -> Unit = {},
        onPermissionResult: (Boolean) -> Unit = {},
    ) = CompositionLocalProvider(LocalLocationButtonProvider provides provider) {
        // Arguments go positionally: the one radius fills both corner radius and pressed corner
        // radius, and Color.Black serves as both icon tint and text color, matching cornerRadius,
        // pressedCornerRadius, iconTint and textColor in the first test's expected request.
        RemoteLocationButton(
            Modifier.size(100.dp, 40.dp), background, strokeColor, strokeWidth, radius, radius,
            Color.Black, textType, Color.Black, padding, 0, onError, onPermissionResult,
        )
    }

    /**
     * setup brings the activity to resumed before the content is set; the idle lets the first
     * composition and its effects run.
     */
    private fun show(content: @Composable () -> Unit): ActivityController<ComponentActivity> =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
            it.get().setContent(content = content)
            idle()
        }

    /**
     * Advances the paused main looper by 100 ms and runs what falls due, so posted and slightly
     * delayed work completes.
     */
    private fun idle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /** What the location-button service received since the last call, from its log. */
    private fun sent(): List<String> {
        idle()
        // Idling first lets pending work reach the log; clearing afterwards makes the next call
        // return only newer lines.
        return ShadowLog.getLogsForTag("LocationButton").map { it.msg }.also { ShadowLog.clear() }
    }

    /**
     * Depth-first: the view itself if it is a SurfaceView, otherwise the first one found among its
     * children in order, or null.
     */
    private fun View.surfaceView(): SurfaceView? = this as? SurfaceView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).surfaceView() } }

    @Test
    fun opensFromItsStylingShowsTheSurfaceSendsChangesForwardsResultsAndClosesOnDispose() {
        val strokeWidth = mutableStateOf(2.dp)
        val results = mutableListOf<Boolean>()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION)
        val activity = show {
            Button(strokeWidth = strokeWidth.value, provider = null, onPermissionResult = { results += it })
        }
        // With no provider given, the full request is still logged, each styling value spelled
        // out: colors as ARGB hex, the radii as 8.0.
        assertEquals(
            listOf("openSession display=0 LocationButtonRequest{100x40 padding=8,8,8,8 background=#ffffffff " +
                "strokeWidth=2 strokeColor=#ff000000 cornerRadius=8.0 pressedCornerRadius=8.0 " +
                "iconTint=#ff000000 textType=0 textColor=#ff000000}"),
            sent(),
        )
        // A set mSurfacePackage on the surface view shows the opened session's surface was
        // attached to it.
        assertNotNull(ReflectionHelpers.getField(activity.get().window.decorView.surfaceView(), "mSurfacePackage"))

        strokeWidth.value = 3.dp
        // One state change sends only its setter, not a new session.
        assertEquals(listOf("setStrokeWidth 3"), sent())

        // Coarse location was granted at the start; the click delivers exactly one result, true,
        // to onPermissionResult.
        ShadowShownViewHost.shown!!.performClick()
        idle()
        assertEquals(listOf(true), results)

        // Destroying the activity disposes the composition, which ends the session with close.
        activity.pause().stop().destroy()
        assertEquals(listOf("close"), sent())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun paddingIsClampedInPixelsAndStartIsTheRightSideInRtl() {
        show {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                Button(padding = PaddingValues(start = 4.dp, top = 30.dp, end = 12.dp, bottom = 8.dp))
            }
        }
        val request = requests.single()
        assertEquals(
            listOf(24, 48, 16, 16),
            listOf(request.paddingLeft, request.paddingTop, request.paddingRight, request.paddingBottom),
        )
    }

    @Test
    fun unspecifiedStrokeAndRadiiAreLeftOutOfTheRequestAndNeverSent() {
        val styled = mutableStateOf(false)
        val background = mutableStateOf(Color.White)
        show {
            Button(
                strokeWidth = if (styled.value) 3.dp else Dp.Unspecified,
                strokeColor = if (styled.value) Color.Red else Color.Unspecified,
                radius = if (styled.value) 4.dp else Dp.Unspecified,
                background = background.value,
            )
        }
        val request = requests.single()
        // Unspecified Dp and Color leave stroke width, stroke color and both radii null in the
        // request.
        assertEquals(
            listOf(null, null, null, null),
            listOf(request.strokeWidth, request.strokeColor, request.cornerRadius, request.pressedCornerRadius),
        )
        styled.value = true
        // The switch to styled is drained here; switching back to Unspecified then sends nothing
        // for those fields, so only the background change is logged.
        sent()
        styled.value = false
        background.value = Color.Red
        assertEquals(listOf("setBackgroundColor #ffff0000"), sent())
    }

    @Test
    fun onlyChangedValuesAreSentAndThenRecorded() {
        val strokeWidth = mutableStateOf(2.dp)
        val textType = mutableStateOf(0)
        show { Button(strokeWidth = strokeWidth.value, textType = textType.value) }
        sent()
        strokeWidth.value = 5.dp
        assertEquals(listOf("setStrokeWidth 5"), sent())
        textType.value = 1
        // The 5 dp stroke is not sent again when textType changes, so each sent value is
        // remembered and compared against.
        assertEquals(listOf("setTextType 1"), sent())
    }

    @Test
    fun sessionErrorClosesTheSessionAndANewTokenOpensAFreshOne() {
        val errors = mutableListOf<Throwable>()
        val activity = show { Button(onError = { errors += it }) }
        sent()
        val failure = IllegalStateException("session died")
        // A session error closes the session and passes the same throwable to onError.
        clients.single().onSessionError(failure)
        assertEquals(listOf("close"), sent())
        assertEquals(listOf(failure), errors)

        val view = activity.get().window.decorView.surfaceView()!!
        val parent = view.parent as ViewGroup
        // The idle between removal and re-adding lets the detach be handled; re-attaching then
        // opens a fresh session with a second client.
        parent.removeView(view)
        idle()
        parent.addView(view)
        assertEquals(listOf("openSession"), sent().map { it.substringBefore(' ') })
        assertEquals(2, clients.size)
    }

    @Test
    fun aSessionThatOpensForAnOldTokenOrAfterDisposalIsClosed() {
        // The service answers only when the test lets it.
        val answers = mutableListOf<() -> Unit>()
        val held = object : LocationButtonProvider(RuntimeEnvironment.getApplication()) {
            override fun openSession(
                activity: Activity, hostToken: IBinder, displayId: Int, request: LocationButtonRequest,
                executor: Executor, client: LocationButtonClient,
            ) {
                // Each request is queued as a closure; calling it forwards to super, and only then
                // does the log show openSession.
                answers += { super.openSession(activity, hostToken, displayId, request, executor, client) }
            }
        }
        val shown = mutableStateOf(true)
        val activity = show { if (shown.value) Button(provider = held) }
        sent()
        // Moved to another window while the first request is out: that session is closed on
        // arrival, and the new window's token gets its own.
        val view = activity.get().window.decorView.surfaceView()!!
        (view.parent as ViewGroup).removeView(view)
        // Setting the view into a second activity moves it to another window while the first
        // request is still queued.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        idle()
        // Answering the first request now logs its open and an immediate close; the one left in
        // answers is the second window's request.
        answers.removeAt(0)()
        assertEquals(listOf("openSession", "close"), sent().map { it.substringBefore(' ') })
        assertEquals(1, answers.size)
        // Left composition while that one is out: it is closed on arrival.
        shown.value = false
        idle()
        // Answering after the Button left composition again logs an open followed by close.
        answers.removeAt(0)()
        assertEquals(listOf("openSession", "close"), sent().map { it.substringBefore(' ') })
    }

    @Test
    fun permissionResultGoesToTheNewestLambda() {
        val results = mutableListOf<String>()
        val onResult = mutableStateOf<(Boolean) -> Unit>({ results += "first $it" })
        show { Button(onPermissionResult = onResult.value) }
        // The lambda is swapped after the session opened and before any result, so the result must
        // reach the newest one.
        onResult.value = { results += "second $it" }
        idle()
        clients.single().onPermissionResult(true)
        assertEquals(listOf("second true"), results)
    }

    @Test
    fun outsideAnActivityFailsWithItsMessage() {
        // The effect's failure reaches the main thread's handler, where an app would crash.
        val failures = mutableListOf<Throwable>()
        // The handler is cleared in finally so the thread is not left with it after the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> failures += e }
        try {
            show { CompositionLocalProvider(LocalActivity provides null) { Button() } }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        // single() also checks that exactly one failure came through.
        val failure = failures.single()
        assertEquals(IllegalStateException::class.java, failure.javaClass)
        assertEquals("LocationButton must be hosted within an Activity context", failure.message)
    }
}
