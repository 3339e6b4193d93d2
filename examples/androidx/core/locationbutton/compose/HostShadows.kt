/*
 * Robolectric shadows that stand in for the window system around a SurfaceView, kept beside the
 * example and the tests that run with them.
 */
package androidx.core.locationbutton.compose

import android.os.Binder
import android.os.IBinder
import android.view.SurfaceControlViewHost
import android.view.SurfaceView
import android.view.View
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stands in for the host window's token, which SurfaceView.getHostToken() leaves null under
 * Robolectric: one Binder per window the view is attached to, and null while it is detached.
 */
@Implements(SurfaceView::class)
class ShadowHostSurfaceView : ShadowSurfaceView() {
    @Implementation
    fun getHostToken(): IBinder? = realView.windowToken?.let { tokens.getOrPut(it) { Binder() } }

    companion object {
        private val tokens = WeakHashMap<IBinder, IBinder>()
    }
}

/**
 * Stands in for the screen, which Robolectric does not route taps through: remembers the view a
 * SurfaceControlViewHost shows, so that it can be tapped.
 */
@Implements(SurfaceControlViewHost::class)
class ShadowShownViewHost {
    @RealObject
    private lateinit var host: SurfaceControlViewHost

    @Implementation
    fun setView(view: View, width: Int, height: Int) {
        shown = view
        reflector(HostReflector::class.java, host).setView(view, width, height)
    }

    @ForType(SurfaceControlViewHost::class)
    interface HostReflector {
        @Direct
        fun setView(view: View, width: Int, height: Int)
    }

    companion object {
        /** The view that the newest host shows. */
        var shown: View? = null
    }
}
