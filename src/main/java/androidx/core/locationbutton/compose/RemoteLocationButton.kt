/*
 * Shows a location button that a LocationButtonProvider draws into a SurfaceView embedded in
 * Compose. The provider comes from LocalLocationButtonProvider, or is created from the application
 * context when that local is null. Attaching the SurfaceView publishes its host token, which
 * restarts a LaunchedEffect that builds a LocationButtonRequest from the styling parameters and
 * opens a session. The LocationButtonClient callback stores the session, puts its surface package
 * into the view, and forwards permission results and errors. Later recompositions send only
 * changed styling values to the open session, and the session is closed on disposal or when a new
 * token arrives.
 */
package androidx.core.locationbutton.compose

import android.app.permissionui.LocationButtonClient
import android.app.permissionui.LocationButtonProvider
import android.app.permissionui.LocationButtonProviderFactory
import android.app.permissionui.LocationButtonRequest
import android.app.permissionui.LocationButtonSession
import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.view.SurfaceView
import android.view.View

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Defaults to null, so a caller can provide a LocationButtonProvider through
 * CompositionLocalProvider, and RemoteLocationButton falls back to the factory when none is
 * provided.
 */
val LocalLocationButtonProvider = staticCompositionLocalOf<LocationButtonProvider?> { null }

@Composable
fun RemoteLocationButton(
    modifier: Modifier,
    backgroundColor: Color,
    strokeColor: Color,
    strokeWidth: Dp,
    cornerRadius: Dp,
    pressedCornerRadius: Dp,
    iconTint: Color,
    textType: Int,
    textColor: Color,
    clickablePadding: PaddingValues,
    @Suppress("AutoBoxing") compositionOrder: Int,
    onError: (Throwable) -> Unit,
    onPermissionResult: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val activity = LocalActivity.current
    val configuration = LocalConfiguration.current
    val layoutDirection = LocalLayoutDirection.current

    // The factory provider is remembered per context and built from the application context rather
    // than the activity.
    val provider = LocalLocationButtonProvider.current
        ?: remember(context) { LocationButtonProviderFactory.create(context.applicationContext) }

    // Keep the clickable padding within the supported range.
    val clampedPadding = remember(density, layoutDirection, clickablePadding) {
        // Both bounds are converted to whole pixels with the current density, so the clamp works
        // in px. For example, if minPadding rounds to 16px, a 4.dp start padding at density 2.0
        // (8px) is raised to 16px.
        val minPadding = with (density) { minPadding.roundToPx() }
        val maxPadding = with (density) { maxPadding.roundToPx() }
        fun Int.sanitize() = coerceIn(minPadding, maxPadding)
        // Start and end are resolved against the layout direction, so in right-to-left layouts the
        // start padding becomes the right side.
        SafePaddings(
            left = with (density) { clickablePadding.calculateLeftPadding(layoutDirection).roundToPx().sanitize() },
            top = with (density) { clickablePadding.calculateTopPadding().roundToPx().sanitize() },
            right = with (density) { clickablePadding.calculateRightPadding(layoutDirection).roundToPx().sanitize() },
            bottom = with (density) { clickablePadding.calculateBottomPadding().roundToPx().sanitize() },
        )
    }

    // Records the values last sent to the session, so the update block below can send a setter
    // call only when a value differs.
    val sessionState = remember { SessionState() }

    // Set by the attach listener and cleared on detach; each change restarts the LaunchedEffect
    // that opens the session.
    val hostTokenState = remember { mutableStateOf<IBinder?>(null) }
    val session = remember { mutableStateOf<LocationButtonSession?>(null) }
    // Set while openSession is outstanding and cleared by either callback, so a token change
    // during that time does not start a second request.
    val isOpeningSession = remember { mutableStateOf(false) }
    // The token that the outstanding request was made for, and a count that restarts the
    // LaunchedEffect when a session arrives for a token that is no longer current.
    val requestedToken = remember { mutableStateOf<IBinder?>(null) }
    val reopen = remember { mutableStateOf(0) }
    val view = remember { mutableStateOf<SurfaceView?>(null) }

    // The client callback is remembered once, so it reads these wrappers to always call the newest
    // lambdas.
    val currentOnPermissionResult by rememberUpdatedState(onPermissionResult)
    val currentOnError by rememberUpdatedState(onError)

    val clientCallback = remember {
        object : LocationButtonClient {
            /**
             * The session may arrive before or after the SurfaceView exists; view.value is set in
             * the AndroidView factory, so the surface package is attached only if the view was
             * already created. A session for a token that was replaced or dropped (the view moved,
             * detached or left composition) is closed, and the current token, if any, gets a request.
             */
            override fun onSessionOpened(newSession: LocationButtonSession)  {
                if (requestedToken.value != hostTokenState.value) {
                    newSession.close()
                    isOpeningSession.value = false
                    reopen.value++
                    return
                }
                session.value = newSession
                isOpeningSession.value = false
                view.value?.apply {
                    setChildSurfacePackage(newSession.surfacePackage)
                    setCompositionOrder(compositionOrder)
                    invalidate()
                }
            }

            /**
             * Any open session is closed and the opening flag is cleared, so a later token change
             * can retry.
             */
            override fun onSessionError(throwable: Throwable) {
                session.value?.close()
                session.value = null
                isOpeningSession.value = false
                currentOnError(throwable)
            }

            override fun onPermissionResult(granted: Boolean) {
                currentOnPermissionResult(granted)
            }
        }
    }

    BoxWithConstraints(modifier = modifier) {
        // An unbounded constraint falls back to the Material minimum button size; otherwise the
        // bound is used. For example, a maxWidth of 120.dp at density 2.5 gives 300px.
        val width = when (maxWidth) {
            Dp.Infinity -> with (density) { ButtonDefaults.MinWidth.roundToPx() }
            else -> with (density) { maxWidth.roundToPx() }
        }

        val height = when (maxHeight) {
            Dp.Infinity -> with (density) { ButtonDefaults.MinHeight.roundToPx() }
            else -> with (density) { maxHeight.roundToPx() }
        }

        val hostToken = hostTokenState.value
        LaunchedEffect(hostToken, reopen.value) {
            // A null token means the view is detached, so no session is opened.
            val token = hostToken ?: return@LaunchedEffect
            val displayId = view.value?.display?.displayId ?: getDisplayId(context)

            // A new token makes the previous session unusable here, so it is closed before any new
            // request.
            session.value?.close()
            session.value = null

            if (isOpeningSession.value) {
                return@LaunchedEffect
            }
            isOpeningSession.value = true
            requestedToken.value = token

            // Throws IllegalStateException with this message when the composable is not inside an
            // Activity.
            val activityValue = checkNotNull(activity) { 
                "LocationButton must be hosted within an Activity context" 
            }
            val request = LocationButtonRequest.Builder(width, height, configuration)
                .setPaddingLeft(clampedPadding.left)
                .setPaddingTop(clampedPadding.top)
                .setPaddingRight(clampedPadding.right)
                .setPaddingBottom(clampedPadding.bottom)
                .setBackgroundColor(backgroundColor.toArgb())
                .apply {
                    // Dp.Unspecified holds NaN, so unspecified stroke width and corner radii are
                    // left out of the request. An unspecified color is detected with isSpecified
                    // instead.
                    if (!strokeWidth.value.isNaN()) {
                        setStrokeWidth(with(density) { strokeWidth.roundToPx() })
                    }
                    if (strokeColor.isSpecified) {
                        setStrokeColor(strokeColor.toArgb())
                    }
                    if (!cornerRadius.value.isNaN()) {
                        // Corner radii are sent as float pixels, while stroke width is rounded to
                        // whole pixels.
                        setCornerRadius(with(density) { cornerRadius.toPx() })
                    }
                    if (!pressedCornerRadius.value.isNaN()) {
                        setPressedCornerRadius(with(density) { pressedCornerRadius.toPx() })
                    }
                }
                .setIconTint(iconTint.toArgb())
                .setTextType(textType)
                .setTextColor(textColor.toArgb())
                .build()
            // sessionState receives the request before the session opens, so the update block
            // compares later values against it.
            sessionState.initialize(request)

            // The result arrives through clientCallback, either onSessionOpened or onSessionError;
            // context.mainExecutor is handed over with it.
            provider.openSession(
                activityValue,
                token,
                displayId,
                request,
                context.mainExecutor,
                clientCallback,
            )
        }

        // Keyed on Unit, so this runs once and closes whatever session is current when the
        // composable leaves composition; dropping the token closes one still being opened when it
        // arrives.
        DisposableEffect(Unit) {
            onDispose {
                session.value?.close()
                session.value = null
                hostTokenState.value = null
            }
        }

        AndroidView(
            factory = { context: Context ->
                SurfaceView(context).apply {
                    // A transparent format together with Z-order on top lets the remote surface
                    // show above the window, and undrawn areas stay see-through.
                    holder.setFormat(PixelFormat.TRANSPARENT)
                    setZOrderOnTop(true)

                    // Track the host token while the view is attached to a window.
                    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            // The token changes on every attach, so moving the view between
                            // windows restarts the LaunchedEffect and opens a fresh session.
                            hostTokenState.value = (v as SurfaceView).getHostToken()
                        }

                        override fun onViewDetachedFromWindow(v: View) {
                            hostTokenState.value = null
                        }
                    })
                    // Exposes the view to onSessionOpened, which needs it to set the child surface
                    // package.
                    view.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                session.value?.let { session ->
                    // Sync properties

                    if (width != sessionState.width || height != sessionState.height) {
                        // resize and every setter below run only while a session exists, and only
                        // when the value differs from the one recorded in sessionState; the record
                        // is updated right after each call.
                        session.resize(width, height)
                        sessionState.width = width
                        sessionState.height = height
                    }
                    if (clampedPadding.left != sessionState.paddingLeft ||
                        clampedPadding.top != sessionState.paddingTop ||
                        clampedPadding.right != sessionState.paddingRight ||
                        clampedPadding.bottom != sessionState.paddingBottom
                    ) {
                        session.setPadding(
                            clampedPadding.left,
                            clampedPadding.top,
                            clampedPadding.right,
                            clampedPadding.bottom,
                        )
                        sessionState.paddingLeft = clampedPadding.left
                        sessionState.paddingTop = clampedPadding.top
                        sessionState.paddingRight = clampedPadding.right
                        sessionState.paddingBottom = clampedPadding.bottom
                    }
                    if (backgroundColor != sessionState.backgroundColor) {
                        session.setBackgroundColor(backgroundColor.toArgb())
                        sessionState.backgroundColor = backgroundColor
                    }
                    // An unspecified stroke color is never sent and never recorded, so the
                    // previous color stays on the session.
                    if (strokeColor.isSpecified && strokeColor != sessionState.strokeColor) {
                        session.setStrokeColor(strokeColor.toArgb())
                        sessionState.strokeColor = strokeColor
                    }
                    if (!strokeWidth.value.isNaN()) {
                        val targetStrokeWidth = with(density) { strokeWidth.roundToPx() }
                        if (targetStrokeWidth != sessionState.strokeWidth) {
                            session.setStrokeWidth(targetStrokeWidth)
                            sessionState.strokeWidth = targetStrokeWidth
                        }
                    }
                    if (!cornerRadius.value.isNaN()) {
                        // The float pixel value is compared exactly, so only a change in the
                        // density or the Dp value triggers a new call.
                        val targetCornerRadius = with(density) { cornerRadius.toPx()}
                        if (targetCornerRadius != sessionState.cornerRadius) {
                            session.setCornerRadius(targetCornerRadius)
                            sessionState.cornerRadius = targetCornerRadius
                        }
                    }
                    if (!pressedCornerRadius.value.isNaN()) {
                        val targetPressedCornerRadius =
                            with(density) { pressedCornerRadius.toPx() }
                        if (targetPressedCornerRadius != sessionState.pressedCornerRadius) {
                            session.setPressedCornerRadius(targetPressedCornerRadius)
                            sessionState.pressedCornerRadius = targetPressedCornerRadius
                        }
                    }
                    if (iconTint != sessionState.iconTint) {
                        session.setIconTint(iconTint.toArgb())
                        sessionState.iconTint = iconTint
                    }
                    if (textType != sessionState.textType) {
                        session.setTextType(textType)
                        sessionState.textType = textType
                    }
                    if (textColor != sessionState.textColor) {
                        session.setTextColor(textColor.toArgb())
                        sessionState.textColor = textColor
                    }
                }
            },
        )
    }
}

/**
 * Takes the first display listed by DisplayManager, or 0 when the service or its display list is
 * unavailable; used only when the view has no display.
 */
private fun getDisplayId(context: Context): Int {
    val displayManager = context.getSystemService(DisplayManager::class.java) ?: return 0
    return displayManager.displays?.firstOrNull()?.displayId ?: 0
}
