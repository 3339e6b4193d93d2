/*
 * Shows RemoteLocationButton in an activity under Robolectric and prints what the location-button
 * service receives (its "LocationButton" log): the request the session opens with, the setter
 * calls after one styling change, and the close when the activity is destroyed; and, from the
 * activity's callback, the permission result when the button is tapped.
 * Run from the project folder:
 * mvn -q test -Dtest=LocationButtonExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package androidx.core.locationbutton.compose

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

class LocationButtonActivity : ComponentActivity() {
    /** The stroke width of the button, which the example changes once. */
    val strokeWidth = mutableStateOf(2.dp)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RemoteLocationButton(
                modifier = Modifier.size(160.dp, 48.dp),
                backgroundColor = Color(0xFF1A73E8),
                strokeColor = Color.White,
                strokeWidth = strokeWidth.value,
                cornerRadius = 24.dp,
                pressedCornerRadius = 12.dp,
                iconTint = Color.White,
                textType = 0,
                textColor = Color.White,
                clickablePadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                compositionOrder = 1,
                onError = { println("error: $it") },
                onPermissionResult = { println("permission result: granted=$it") },
            )
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostSurfaceView::class, ShadowShownViewHost::class])
class LocationButtonExample {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(LocationButtonActivity::class.java).setup()
        printService()
        controller.get().strokeWidth.value = 4.dp
        printService()
        ShadowShownViewHost.shown!!.performClick()
        printService()
        controller.pause().stop().destroy()
        printService()
    }

    /** Lets the frames and callbacks run, then prints what the service logged since last time. */
    private fun printService() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        ShadowLog.getLogsForTag("LocationButton").forEach { println("service: ${it.msg}") }
        ShadowLog.clear()
    }
}
