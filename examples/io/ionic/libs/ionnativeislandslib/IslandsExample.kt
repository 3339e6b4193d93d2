/*
 * The islands library's caller, doing what a host plug-in that owns the app's WebView does and no
 * more: it registers one island type, makes a controller whose events it prints, binds the
 * bridge's WebView and the activity, resumes it as a host does, and installs its container and the
 * page message channel. Then it sends what a page sends (a layout, a scroll-offsets report, a create and an
 * update command) and prints the acknowledgements, the events and where each host sits.
 * Run from the project folder:
 *   mvn -q test -Dtest=IslandsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.WebViewFeature
import br.com.solrezo.app.AppStartExample
import com.getcapacitor.BridgeActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSizedWebView::class])
class IslandsExample {

    /** A plain View island: shows its "title" property and reports a tap as a "tap" event. */
    class CardIsland(context: Context) : NativeIsland, NativeIslandEventEmitting {
        override val view = TextView(context)
        private var sink: ((String, Map<String, Any?>) -> Unit)? = null

        init {
            view.setOnClickListener { sink?.invoke("tap", mapOf("title" to view.text.toString())) }
        }

        override fun create(properties: Map<String, Any?>) = update(properties)

        override fun update(properties: Map<String, Any?>) {
            properties["title"]?.let { view.text = it.toString() }
        }

        override fun setEventSink(sink: ((event: String, payload: Map<String, Any?>) -> Unit)?) {
            this.sink = sink
        }
    }

    companion object {
        /** One overlay card in the viewport and one underlay row inside the scroll container "list". */
        const val LAYOUT = """{"layoutSeq":1,"offsetSeq":0,"sentAt":1000.0,
            "components":[
              {"id":"card","type":"Card","active":true,"interactive":true,"plane":"overlay",
               "coordinateSpace":"viewport","scrollPath":[],"motionDependencies":[],
               "rect":{"x":20,"y":40,"w":200,"h":100,"r":[12,12,12,12]}},
              {"id":"row","type":"Card","active":true,"interactive":false,"plane":"underlay",
               "coordinateSpace":"document","scrollPath":["list"],"motionDependencies":["list"],
               "rect":{"x":0,"y":300,"w":320,"h":120}}],
            "order":["row","card"],"exclusions":{},"cutouts":{},
            "scrollContainers":[{"id":"list","scrollPath":[],"rect":{"x":0,"y":0,"w":320,"h":460},
              "contentWidth":320,"contentHeight":2000,"offsetX":0,"offsetY":0}]}"""
        const val OFFSETS =
            """{"sequence":1,"layoutSeq":1,"offsets":[{"id":"list","x":0,"y":240}],"sentAt":1016.0,"settled":true}"""
        const val CREATE =
            """{"components":[],"island":"card","islandType":"Card","method":"create","instance":1,"params":{"title":"Hello"}}"""
        const val UPDATE =
            """{"components":[],"island":"card","islandType":"Card","method":"update","params":{"title":"Hello again"}}"""

        /** The caller's part: register, make, bind, resume, install the container and the channel. */
        fun start(activity: BridgeActivity, events: (String, JSONObject) -> Unit): NativeIslandsController {
            NativeIslandsRegistry.register("Card") { context, _ -> CardIsland(context) }
            val webView = activity.bridge.webView
            val controller = NativeIslandsController(events)
            controller.bind(webView, activity)
            controller.onHostResume()
            // Installs the container now, so a launch snapshot from an earlier run shows before the
            // page's first layout.
            controller.ensureContainer()
            NativeIslandsScrollChannel.install(
                webView, "app", setOf("http://localhost:8080/"),
                controller::receiveScrollOffsets, controller::receiveDirect,
            )
            return controller
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** The hosts beside the WebView, bottom to top: (plane, island view, host). */
        fun hosts(webView: WebView): List<Triple<String, TextView, ViewGroup>> {
            val group = webView.parent as ViewGroup
            val at = group.indexOfChild(webView)
            return listOf("underlay" to group.getChildAt(at - 1), "overlay" to group.getChildAt(at + 1))
                .flatMap { (plane, layer) ->
                    val hosts = layer as ViewGroup
                    (0 until hosts.childCount).map { i ->
                        val host = hosts.getChildAt(i) as ViewGroup
                        Triple(plane, (host.getChildAt(0) as ViewGroup).getChildAt(0) as TextView, host)
                    }
                }
        }
    }

    @Test
    fun run() {
        val activity = AppStartExample.launch()
        val webView = activity.bridge.webView
        val controller = start(activity) { name, detail -> println("event $name $detail") }
        val failure = { code: String, message: String -> println("failure $code: $message") }
        println("page channel installed: " +
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))

        controller.submitLayout(JSONObject(LAYOUT), failure) { println("layout acknowledged: $it") }
        idle()
        controller.submitScrollOffsets(JSONObject(OFFSETS), failure) { println("offsets applied") }
        controller.submitCommand(JSONObject(CREATE), failure) { println("create done") }
        controller.submitCommand(JSONObject(UPDATE), failure) { println("update done") }
        idle()
        for ((plane, island, host) in hosts(webView)) {
            println("$plane host \"${island.text}\" at (${host.translationX}, ${host.translationY}) " +
                "size ${host.width}x${host.height}")
        }
        hosts(webView).last().second.performClick()
        idle()
    }
}
