/*
 * Persists a reduced copy of a native island layout in private SharedPreferences for replay at
 * launch. save keeps only plain static components, pairs each with its properties and passes them
 * to serialize, which builds a versioned JSON string. load hands the stored string to deserialize,
 * which rebuilds the components and skips malformed ones. Callers judge how fresh a snapshot is
 * with inLaunchWindow.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android storage for the native launch snapshot, kept in SharedPreferences.
 * A snapshot is only used within 3 seconds of its live timestamp (see [inLaunchWindow]).
 */
internal object NativeIslandsLaunchCache {
    private const val PREFS_NAME = "io.ionic.nativeislands.launch_cache_v1"
    private const val STORAGE_KEY = "snapshot"

    /** The snapshot is only trusted for 3 seconds after its live reconciliation. */
    private const val LAUNCH_WINDOW_NANOS = 3_000_000_000L

    internal data class Entry(
        val component: IslandComponent,
        val properties: Map<String, Any?>,
    )

    internal data class Snapshot(
        val canvasColor: String?,
        val order: List<String>,
        val entries: List<Entry>,
    )

    fun save(
        context: Context?,
        layout: NILayout,
        properties: (id: String) -> Map<String, Any?>,
    ) {
        /**
         * If layout.components repeats an id, associateBy keeps the last component with that id.
         */
        val componentById = layout.components.associateBy { it.id }
        /**
         * Entries follow layout.order, and ids with no matching component or no rect are dropped
         * without breaking that order.
         */
        val entries = layout.order.mapNotNull { id ->
            val component = componentById[id] ?: return@mapNotNull null
            val rect = component.rect ?: return@mapNotNull null
            // Only active, untransformed, non-sticky, unclipped, non-scrolled components
            // with a positive size are cached.
            if (component.transform != null ||
                component.sticky != null ||
                component.clips.isNotEmpty() ||
                !component.active ||
                component.scrollPath.isNotEmpty() ||
                rect.width <= 0 ||
                rect.height <= 0
            ) {
                return@mapNotNull null
            }
            Entry(component = component, properties = properties(id))
        }
        /**
         * With nothing cacheable, the stored snapshot is removed rather than left holding an older
         * layout.
         */
        if (entries.isEmpty()) {
            clear(context)
            return
        }

        /**
         * order is rebuilt from the kept entries, so it never names a component that was filtered
         * out.
         */
        val snapshot = Snapshot(
            canvasColor = layout.canvasColor,
            order = entries.map { it.component.id },
            entries = entries,
        )
        val serialized = serialize(snapshot)
        /**
         * A null result leaves any earlier stored snapshot in place.
         */
        if (serialized == null) {
            return
        }
        /**
         * With a null context nothing is written; apply updates memory at once and writes to disk
         * in the background.
         */
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(STORAGE_KEY, serialized)
            ?.apply()
    }

    fun load(context: Context?): Snapshot? {
        val raw = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.getString(STORAGE_KEY, null)
        return deserialize(raw)
    }

    fun clear(context: Context?) {
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(STORAGE_KEY)
            ?.apply()
    }

    /**
     * Whether [nowNanos] is at most 3 seconds past [liveSinceNanos].
     */
    fun inLaunchWindow(liveSinceNanos: Long, nowNanos: Long): Boolean {
        // Example: live at 10_000_000_000 and now 12_500_000_000 gives 2.5e9, which is inside the
        // window; now 13_000_000_001 gives just over 3e9, which is outside. A now earlier than
        // liveSince gives a negative difference and counts as inside.
        return nowNanos - liveSinceNanos <= LAUNCH_WINDOW_NANOS
    }

    /**
     * Enum names are lowercased, and corner radii go into r in topLeft, topRight, bottomRight,
     * bottomLeft order.
     */
    fun serialize(snapshot: Snapshot): String? {
        val entries = JSONArray()
        for (entry in snapshot.entries) {
            val component = entry.component
            val rect = component.rect ?: continue
            val entryJson = JSONObject()
                .put("id", component.id)
                .put("type", component.type)
                .put("plane", component.plane.name.lowercase())
                .put("coordinateSpace", component.coordinateSpace.name.lowercase())
                .put("opacity", component.opacity.toDouble())
                .put(
                    "rect",
                    JSONObject()
                        .put("x", rect.x)
                        .put("y", rect.y)
                        .put("w", rect.width)
                        .put("h", rect.height)
                        .put(
                            "r",
                            JSONArray()
                                .put(rect.cornerRadii.topLeft)
                                .put(rect.cornerRadii.topRight)
                                .put(rect.cornerRadii.bottomRight)
                                .put(rect.cornerRadii.bottomLeft),
                        ),
                )
                .put("properties", NativeIslandsJson.toJson(entry.properties))
            if (!component.portal.isNullOrEmpty()) {
                entryJson.put("portal", component.portal)
            }
            if (!component.transitionTag.isNullOrEmpty()) {
                entryJson.put("transitionTag", component.transitionTag)
            }
            entries.put(entryJson)
        }
        // Returning null when no entry was written lets save keep the existing value instead of
        // storing an empty snapshot.
        if (entries.length() == 0) {
            return null
        }
        val root = JSONObject()
            .put("version", 1)
            .put("order", JSONArray(snapshot.order))
            .put("entries", entries)
        if (!snapshot.canvasColor.isNullOrEmpty()) {
            root.put("canvasColor", snapshot.canvasColor)
        }
        return root.toString()
    }

    /**
     * Returns null for an empty string, unparsable JSON, a version other than 1, missing order or
     * entries arrays, or when no entry or ordered id survives.
     */
    fun deserialize(rawJson: String?): Snapshot? {
        if (rawJson.isNullOrEmpty()) {
            return null
        }
        val root = try {
            JSONObject(rawJson)
        } catch (_: Exception) {
            return null
        }
        // optInt yields 0 for a missing version, so unversioned data is rejected too.
        if (root.optInt("version") != 1) {
            return null
        }
        val order = root.optJSONArray("order") ?: return null
        val rawEntries = root.optJSONArray("entries") ?: return null
        val entries = mutableListOf<Entry>()
        for (index in 0 until rawEntries.length()) {
            // Bad entries are skipped one by one, and the rest of the snapshot still loads.
            val entryJson = rawEntries.optJSONObject(index) ?: continue
            // optString gives an empty string for a missing key, which ifEmpty turns into null so
            // the loop continues.
            val id = entryJson.optString("id").ifEmpty { null } ?: continue
            val type = entryJson.optString("type").ifEmpty { null } ?: continue
            val rectJson = entryJson.optJSONObject("rect") ?: continue
            if (!NIGeometryValidation.validRect(rectJson)) {
                continue
            }
            // Restored components are always visible and active, but take no touches, since the
            // snapshot keeps neither interactivity nor exclusions. Opacity defaults to 1.0 and is
            // clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0. Missing properties become an empty
            // map.
            entries += Entry(
                component = IslandComponent(
                    id = id,
                    type = type,
                    rect = NILayoutPayload.rectFrom(rectJson),
                    interactive = false,
                    active = true,
                    plane = NIHostPlane.of(entryJson.optString("plane")),
                    coordinateSpace = NICoordinateSpace.of(entryJson.optString("coordinateSpace")),
                    opacity = entryJson.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f),
                    portal = NILayoutPayload.portalFrom(entryJson),
                    transitionTag = NILayoutPayload.transitionTagFrom(entryJson),
                ),
                properties = NativeIslandsJson.objectToMap(entryJson.optJSONObject("properties") ?: JSONObject()),
            )
        }
        if (entries.isEmpty()) {
            return null
        }
        // Keep only ordered ids that have a decoded entry; reject the snapshot if none remain.
        val entryIds = entries.mapTo(mutableSetOf()) { it.component.id }
        val filteredOrder = (0 until order.length())
            .map { order.optString(it) }
            .filter { it in entryIds }
            .ifEmpty { return null }
        return Snapshot(
            canvasColor = root.optString("canvasColor").ifEmpty { null },
            order = filteredOrder,
            entries = entries,
        )
    }
}
