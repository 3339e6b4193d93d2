/*
 * Lets an island send events to the page, and builds the JSON payload such an event carries.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONObject

/**
 * Implemented by islands that emit events. The library sets a sink when the island is mounted
 * and clears it (null) when the island goes away; the island calls the sink with an event name
 * and a JSON-compatible payload.
 */
interface NativeIslandEventEmitting {
    fun setEventSink(sink: ((event: String, payload: Map<String, Any?>) -> Unit)?)
}

/** The JSON sent with an island's event: `{"island": id, "payload": {...}}`. */
internal fun nativeIslandEventPayload(id: String, payload: Map<String, Any?>): JSONObject =
    JSONObject().put("island", id).put("payload", NativeIslandsJson.toJson(payload))
