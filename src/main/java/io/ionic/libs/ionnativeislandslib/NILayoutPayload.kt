/*
 * Turns a layout envelope from JSON into an NILayout, or reports why it can't. read first runs the
 * bridge-level check and the layoutSeq/offsetSeq reading, then calls validate. validate checks the
 * envelope in a fixed order: motions, scroll containers, components, paint order, and then region
 * maps. Each step returns the first error as a message string, and read passes it to the failure
 * callback with the code invalid_request. Only after every check passes do the builder functions
 * (component, scrollContainer, regions, stickyFrom, rectFrom) read values with throwing getters,
 * so they depend on validation having run first.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

internal object NILayoutPayload {
    // Component ids, active component ids and per-component motion dependencies collected during validation.
    private class Declared {
        val ids = HashSet<String>()
        /**
         * Gets an id only when the whole component passes its checks, so the paint-order
         * comparison sees just fully valid active components.
         */
        val activeIds = HashSet<String>()
        val motionDependencies = HashMap<String, Set<String>>()
    }

    /**
     * Calls failure at most once and returns null on any failure; on success the callback is never
     * called.
     */
    fun read(envelope: JSONObject, failure: (String, String) -> Unit): NILayout? {
        NativeIslandsBridgeValidator.validateLayoutOperation(envelope)?.let { error ->
            failure(error.code, error.message)
            return null
        }
        // These casts throw when a key is missing or has the wrong type, so they rely on
        // validateLayoutOperation having returned no error.
        val components = envelope.opt("components") as JSONArray
        val order = envelope.opt("order") as JSONArray
        val exclusions = envelope.opt("exclusions") as JSONObject
        val cutouts = envelope.opt("cutouts") as JSONObject
        val scrollContainers = envelope.opt("scrollContainers") as JSONArray
        // Motions, tints and blurs are optional, so a missing key gives null and the later checks
        // treat it as absent.
        val motions = envelope.optJSONArray("motions")
        val tints = envelope.optJSONObject("tints")
        val blurs = envelope.optJSONObject("blurs")
        // Returns null unless both sequence values are usable; on success index 0 is layoutSeq and
        // index 1 is offsetSeq.
        val generations = NativeIslandsBridgeValidator.readGenerations(envelope, "layoutSeq", "offsetSeq")
        if (generations == null) {
            failure("invalid_request", "layout generations must be non-negative integers sent together")
            return null
        }
        validate(components, order, exclusions, cutouts, scrollContainers, motions, tints, blurs)?.let {
            failure("invalid_request", it)
            return null
        }

        // Every getter below can throw, which is only acceptable because validate has already
        // accepted the same arrays and objects. An empty canvasColor becomes null, and sentAt is
        // kept only when it is a JSON number.
        return NILayout(
            components = List(components.length()) { component(components.getJSONObject(it)) },
            order = stringList(order),
            exclusions = regions(exclusions),
            cutouts = regions(cutouts),
            tints = tints?.let { regions(it) } ?: emptyMap(),
            blurs = blurs?.let { regions(it) } ?: emptyMap(),
            scrollContainers = List(scrollContainers.length()) { scrollContainer(scrollContainers.getJSONObject(it)) },
            motions = NIMotionPayload.parse(motions),
            canvasColor = envelope.optString("canvasColor").takeIf(String::isNotEmpty),
            layoutSeq = generations[0],
            offsetSeq = generations[1],
            sentAt = (envelope.opt("sentAt") as? Number)?.toDouble(),
            documentScrollRange = documentScrollRange(envelope),
        )
    }

    /**
     * Returns the first error message, or null when the envelope is valid. The order matters:
     * motion ids must exist before any motionPath is checked, every scroll container path must be
     * known before component and region scrollPaths are checked against it, and Declared must be
     * filled before paint order and regions are checked.
     */
    private fun validate(
        components: JSONArray,
        order: JSONArray,
        exclusions: JSONObject,
        cutouts: JSONObject,
        scrollContainers: JSONArray,
        motions: JSONArray?,
        tints: JSONObject?,
        blurs: JSONObject?,
    ): String? {
        val (motionIds, motionError) = NIMotionPayload.validate(motions)
        motionError?.let { return it }

        // Entries that are not objects are skipped here; scrollContainersError reports them next,
        // with its own message.
        for (index in 0 until scrollContainers.length()) {
            val container = scrollContainers.optJSONObject(index) ?: continue
            motionError(container, motionIds, "scroll container $index")?.let { return it }
        }
        val scrollContainerPaths = mutableMapOf<String, List<String>>()
        scrollContainersError(scrollContainers, scrollContainerPaths)?.let { return it }

        val declared = Declared()
        for (index in 0 until components.length()) {
            componentError(index, components.opt(index), motionIds, scrollContainerPaths, declared)?.let { return it }
        }

        // Paint order must be exactly the set of active components, with no repeats. For example,
        // with active 'a' and inactive 'b', ["a"] passes, ["a","b"] fails the set comparison,
        // ["a","a"] fails as a duplicate and ["c"] fails as unknown.
        val orderedIds = HashSet<String>()
        for (index in 0 until order.length()) {
            val id = order.opt(index) as? String ?: return "paint order entry $index must be a component id"
            if (id !in declared.ids) return "paint order references unknown component '$id'"
            if (!orderedIds.add(id)) return "duplicate paint-order component '$id'"
        }
        if (orderedIds != declared.activeIds) return "paint order must contain every active component and no inactive components"

        // listOfNotNull drops tints and blurs when they are absent, while exclusions and cutouts
        // are always checked.
        for ((name, values) in listOfNotNull(
            "exclusion" to exclusions,
            "cutout" to cutouts,
            tints?.let { "tint" to it },
            blurs?.let { "blur" to it },
        )) {
            regionsError(name, values, declared.ids, scrollContainerPaths, declared.motionDependencies, motionIds)
                ?.let { return it }
        }
        return null
    }

    /**
     * Checks one component entry and records it in declared; the first problem found is returned
     * as a message.
     */
    private fun componentError(index: Int, value: Any?, motionIds: Set<String>, scrollContainerPaths: Map<String, List<String>>, declared: Declared): String? {
        val component = value as? JSONObject ?: return "component $index must be an object"
        val id = component.opt("id") as? String
        if (id == null || !validIdentifier(id)) return "component $index has an invalid id"
        val type = component.opt("type") as? String
        if (type == null || !validIdentifier(type)) return "component $index has an invalid type"
        // The id is registered before the remaining checks. Any later error stops validate anyway,
        // so a partly registered component is never used.
        if (!declared.ids.add(id)) return "duplicate component id '$id'"
        val active = component.opt("active") as? Boolean ?: return "component '$id' active must be a boolean"
        if (component.opt("interactive") !is Boolean) return "component '$id' interactive must be a boolean"
        val plane = component.opt("plane") as? String ?: return "component '$id' plane must be a string"
        if (plane != "underlay" && plane != "overlay") return "component '$id' has an invalid plane"
        val space = component.opt("coordinateSpace") as? String ?: return "component '$id' coordinateSpace must be a string"
        if (space != "document" && space != "viewport") return "component '$id' has an invalid coordinateSpace"
        // Opacity may be left out; the builder then uses 1.0.
        if (component.has("opacity")) {
            val opacity = finiteNumber(component.opt("opacity"))
            if (opacity == null || opacity < 0 || opacity > 1) return "component '$id' has an invalid opacity"
        }
        // An explicit JSON null for portal counts as no portal; otherwise it must be a valid
        // identifier of at most 128 characters.
        if (component.has("portal") && !component.isNull("portal")) {
            val portal = component.opt("portal") as? String
            if (portal == null || !validIdentifier(portal) || portal.length > 128) {
                return "component '$id' has an invalid portal"
            }
        }
        if (component.has("transitionTag") && !component.isNull("transitionTag")) {
            val tag = component.opt("transitionTag") as? String
            if (tag == null || !validIdentifier(tag)) {
                return "component '$id' has an invalid transitionTag"
            }
        }
        motionError(component, motionIds, "component '$id'")?.let { return it }
        if (component.has("transform")) NIGeometryValidation.transformError(component.opt("transform"))?.let { return "component '$id' $it" }

        // scrollPath is required, because pathError rejects a missing or non-array value. It must
        // also match the container topology.
        val scrollPath = mutableListOf<String>()
        pathError(component.opt("scrollPath"), "component '$id' scrollPath", scrollPath)?.let { return it }
        topologyError(scrollPath, scrollContainerPaths, "component '$id' scrollPath")?.let { return it }
        val motionDependencies = mutableListOf<String>()
        pathError(component.opt("motionDependencies"), "component '$id' motionDependencies", motionDependencies)
            ?.let { return it }
        // Every motion dependency must name a declared scroll container and must include the whole
        // scrollPath. For example, scrollPath ["outer","inner"] with motionDependencies ["outer"]
        // fails.
        val unknown = motionDependencies.firstOrNull { it !in scrollContainerPaths }
        if (unknown != null) return "component '$id' motionDependencies references unknown scroll container '$unknown'"
        if (!motionDependencies.containsAll(scrollPath)) return "component '$id' motionDependencies must include its scrollPath"
        // This entry must be stored before the clips are checked below, because regionError looks
        // up the component's dependencies here.
        declared.motionDependencies[id] = motionDependencies.toSet()
        if (component.has("sticky")) {
            NIGeometryValidation.stickyError(component.opt("sticky"), scrollPath, space)
                ?.let { return "component '$id' $it" }
        }
        if (component.has("clips")) {
            val clips = component.opt("clips") as? JSONArray ?: return "component '$id' clips must be an array"
            for (clipIndex in 0 until clips.length()) {
                regionError("clip", "clip $clipIndex for '$id'", clips.opt(clipIndex), id, declared.motionDependencies, scrollContainerPaths, motionIds)
                    ?.let { return it }
            }
        }

        // The rect key must be present; its value may be null only while the component is
        // inactive.
        if (!component.has("rect")) return "component '$id' must include rect"
        if (component.isNull("rect")) {
            if (active) return "active component '$id' must include a valid rect"
        } else {
            val rect = component.optJSONObject("rect") ?: return "component '$id' rect must be an object"
            if (!NIGeometryValidation.validRect(rect)) return "component '$id' has an invalid rect"
        }
        if (active) declared.activeIds.add(id)
        return null
    }

    /**
     * Checks motionPath and then motionOrigins, with the origins measured against the path length;
     * a motionPath that is not an array counts as length 0.
     */
    private fun motionError(value: JSONObject, motionIds: Set<String>, label: String): String? =
        NIMotionPayload.pathError(value.opt("motionPath"), motionIds, label)
            ?: NIMotionPayload.originsError(
                value.opt("motionOrigins"),
                (value.opt("motionPath") as? JSONArray)?.let { path -> path.length() } ?: 0,
                label,
            )

    /**
     * Every key must be a declared component id and must map to an array; each element is then
     * checked as a region owned by that component.
     */
    private fun regionsError(
        name: String,
        values: JSONObject,
        componentIds: Set<String>,
        scrollContainerPaths: Map<String, List<String>>,
        componentMotionDependencies: Map<String, Set<String>>,
        motionIds: Set<String>,
    ): String? {
        for (id in values.keys()) {
            if (id !in componentIds) return "${name}s reference unknown component '$id'"
            val items = values.optJSONArray(id) ?: return "${name}s for '$id' must be an array"
            for (index in 0 until items.length()) {
                regionError(name, "$name $index for '$id'", items.opt(index), id, componentMotionDependencies, scrollContainerPaths, motionIds)
                    ?.let { return it }
            }
        }
        return null
    }

    /**
     * Checks one region owned by component id. The region's scrollPath must be a subset of that
     * component's motionDependencies, so a region cannot follow a scroller its component does not
     * track.
     */
    private fun regionError(
        name: String,
        label: String,
        value: Any?,
        id: String,
        componentMotionDependencies: Map<String, Set<String>>,
        scrollContainerPaths: Map<String, List<String>>,
        motionIds: Set<String>,
    ): String? {
        val region = value as? JSONObject ?: return "$label must be an object"
        val rect = region.optJSONObject("rect") ?: return "$label rect must be an object"
        if (!NIGeometryValidation.validRect(rect)) return "$label has an invalid rect"
        val space = region.opt("coordinateSpace") as? String ?: return "$label coordinateSpace must be a string"
        if (space != "document" && space != "viewport") return "$label has an invalid coordinateSpace"
        val path = mutableListOf<String>()
        pathError(region.opt("scrollPath"), "$label scrollPath", path)?.let { return it }
        topologyError(path, scrollContainerPaths, "$label scrollPath")?.let { return it }
        if (!(componentMotionDependencies[id] ?: emptySet()).containsAll(path)) {
            return "component '$id' motionDependencies must include its $name scrollPath"
        }
        motionError(region, motionIds, label)?.let { return it }
        // Only tints need a valid color; alphaStops are checked only when the key is present.
        if (name == "tint" && colorFrom(region.opt("color")) == null) return "$label has an invalid color"
        if (name == "tint" && region.has("alphaStops") && alphaStopsFrom(region.opt("alphaStops")) == null) return "$label has invalid alphaStops"
        // A missing or non-number radius is treated as 0.0, so every blur needs a positive radius.
        // For example, radius 4 passes, while 0 or "4" fails.
        if (name == "blur" && (finiteNumber(region.opt("radius")) ?: 0.0) <= 0) return "$label has an invalid radius"
        if (region.has("sticky")) {
            NIGeometryValidation.stickyError(region.opt("sticky"), path, space)
                ?.let { return "$label $it" }
        }
        return null
    }

    /**
     * Fills paths with each container's scrollPath, keyed by id. Topology is checked in a second
     * loop, because a path may name a container that appears later in the array.
     */
    private fun scrollContainersError(values: JSONArray, paths: MutableMap<String, List<String>>): String? {
        for (index in 0 until values.length()) {
            val container = values.optJSONObject(index) ?: return "scroll container $index must be an object"
            val id = container.opt("id") as? String
            if (id == null || !validIdentifier(id)) return "scroll container $index has an invalid id"
            if (id in paths) return "duplicate scroll container id '$id'"
            val path = mutableListOf<String>()
            pathError(container.opt("scrollPath"), "scroll container '$id' scrollPath", path)?.let { return it }
            paths[id] = path
            if (container.has("coordinateSpace")) {
                val space = container.opt("coordinateSpace") as? String ?: return "scroll container '$id' coordinateSpace must be a string"
                if (space != "document" && space != "viewport") return "scroll container '$id' has an invalid coordinateSpace"
            }
            val rect = container.optJSONObject("rect") ?: return "scroll container '$id' rect must be an object"
            if (!NIGeometryValidation.validRect(rect)) return "scroll container '$id' has an invalid rect"
            // When coordinateSpace is absent, sticky is checked against "document".
            if (container.has("sticky")) {
                NIGeometryValidation.stickyError(
                    container.opt("sticky"),
                    path,
                    container.optString("coordinateSpace", "document"),
                )?.let { return "scroll container '$id' $it" }
            }
            val contentWidth = finiteNumber(container.opt("contentWidth"))
                ?: return "scroll container '$id' has an invalid contentWidth"
            val contentHeight = finiteNumber(container.opt("contentHeight"))
                ?: return "scroll container '$id' has an invalid contentHeight"
            finiteNumber(container.opt("offsetX")) ?: return "scroll container '$id' has an invalid offsetX"
            finiteNumber(container.opt("offsetY")) ?: return "scroll container '$id' has an invalid offsetY"
            // A container with linear needs exactly four numbers. A container without it must have
            // content at least as large as its rect. For example, rect w 300 with contentWidth 200
            // is rejected.
            if (container.has("linear")) {
                val linear = container.opt("linear") as? JSONArray
                if (linear == null || linear.length() != 4 || (0 until 4).any { finiteNumber(linear.opt(it)) == null }) {
                    return "scroll container '$id' has an invalid linear"
                }
            } else if (
                contentWidth < rect.getDouble("w") ||
                contentHeight < rect.getDouble("h")
            ) {
                return "scroll container '$id' has invalid content dimensions"
            }
        }
        // Runs only after every container's path is recorded. A container listing its own id is
        // rejected here, since it would be nested inside itself.
        for ((id, path) in paths) {
            topologyError(path, paths, "scroll container '$id' scrollPath")?.let { return it }
            if (id in path) return "scroll container '$id' scrollPath cannot contain itself"
        }
        return null
    }

    /**
     * Appends each accepted id to into, so the caller's list holds the parsed path. An id already
     * present in into is rejected as a duplicate.
     */
    private fun pathError(value: Any?, label: String, into: MutableList<String>): String? {
        val path = value as? JSONArray ?: return "$label must be an array"
        for (index in 0 until path.length()) {
            val id = path.opt(index) as? String
            if (id == null || !validIdentifier(id)) return "$label entry $index has an invalid id"
            if (id in into) return "$label contains duplicate scroll container '$id'"
            into.add(id)
        }
        return null
    }

    // Every container on the path must itself be nested under exactly the entries that precede it.
    private fun topologyError(path: List<String>, containers: Map<String, List<String>>, label: String): String? {
        // For example, path ["a","b"] needs container a to have path [] and container b to have
        // path ["a"]; any other recorded path fails.
        for ((index, id) in path.withIndex()) {
            val container = containers[id] ?: return "$label references unknown scroll container '$id'"
            if (container != path.take(index)) {
                return "$label is inconsistent with scroll container '$id'"
            }
        }
        return null
    }

    /**
     * Builds the component model from a validated object. A null or absent rect becomes null, and
     * opacity defaults to 1.0.
     */
    private fun component(value: JSONObject) = IslandComponent(
        id = value.getString("id"),
        type = value.getString("type"),
        rect = value.optJSONObject("rect")?.let { rectFrom(it) },
        active = value.optBoolean("active"),
        interactive = value.optBoolean("interactive"),
        scrollPath = stringList(value.getJSONArray("scrollPath")),
        plane = NIHostPlane.of(value.getString("plane")),
        coordinateSpace = NICoordinateSpace.of(value.getString("coordinateSpace")),
        opacity = value.optDouble("opacity", 1.0).toFloat(),
        motionPath = NIMotionPayload.path(value.opt("motionPath")),
        portal = portalFrom(value),
        transitionTag = transitionTagFrom(value),
        motionOrigins = NIMotionPayload.origins(value.opt("motionOrigins")),
        transform = value.optJSONObject("transform")?.let { json ->
            val size = json.getJSONArray("size")
            // The first six matrix values are used. A missing perspective becomes (0, 0).
            val matrix = floats(json.getJSONArray("matrix"))
            val perspective = json.optJSONArray("perspective")?.let { floats(it) } ?: listOf(0f, 0f)
            NITransform(
                size.getDouble(0).toFloat(),
                size.getDouble(1).toFloat(),
                NIPlaneMap(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5], perspective[0], perspective[1]),
            )
        },
        sticky = value.optJSONObject("sticky")?.let { stickyFrom(it) },
        clips = value.optJSONArray("clips")?.let { clips ->
            List(clips.length()) { region(clips.getJSONObject(it)) }
        } ?: emptyList(),
    )

    /**
     * Builds the scroll container model from a validated object. A four-number linear array
     * becomes an NIPlaneMap, and an absent one becomes NIPlaneMap.IDENTITY.
     */
    private fun scrollContainer(value: JSONObject) = NIScrollContainer(
        id = value.getString("id"),
        rect = rectFrom(value.getJSONObject("rect")),
        contentWidth = value.getDouble("contentWidth").toFloat(),
        contentHeight = value.getDouble("contentHeight").toFloat(),
        offsetX = value.getDouble("offsetX").toFloat(),
        offsetY = value.getDouble("offsetY").toFloat(),
        scrollPath = stringList(value.getJSONArray("scrollPath")),
        motionPath = NIMotionPayload.path(value.opt("motionPath")),
        motionOrigins = NIMotionPayload.origins(value.opt("motionOrigins")),
        coordinateSpace = NICoordinateSpace.of(value.optString("coordinateSpace")),
        linear = value.optJSONArray("linear")?.let { floats(it) }
            ?.let { NIPlaneMap(it[0], it[1], it[2], it[3]) }
            ?: NIPlaneMap.IDENTITY,
        sticky = value.optJSONObject("sticky")?.let { stickyFrom(it) },
    )

    /**
     * Gives a HashMap from component id to that component's parsed regions, in array order.
     */
    private fun regions(values: JSONObject): Map<String, List<NIRegion>> =
        values.keys().asSequence().associateWithTo(HashMap()) { id ->
            values.getJSONArray(id).let { array -> List(array.length()) { region(array.getJSONObject(it)) } }
        }

    /**
     * A region with no numeric radius gets a null radius. Color and alphaStops go through the same
     * parsers as validation, so invalid or absent values become null.
     */
    private fun region(value: JSONObject) = NIRegion(
        rect = rectFrom(value.getJSONObject("rect")),
        scrollPath = stringList(value.getJSONArray("scrollPath")),
        coordinateSpace = NICoordinateSpace.of(value.getString("coordinateSpace")),
        motionPath = NIMotionPayload.path(value.opt("motionPath")),
        motionOrigins = NIMotionPayload.origins(value.opt("motionOrigins")),
        color = colorFrom(value.opt("color")),
        alphaStops = alphaStopsFrom(value.opt("alphaStops")),
        blurRadius = finiteNumber(value.opt("radius"))?.toFloat(),
        sticky = value.optJSONObject("sticky")?.let { stickyFrom(it) },
    )

    /**
     * Builds a sticky description and recurses through within for nested sticky ancestors. Each
     * inset is null when its key is absent, and an empty scroller becomes null.
     */
    private fun stickyFrom(sticky: JSONObject): NISticky {
        fun inset(key: String): Float? =
            if (sticky.has(key)) sticky.getDouble(key).toFloat() else null

        return NISticky(
            scroller = sticky.optString("scroller").takeIf { it.isNotEmpty() },
            natural = rectFrom(sticky.getJSONObject("natural")),
            bounds = rectFrom(sticky.getJSONObject("bounds")),
            top = inset("top"),
            right = inset("right"),
            bottom = inset("bottom"),
            left = inset("left"),
            within = sticky.optJSONObject("within")?.let { stickyFrom(it) },
        )
    }

    /**
     * Accepts only four finite numbers: integer red, green and blue in 0 to 255, and alpha in 0 to
     * 1. For example, [255,128,0,0.5] passes, while [255.5,0,0,1] and [0,0,0,1.2] give null. The
     * return inside map leaves colorFrom itself, because map is inline.
     */
    private fun colorFrom(value: Any?): NIColor? {
        val values = value as? JSONArray ?: return null
        if (values.length() != 4) return null
        val numbers = (0 until 4).map { finiteNumber(values.opt(it)) ?: return null }
        if (numbers.take(3).any { it !in 0.0..255.0 || it % 1 != 0.0 } || numbers[3] !in 0.0..1.0) return null
        return NIColor(numbers[0].toInt(), numbers[1].toInt(), numbers[2].toInt(), numbers[3])
    }

    /**
     * Accepts 2 to 8 pairs of location and alpha that do not decrease in location, starting at 0
     * and ending at 1. For example, [[0,1],[0.5,0.2],[1,0]] passes, while
     * [[0,1],[0.6,0],[0.4,1],[1,0]] gives null.
     */
    private fun alphaStopsFrom(value: Any?): List<Pair<Float, Double>>? {
        val values = value as? JSONArray ?: return null
        if (values.length() !in 2..8) return null
        // Starting at 0.0 also rules out a negative first location.
        var previous = 0.0
        return List(values.length()) { index ->
            val stop = values.optJSONArray(index) ?: return null
            if (stop.length() != 2) return null
            val location = finiteNumber(stop.opt(0)) ?: return null
            val alpha = finiteNumber(stop.opt(1)) ?: return null
            if (!(previous <= location && location <= 1 && 0 <= alpha && alpha <= 1)) return null
            // && binds tighter than ||, so this rejects a first stop that is not at 0 or a last
            // stop that is not at 1.
            if (index == 0 && location != 0.0 || index == values.length() - 1 && location != 1.0) return null
            previous = location
            location.toFloat() to alpha
        }
    }

    /**
     * Reads x, y, w and h with getters that throw. An optional r array supplies four corner radii
     * in order, and without it the corners are NICornerRadii.SQUARE.
     */
    fun rectFrom(value: JSONObject): IslandRect {
        val x = value.getDouble("x").toFloat()
        val y = value.getDouble("y").toFloat()
        val width = value.getDouble("w").toFloat()
        val height = value.getDouble("h").toFloat()
        val rawRadii = value.optJSONArray("r")
        return IslandRect(
            x = x,
            y = y,
            width = width,
            height = height,
            cornerRadii =
                rawRadii?.let {
                    NICornerRadii(
                        it.getDouble(0).toFloat(),
                        it.getDouble(1).toFloat(),
                        it.getDouble(2).toFloat(),
                        it.getDouble(3).toFloat(),
                    )
                } ?: NICornerRadii.SQUARE,
        )
    }

    /**
     * A missing key, a JSON null or an empty string all give null, because org.json isNull is also
     * true for absent keys.
     */
    fun portalFrom(value: JSONObject): String? = optionalString(value, "portal")

    fun transitionTagFrom(value: JSONObject): String? = optionalString(value, "transitionTag")

    private fun optionalString(value: JSONObject, key: String): String? =
        if (value.isNull(key)) null else value.optString(key).takeIf { it.isNotEmpty() }

    /**
     * Throws when an element is not numeric, so callers pass only arrays that validation has
     * already accepted.
     */
    private fun floats(values: JSONArray) = List(values.length()) { values.getDouble(it).toFloat() }

    /**
     * Throws on non-string elements; the paths it reads have already been checked by pathError.
     */
    private fun stringList(values: JSONArray) = List(values.length()) { values.getString(it) }
}
