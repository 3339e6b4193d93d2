/*
 * Stands in for SurfaceView.setCompositionOrder(int), which API 36 adds and SDK 35 lacks, so that
 * RemoteLocationButton's call compiles unchanged. SDK 35 has no composition-order value for a
 * SurfaceView, so this does nothing: the view keeps the Z-order that RemoteLocationButton's
 * factory sets with setZOrderOnTop(true), the nearest that SDK 35 offers.
 */
package androidx.core.locationbutton.compose

import android.view.SurfaceView

internal fun SurfaceView.setCompositionOrder(@Suppress("UNUSED_PARAMETER") order: Int) {}
