/*
 * Plain JUnit tests of the readers for the page's envelopes: NILayoutPayload.read,
 * NIMotionPayload.validate and parse, NIOffsetReport.read and NativeIslandsBridgeValidator. Each
 * test starts from a valid payload written as single-quoted JSON, which the org.json tokenizer
 * accepts, changes one field, and checks for either success with the parsed values or the exact
 * tail of the error message. Successful layout reads leave their result in the layout field, so
 * each assertion about parsed values comes right after a read that returned null.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page's envelopes: the bridge validator and the layout, motion and offsets readers. */
class IslandsPayloadRulesTest {

    private fun j(text: String) = JSONObject(text)
    private fun a(text: String) = JSONArray(text)

    /**
     * The base layout: component a is active, in the overlay, in document space inside scroller
     * list, with corner radii; component b is inactive, in the underlay, with a null rect; list is
     * 320x460 with content 2000 tall; order names only a.
     */
    private val base = """{'layoutSeq':1,'offsetSeq':0,'sentAt':1000,'components':[
          {'id':'a','type':'Card','active':true,'interactive':true,'plane':'overlay','coordinateSpace':'document',
           'scrollPath':['list'],'motionDependencies':['list'],'rect':{'x':0,'y':10,'w':100,'h':50,'r':[1,2,3,4]}},
          {'id':'b','type':'Card','active':false,'interactive':false,'plane':'underlay','coordinateSpace':'viewport',
           'scrollPath':[],'motionDependencies':[],'rect':null}],
        'order':['a'],'exclusions':{},'cutouts':{},
        'scrollContainers':[{'id':'list','scrollPath':[],'rect':{'x':0,'y':0,'w':320,'h':460},
          'contentWidth':320,'contentHeight':2000,'offsetX':0,'offsetY':0}]}"""

    /**
     * This is set only when a read succeeds, so after a failed read it still holds the previous
     * successful layout.
     */
    private lateinit var layout: NILayout

    /** Reads the base layout after [edit]: null when read, else "code: message". */
    private fun read(edit: JSONObject.() -> Unit = {}): String? {
        // The failure callback fills this; a successful read leaves it null and stores its result
        // in layout.
        var failed: String? = null
        NILayoutPayload.read(j(base).apply(edit)) { code, message -> failed = "$code: $message" }?.let { layout = it }
        return failed
    }

    /**
     * Only the invalid_request prefix and the message's end are matched, so messages that name a
     * component or an index still match; on a mismatch, the actual text is shown.
     */
    private fun bad(message: String, edit: JSONObject.() -> Unit) {
        val failed = read(edit)
        assertTrue("$failed", failed != null && failed.startsWith("invalid_request: ") && failed.endsWith(message))
    }

    private fun JSONObject.comp(index: Int) = getJSONArray("components").getJSONObject(index)
    private fun JSONObject.list() = getJSONArray("scrollContainers").getJSONObject(0)
    /**
     * An open object with no closing brace; callers add fields such as color or radius and then
     * close it.
     */
    private val region = "{'rect':{'x':0,'y':0,'w':10,'h':10},'coordinateSpace':'document','scrollPath':[]"

    @Test
    fun layoutEnvelopeAndGenerations() {
        assertNull(read())
        // Radii [1,2,3,4] map in that order to the four fields of NICornerRadii.
        assertEquals(1L to 0L, layout.layoutSeq to layout.offsetSeq)
        assertEquals(NICornerRadii(1f, 2f, 3f, 4f), layout.components[0].rect!!.cornerRadii)
        // A numeric string is still refused for sentAt.
        bad("sentAt must be a non-negative number") { put("sentAt", "1000") }
        bad("applyLayout motions require sentAt") { remove("sentAt"); put("motions", JSONArray()) }
        // Eight hex digits carry alpha, which an opaque color cannot have.
        bad("canvasColor must be an opaque hex color") { put("canvasColor", "#1a2b3cff") }
        bad("documentScrollRange must be non-negative x and y") { put("documentScrollRange", j("{'x':0,'y':-1}")) }
        // layoutSeq and offsetSeq: both or neither, each a non-negative whole number.
        bad("layout generations must be non-negative integers sent together") { remove("offsetSeq") }
        bad("layout generations must be non-negative integers sent together") { put("layoutSeq", -1) }
        // Leaving out both generations is accepted, and each then reads as -1.
        assertNull(read { remove("layoutSeq"); remove("offsetSeq") })
        assertEquals(-1L to -1L, layout.layoutSeq to layout.offsetSeq)
    }

    @Test
    fun componentsRectsDependenciesAndPaintOrder() {
        // Paint order: exactly the active components, once each.
        bad("paint order must contain every active component and no inactive components") { put("order", a("['a','b']")) }
        // A missing rect key and a null rect give different messages.
        bad("component 'a' must include rect") { comp(0).remove("rect") }
        bad("active component 'a' must include a valid rect") { comp(0).put("rect", JSONObject.NULL) }
        // Each of these is refused: zero width, a y of 1.5e8, only three radii, and a negative
        // radius.
        for (rect in listOf("'w':0,'h':5", "'w':5,'h':5,'y':1.5e8", "'w':5,'h':5,'r':[1,2,3]", "'w':5,'h':5,'r':[1,-2,3,4]")) {
            bad("component 'a' has an invalid rect") { comp(0).put("rect", j("{'x':0,'y':0,$rect}")) }
        }
        // motionDependencies: required, declared containers only, and covering the scrollPath.
        bad("component 'a' motionDependencies must be an array") { comp(0).remove("motionDependencies") }
        bad("component 'a' motionDependencies must include its scrollPath") { comp(0).put("motionDependencies", a("[]")) }
        bad("references unknown scroll container 'ghost'") { comp(0).put("motionDependencies", a("['list','ghost']")) }
        // Adds a second container 'in', copied from list, that sits inside list through scrollPath
        // ['list'].
        val inner: JSONObject.() -> Unit = { getJSONArray("scrollContainers").put(j(list().toString()).put("id", "in").put("scrollPath", a("['list']"))) }
        // A path of only ['in'] contradicts in's own path under list.
        bad("component 'a' scrollPath is inconsistent with scroll container 'in'") { inner(); comp(0).put("scrollPath", a("['in']")) }
        // The full path list, in is consistent, but motionDependencies ['list'] does not cover
        // 'in'.
        bad("component 'a' motionDependencies must include its scrollPath") { inner(); comp(0).put("scrollPath", a("['list','in']")) }
        // Scroll containers: content at least the rect unless a linear map is given.
        bad("scroll container 'list' has invalid content dimensions") { list().put("contentHeight", 400) }
        // Content 400 tall inside a rect 460 tall is refused, unless a linear map is given.
        assertNull(read { list().put("contentHeight", 400).put("linear", a("[1,0,0,2]")) })
    }

    @Test
    fun transformStickyClipsAndRegions() {
        // A zero width in size is refused.
        bad("component 'a' transform has an invalid size") { comp(0).put("transform", j("{'size':[0,10],'matrix':[1,0,0,1,0,0]}")) }
        assertNull(read { comp(0).put("transform", j("{'size':[200,100],'matrix':[2,0.5,0.25,3,5,6],'perspective':[0.5,0.25]}")) })
        // The six matrix entries followed by the two perspective values fill NIPlaneMap in order.
        assertEquals(NITransform(200f, 100f, NIPlaneMap(2f, 0.5f, 0.25f, 3f, 5f, 6f, 0.5f, 0.25f)), layout.components[0].transform)
        // Sticky: to the innermost scroller, or to the document from a document region.
        val sticky = "{'natural':{'x':0,'y':300,'w':100,'h':50},'bounds':{'x':0,'y':0,'w':100,'h':400},'top':10"
        // With no scroller, the sticky targets the document, but component a sits inside list.
        bad("component 'a' sticky to the document needs a document region") { comp(0).put("sticky", j("$sticky}")) }
        bad("sticky scroller must be the region's innermost scroller") { comp(0).put("sticky", j("$sticky,'scroller':'x'}")) }
        // Both the outer sticky and the nested within sticky name list, which is a's innermost
        // scroller.
        assertNull(read { comp(0).put("sticky", j("$sticky,'scroller':'list','within':$sticky,'scroller':'list'}}")) })
        val parsed = layout.components[0].sticky!!
        // top reads as 10 and bottom, which was not given, as null.
        assertEquals(listOf("list", "list", 10f, null), listOf(parsed.scroller, parsed.within!!.scroller, parsed.top, parsed.bottom))
        // A clip or region may only follow scrollers its component depends on.
        bad("component 'b' motionDependencies must include its clip scrollPath") { comp(1).put("clips", a("[$region}]").apply { getJSONObject(0).put("scrollPath", a("['list']")) }) }
        // Tints: [r, g, b whole in 0..255, alpha in 0..1]; alphaStops rise from 0 to 1.
        assertNull(read { put("tints", j("{'a':[$region,'color':[255,128,0,0.5],'alphaStops':[[0,1],[0.5,0.2],[1,0]]}]}")) })
        assertEquals(NIColor(255, 128, 0, 0.5), layout.tints.getValue("a")[0].color)
        // The stops parse as pairs of a Float offset and a Double alpha.
        assertEquals(listOf(0f to 1.0, 0.5f to 0.2, 1f to 0.0), layout.tints.getValue("a")[0].alphaStops)
        // 255.5 is not a whole channel value, and an alpha of 1.2 is above 1.
        for (color in listOf("[255.5,0,0,1]", "[0,0,0,1.2]")) bad("tint 0 for 'a' has an invalid color") { put("tints", j("{'a':[$region,'color':$color}]}")) }
        // The offsets fall from 0.6 to 0.4, so the stops do not rise.
        bad("tint 0 for 'a' has invalid alphaStops") { put("tints", j("{'a':[$region,'color':[0,0,0,1],'alphaStops':[[0,1],[0.6,0],[0.4,1],[1,0]]}]}")) }
        // Blurs need a positive numeric radius.
        bad("blur 0 for 'a' has an invalid radius") { put("blurs", j("{'a':[$region,'radius':'4'}]}")) }
        assertNull(read { put("blurs", j("{'a':[$region,'radius':4}]}")) })
        assertEquals(4f, layout.blurs.getValue("a")[0].blurRadius)
        // Only blurs check a radius, so another region's non-numeric one reads as none.
        assertNull(read { put("exclusions", j("{'a':[$region,'radius':'wide'}]}")) })
        assertNull(layout.exclusions.getValue("a")[0].blurRadius)
    }

    /**
     * A translate from (0,0) to (10,20) over a duration of 100, run once, with no delay.
     */
    private val animation = """{'channel':'translate','keyframes':[{'offset':0,'value':[0,0]},{'offset':1,'value':[10,20]}],
        'startTime':0,'sampledTime':0,'delay':0,'duration':100,'iterations':1,'iterationStart':0,'playbackRate':1,'direction':'normal'}"""

    private fun JSONObject.frame(index: Int) = getJSONArray("keyframes").getJSONObject(index)

    @Test
    fun motionRules() {
        // Wraps the animation in motion 'm', applies edit to it, and returns the message half of
        // validate's pair, which is null when the motion is valid.
        fun error(edit: JSONObject.() -> Unit) = a("[{'id':'m','animations':[$animation]}]").let {
            it.getJSONObject(0).getJSONArray("animations").getJSONObject(0).edit()
            NIMotionPayload.validate(it).second
        }
        fun bad(message: String, edit: JSONObject.() -> Unit) = assertEquals("motion 'm' animation 0 $message", error(edit))
        assertNull(error {})
        bad("keyframe offsets must ascend within 0 to 1") {
            put("keyframes", a("[{'offset':0,'value':[0,0]},{'offset':0.7,'value':[0,0]},{'offset':0.3,'value':[0,0]},{'offset':1,'value':[0,0]}]"))
        }
        // A last offset of 0.9 leaves the keyframes short of 1.
        bad("keyframes must span 0 to 1") { frame(1).put("offset", 0.9) }
        // A translate value needs two numbers.
        bad("keyframe 0 has an invalid value") { frame(0).put("value", a("[1]")) }
        // A scale of -1 is refused.
        bad("keyframe 0 has an invalid value") { put("channel", "scale"); frame(0).put("value", a("[-1,1]")) }
        // A missing iterations is refused, while an explicit null is accepted.
        bad("has an invalid iterations") { remove("iterations") }
        assertNull(error { put("iterations", JSONObject.NULL) })
        // A timeline whose start equals its end is refused.
        bad("has an invalid timeline range") { put("timeline", j("{'axis':'y','start':10,'end':10}")) }
        // Easing: exactly one of bezier (x controls in 0..1), whole steps with a jump, or points with rising x.
        bad("easing must name exactly one function") { put("easing", j("{'bezier':[0.42,0,1,1],'steps':3,'jump':'end'}")) }
        // A Bézier x control of 1.2 is outside 0..1.
        bad("has an invalid cubic Bézier") { put("easing", j("{'bezier':[1.2,0,1,1]}")) }
        bad("has invalid steps") { put("easing", j("{'steps':2.5,'jump':'end'}")) }
        // A single step with jump 'none' is refused, as 2.5 steps are.
        bad("has invalid steps") { put("easing", j("{'steps':1,'jump':'none'}")) }
        bad("keyframe 0 has invalid linear stops") { frame(0).put("easing", j("{'points':[0,0,0.6,1,0.4,1]}")) }
        // Motions: unique ids, one animation per channel, animations unless dragged.
        assertEquals(setOf("a") to "duplicate motion id 'a'", NIMotionPayload.validate(a("[{'id':'a','animations':[$animation]},{'id':'a','animations':[]}]")))
        assertEquals("motion 'm' animation 1 repeats a channel", NIMotionPayload.validate(a("[{'id':'m','animations':[$animation,$animation]}]")).second)
        assertEquals("motion 'm' has an invalid number of animations", NIMotionPayload.validate(a("[{'id':'m','animations':[]}]")).second)
        // A drag lets a motion have no animations.
        assertNull(NIMotionPayload.validate(a("[{'id':'m','animations':[],'drag':{'axis':'x','at':[0,0]}}]")).second)
        // Parsed: a step easing on keyframe 0 shapes its segment; iterations null repeats forever.
        val motions = a("[{'id':'m','animations':[$animation]},{'id':'n','animations':[$animation]}]")
        motions.getJSONObject(0).getJSONArray("animations").getJSONObject(0).frame(0).put("easing", j("{'steps':2,'jump':'end'}"))
        motions.getJSONObject(1).getJSONArray("animations").getJSONObject(0).put("iterations", JSONObject.NULL).put("easing", j("{'points':[0,0,0.5,1,1,1]}"))
        val parsed = NIMotionPayload.parse(motions)
        // For m, a 2-step end easing on the only segment gives progress 0.3 at time 30, floored to
        // 0 and so (0,0); at time 60, 0.6 floors to 0.5, giving (5,10); at time 250, past the
        // single run of 100, it holds at (10,20).
        assertEquals(listOf(0.0 to 0.0, 5.0 to 10.0, 10.0 to 20.0), listOf(30.0, 60.0, 250.0).map { parsed.getValue("m").offset(NIMotionTime(it)) })
        // For n, the points ease 0.25 to 0.5, giving (5,10) at time 25; iterations are endless, so
        // time 225 falls 25 into a run and gives the same result.
        assertEquals(listOf(5.0 to 10.0, 5.0 to 10.0), listOf(25.0, 225.0).map { parsed.getValue("n").offset(NIMotionTime(it)) })
    }

    @Test
    fun offsetsAndCommandEnvelopes() {
        val v = NativeIslandsBridgeValidator
        // Base fields with sequence 0 and no offsets; this relies on a later key in fields
        // replacing the earlier one, as the sequence case does.
        fun offsets(fields: String) = v.validateScrollOffsetsOperation(j("{'sequence':0,'offsets':[]$fields}"))?.message
        assertNull(offsets(""))
        assertEquals("applyScrollOffsets sequence must be a non-negative safe integer", offsets(",'sequence':1.5"))
        assertEquals("duplicate scroll offset id 'l'", offsets(",'offsets':[{'id':'l','x':0,'y':0},{'id':'l','x':0,'y':1}]"))
        // The report: layoutSeq -1 when absent, settled false unless given.
        val failures = mutableListOf<String>()
        fun report(text: String) = NIOffsetReport.read(j(text)) { c, m -> failures += "$c: $m" }
        // With no layoutSeq the report reads -1, settled defaults to false, and the numbers
        // convert to Float and Double as shown.
        assertEquals(NIOffsetReport(4, -1, listOf(NIScrollOffset("l", 1f, 2.5f)), 30f, 12.0, false),
            report("{'sequence':4,'offsets':[{'id':'l','x':1,'y':2.5}],'documentOffsetY':30,'sentAt':12}"))
        // A layoutSeq of -2 makes the read return null and report a failure.
        assertNull(report("{'sequence':4,'layoutSeq':-2,'offsets':[]}"))
        assertEquals(listOf("invalid_request: layoutSeq must be a non-negative integer"), failures)
        // Commands: a create's instance is a whole number in 1..2^31-1; only create and update run.
        assertEquals(listOf(3, null, null, null, Int.MAX_VALUE), listOf("3.0", "0", "2.5", "2147483648", "2147483647").map { v.commandInstance(j("{'instance':$it}")) })
        assertEquals("applyCommand components must be an array", v.validateCommandOperation(j("{}"))?.message)
        // commandError takes the island, type, method and params, and returns a validation error
        // for any method other than create and update.
        assertEquals(NativeIslandsBridgeValidationError("unknown_command", "'delete' is not a supported native component command"), commandError("a", "Card", "delete", emptyMap()))
        // Operations: a name, and a JSON tree nested at most 64 deep.
        assertEquals("malformed operation", v.validateOperation("", j("{}"))?.message)
        // Wraps an empty object depth times under key k, so nested(1) is {"k":{}}; 64 levels pass
        // and 65 are refused.
        fun nested(depth: Int) = (1..depth).fold(JSONObject()) { inner, _ -> JSONObject().put("k", inner) }
        assertNull(v.validateOperation("command", nested(64)))
        assertEquals("operation payload must be JSON-compatible", v.validateOperation("command", nested(65))?.message)
    }
}
