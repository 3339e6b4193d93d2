/*
 * Checks and reads JSON motion definitions. validate walks each motion, its optional drag and its
 * per-channel animations, and returns the ids accepted so far with the first error message.
 * pathError and originsError then check a motionPath and its origins against that id set. parse,
 * path, origins and the private animation and easing builders use throwing getters, so they rely
 * on input that validate accepted. Each check returns an error fragment, and its caller adds the
 * motion id and index in front.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

object NIMotionPayload {

    /**
     * Allowed values for an animation's "direction". A missing key gives null from opt, which is
     * not in the set, so it is rejected.
     */
    private val directions = setOf("normal", "reverse", "alternate", "alternate-reverse")
    /**
     * Allowed "jump" values for a steps easing; "none" also needs at least two steps.
     */
    private val jumps = setOf("start", "end", "none", "both")

    /**
     * A null input means no motions and is not an error. The first failure returns right away,
     * along with the ids gathered up to that point. For example, two motions both with id "a"
     * return ({"a"}, "duplicate motion id 'a'").
     */
    fun validate(value: Any?): Pair<Set<String>, String?> {
        val values = value ?: return emptySet<String>() to null
        val motions = values as? JSONArray ?: return emptySet<String>() to "motions must be an array"
        val ids = mutableSetOf<String>()
        for (motionIndex in 0 until motions.length()) {
            val motion = motions.optJSONObject(motionIndex) ?: return ids to "motion $motionIndex must be an object"
            val id = motion.opt("id") as? String
            if (id == null || !validIdentifier(id)) return ids to "motion $motionIndex has an invalid id"
            // add returns false for an id already in the set, so one call both records the id and
            // detects the duplicate.
            if (!ids.add(id)) return ids to "duplicate motion id '$id'"
            // animations must be an array even for a drag-only motion, where it may be empty.
            val animations = motion.opt("animations") as? JSONArray ?: return ids to "motion '$id' animations must be an array"
            if (motion.has("drag")) {
                dragError(motion.opt("drag"))?.let { return ids to "motion '$id' $it" }
            }
            // An empty animations array is allowed only when a drag key exists. The drag is
            // checked first, so a bad drag is reported before this check.
            if (animations.length() == 0 && !motion.has("drag")) {
                return ids to "motion '$id' has an invalid number of animations"
            }
            // channels is new for each motion, so translate, opacity and scale may each appear
            // once across that motion's animations.
            val channels = mutableSetOf<String>()
            for (animationIndex in 0 until animations.length()) {
                val animation = animations.optJSONObject(animationIndex)
                    ?: return ids to "motion '$id' animation $animationIndex must be an object"
                animationError(animation, channels)?.let { return ids to "motion '$id' animation $animationIndex $it" }
            }
        }
        return ids to null
    }

    /**
     * Returns an unprefixed fragment or null. It adds the channel to the caller's set, so it must
     * be called once per animation, in order.
     */
    private fun animationError(animation: JSONObject, channels: MutableSet<String>): String? {
        val channel = animation.opt("channel") as? String
        if (channel != "translate" && channel != "opacity" && channel != "scale") {
            return "has an invalid channel"
        }
        if (!channels.add(channel)) {
            return "repeats a channel"
        }
        val keyframes = animation.opt("keyframes") as? JSONArray
            ?: return "keyframes must be an array"
        if (keyframes.length() < 2) {
            return "has an invalid number of keyframes"
        }
        // Starting at 0 makes a negative first offset fail the ascend check. Equal offsets pass:
        // [0, 0.5, 0.5, 1] is accepted, but [0, 0.7, 0.3, 1] fails at index 2.
        var lastOffset = 0.0
        for (index in 0 until keyframes.length()) {
            val keyframe = keyframes.optJSONObject(index) ?: return "keyframe $index must be an object"
            val offset = finiteNumber(keyframe.opt("offset")) ?: return "keyframe $index has an invalid offset"
            if (offset < lastOffset || offset > 1.0) {
                return "keyframe offsets must ascend within 0 to 1"
            }
            // The first offset must be exactly 0 and the last exactly 1.
            if ((index == 0 && offset != 0.0) || (index == keyframes.length() - 1 && offset != 1.0)) {
                return "keyframes must span 0 to 1"
            }
            lastOffset = offset
            val components = keyframe.opt("value") as? JSONArray ?: return "keyframe $index value must be an array"
            // Opacity keyframes carry one component; translate and scale carry an x,y pair.
            val expected = if (channel == "opacity") 1 else 2
            if (components.length() != expected) {
                return "keyframe $index has an invalid value"
            }
            for (component in 0 until expected) {
                val value = finiteNumber(components.opt(component)) ?: return "keyframe $index has an invalid value"
                // Scale must be non-negative, translate may be any finite number, and opacity must
                // lie in 0..1.
                val isValid = when (channel) {
                    "scale" -> value >= 0
                    "translate" -> true
                    else -> value in 0.0..1.0
                }
                if (!isValid) {
                    return "keyframe $index has an invalid value"
                }
            }
            if (keyframe.has("easing")) {
                easingError(keyframe.opt("easing"))?.let { return "keyframe $index $it" }
            }
        }
        if (animation.has("easing")) {
            easingError(animation.opt("easing"))?.let { return it }
        }
        // These three keys are required. A missing key reaches finiteNumber as null.
        for (name in listOf("startTime", "sampledTime", "delay")) {
            if (finiteNumber(animation.opt(name)) == null) {
                return "has an invalid $name"
            }
        }
        val duration = finiteNumber(animation.opt("duration"))
        if (duration == null || duration <= 0) {
            return "has an invalid duration"
        }
        // A JSON null means unbounded iterations, which parse turns into positive infinity. A
        // missing key gives plain null, which is not JSONObject.NULL, so it goes through the
        // numeric check.
        val iterations = animation.opt("iterations")
        if (iterations != JSONObject.NULL) {
            val count = finiteNumber(iterations)
            if (count == null || count < 0) {
                return "has an invalid iterations"
            }
        }
        val iterationStart = finiteNumber(animation.opt("iterationStart"))
        if (iterationStart == null || iterationStart < 0) {
            return "has an invalid iterationStart"
        }
        val playbackRate = finiteNumber(animation.opt("playbackRate"))
        // A negative rate passes; only zero is rejected.
        if (playbackRate == null || playbackRate == 0.0) {
            return "has an invalid playbackRate"
        }
        if (animation.opt("direction") !in directions) {
            return "has an invalid direction"
        }
        // The timeline is checked only when the key exists. A JSON null value is passed on as
        // JSONObject.NULL and fails as not an object.
        return animation.takeIf { it.has("timeline") }?.opt("timeline")?.let { timelineError(it) }
    }

    /**
     * axis must be "x" or "y", and "at" must be two numbers. parse reads these into NIMotionDrag.
     */
    private fun dragError(value: Any?): String? {
        val drag = value as? JSONObject ?: return "drag must be an object"
        if (drag.opt("axis") != "x" && drag.opt("axis") != "y") {
            return "has an invalid drag axis"
        }
        val at = drag.opt("at") as? JSONArray
        if (at == null || at.length() != 2) {
            return "has an invalid drag point"
        }
        for (i in 0..1) {
            finiteNumber(at.opt(i)) ?: return "has an invalid drag point"
        }
        return null
    }

    /**
     * scroller is optional, but a present value must be a valid identifier. Requiring end > start
     * keeps percentAt from dividing by zero or by a negative span.
     */
    private fun timelineError(value: Any?): String? {
        val timeline = value as? JSONObject ?: return "timeline must be an object"
        if (timeline.has("scroller")) {
            val scroller = timeline.opt("scroller") as? String
            if (scroller == null || !validIdentifier(scroller)) {
                return "has an invalid timeline scroller"
            }
        }
        if (timeline.opt("axis") != "x" && timeline.opt("axis") != "y") {
            return "has an invalid timeline axis"
        }
        val start = finiteNumber(timeline.opt("start"))
        val end = finiteNumber(timeline.opt("end"))
        return if (start == null || end == null || end <= start) "has an invalid timeline range" else null
    }

    /**
     * Only an array counts as bezier or points, while steps counts as set for any non-null value.
     * So {bezier: [..], steps: 3} fails, and a string bezier is simply ignored.
     */
    private fun easingError(value: Any?): String? {
        val easing = value as? JSONObject ?: return "easing must be an object"
        val bezier = easing.opt("bezier") as? JSONArray
        val steps = easing.opt("steps")
        val points = easing.opt("points") as? JSONArray
        if (listOfNotNull(bezier, steps, points).size != 1) {
            return "easing must name exactly one function"
        }
        bezier?.let {
            if (it.length() != 4) return "has an invalid cubic Bézier"
            val controls = List(4) { index -> finiteNumber(it.opt(index)) ?: return "has an invalid cubic Bézier" }
            // Only the x controls (indices 0 and 2) are limited to 0..1; the y controls may go
            // beyond it.
            if (controls[0] !in 0.0..1.0 || controls[2] !in 0.0..1.0) {
                return "has an invalid cubic Bézier"
            }
        }
        steps?.let {
            val count = finiteNumber(it)
            val jump = easing.opt("jump") as? String
            // steps must be a whole number of at least 1. For example, 2.5 % 1.0 = 0.5, so 2.5
            // fails, and steps 1 with jump "none" fails the last clause.
            if (count == null || count % 1.0 != 0.0 || count < 1 || jump !in jumps ||
                (jump == "none" && count < 2)
            ) {
                return "has invalid steps"
            }
        }
        points?.let {
            // points is a flat list of x,y stops, at least two of them. The x values at even
            // indices must not decrease. For example, [0,0, 0.5,1, 1,1] has x values 0, 0.5 and 1.
            if (it.length() % 2 != 0 || it.length() < 4) return "has invalid linear stops"
            var lastX = Double.NEGATIVE_INFINITY
            for (index in 0 until it.length()) {
                val value = finiteNumber(it.opt(index)) ?: return "has invalid linear stops"
                if (index % 2 == 0) {
                    if (value < lastX) return "has invalid linear stops"
                    lastX = value
                }
            }
        }
        return null
    }

    /**
     * A null path is allowed. Each entry must be a string that names a validated id, and no id may
     * appear twice. label starts every message.
     */
    fun pathError(value: Any?, ids: Set<String>, label: String): String? {
        val values = value ?: return null
        val path = values as? JSONArray ?: return "$label motionPath must be an array"
        val referenced = mutableSetOf<String>()
        for (index in 0 until path.length()) {
            val id = path.opt(index) as? String ?: return "$label motionPath entry $index has an invalid id"
            if (id !in ids) {
                return "$label motionPath references unknown motion '$id'"
            }
            if (!referenced.add(id)) {
                return "$label motionPath repeats motion '$id'"
            }
        }
        return null
    }

    /**
     * Expects one [x, y] pair per motionPath entry, so pathLength should be that path's length. A
     * 3-id path needs exactly 3 pairs.
     */
    fun originsError(value: Any?, pathLength: Int, label: String): String? {
        val values = value ?: return null
        val origins = values as? JSONArray ?: return "$label motionOrigins must be an array"
        if (origins.length() != pathLength) {
            return "$label motionOrigins must match its motionPath"
        }
        for (index in 0 until origins.length()) {
            val pair = origins.opt(index) as? JSONArray
            if (pair == null || pair.length() != 2 ||
                (0..1).any { finiteNumber(pair.opt(it)) == null }
            ) {
                return "$label motionOrigins entry $index is invalid"
            }
        }
        return null
    }

    /**
     * A non-array gives an empty list. Each entry is read with throwing getters, so it relies on
     * originsError having passed.
     */
    fun origins(value: Any?): List<Pair<Float, Float>> {
        val values = value as? JSONArray ?: return emptyList()
        return buildList(values.length()) {
            for (index in 0 until values.length()) {
                val pair = values.getJSONArray(index)
                add(pair.getDouble(0).toFloat() to pair.getDouble(1).toFloat())
            }
        }
    }

    /**
     * Input that validate did not accept can throw here. The drag is built only when a drag object
     * exists, and vertical is true only for axis "y".
     */
    fun parse(value: JSONArray?): Map<String, NIMotion> {
        if (value == null) return emptyMap()
        val motions = mutableMapOf<String, NIMotion>()
        for (motionIndex in 0 until value.length()) {
            val motion = value.getJSONObject(motionIndex)
            val animations = motion.getJSONArray("animations")
            motions[motion.getString("id")] = NIMotion(
                animations = List(animations.length()) { animation(animations.getJSONObject(it)) },
                drag = motion.optJSONObject("drag")?.let {
                    val at = it.getJSONArray("at")
                    NIMotionDrag(
                        vertical = it.getString("axis") == "y",
                        atX = at.getDouble(0),
                        atY = at.getDouble(1)
                    )
                },
            )
        }
        return motions
    }

    /**
     * Non-array input gives an empty list, and getString throws on a non-string entry.
     */
    fun path(value: Any?): List<String> {
        val values = value as? JSONArray ?: return emptyList()
        return buildList(values.length()) {
            for (index in 0 until values.length()) {
                add(values.getString(index))
            }
        }
    }

    /**
     * Any channel other than opacity or scale maps to TRANSLATE. A JSON null iterations becomes
     * positive infinity. Keyframes and the animation without an easing object get Linear.
     */
    private fun animation(value: JSONObject): NIMotionAnimation {
        val keyframes = value.getJSONArray("keyframes")
        return NIMotionAnimation(
            channel = when (value.getString("channel")) {
                "opacity" -> NIMotionChannel.OPACITY
                "scale" -> NIMotionChannel.SCALE
                else -> NIMotionChannel.TRANSLATE
            },
            keyframes = List(keyframes.length()) { index ->
                val keyframe = keyframes.getJSONObject(index)
                val component = keyframe.getJSONArray("value")
                NIMotionKeyframe(
                    offset = keyframe.getDouble("offset"),
                    value = DoubleArray(component.length()) { component.getDouble(it) },
                    easing = easing(keyframe.optJSONObject("easing")),
                )
            },
            easing = easing(value.optJSONObject("easing")),
            delay = value.getDouble("delay"),
            duration = value.getDouble("duration"),
            iterations = if (value.isNull("iterations")) Double.POSITIVE_INFINITY else value.getDouble("iterations"),
            iterationStart = value.getDouble("iterationStart"),
            direction = value.getString("direction"),
            startTime = value.getDouble("startTime"),
            playbackRate = value.getDouble("playbackRate"),
            sampledTime = value.getDouble("sampledTime"),
            timeline = value.optJSONObject("timeline")?.let {
                // scroller is null only when the key is absent.
                NIMotionTimeline(
                    scroller = if (it.has("scroller")) it.optString("scroller") else null,
                    vertical = it.getString("axis") == "y",
                    start = it.getDouble("start"),
                    end = it.getDouble("end")
                )
            },
        )
    }

    /**
     * Missing easing means Linear. bezier is tried first, then points, then steps; validate
     * ensures only one of them is present.
     */
    private fun easing(value: JSONObject?): NIEasing {
        if (value == null) return NIEasing.Linear
        value.optJSONArray("bezier")?.let {
            return NIEasing.CubicBezier(
                it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3)
            )
        }
        value.optJSONArray("points")?.let {
            // The flat list holds x,y pairs. For example, six numbers give three stops: x from
            // indices 0, 2 and 4, and y from 1, 3 and 5.
            val count = it.length() / 2
            return NIEasing.Points(
                DoubleArray(count) { index -> it.getDouble(index * 2) },
                DoubleArray(count) { index -> it.getDouble(index * 2 + 1) }
            )
        }
        if (value.has("steps")) {
            // getInt truncates the value, but validate has already required a whole number.
            return NIEasing.Steps(value.getInt("steps"), value.getString("jump"))
        }
        return NIEasing.Linear
    }
}
