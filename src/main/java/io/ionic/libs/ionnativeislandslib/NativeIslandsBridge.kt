/*
 * Provides the checks shared by the bridge: numbers count only when finite and within a magnitude
 * bound, values count only when they form a JSON tree of bounded depth, and native component
 * command envelopes are checked field by field. The first failed field decides the error that is
 * reported. The validator object reuses these helpers, and documentScrollRange reads a range whose
 * shape validation has already checked.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_DEPTH = 64

private const val MAX_MAGNITUDE = 1.0e15

internal fun validIdentifier(value: String): Boolean = value.isNotEmpty()

/**
 * Any Number type is widened to Double first, so 42 gives 42.0, while 1e16, NaN or infinity give
 * null.
 */
internal fun finiteNumber(value: Any?): Double? =
  (value as? Number)?.toDouble()?.takeIf { it.isFinite() && abs(it) <= MAX_MAGNITUDE }

private fun commandErrorInvalid(message: String) = NativeIslandsBridgeValidationError("invalid_request", message)

/** Validates a native component command envelope; returns null when it is well-formed. */
internal fun commandError(island: String, type: String, method: String, params: Map<String, Any?>): NativeIslandsBridgeValidationError? {
  if (island.isEmpty()) return commandErrorInvalid("malformed native component id")
  if (method.isEmpty()) return commandErrorInvalid("malformed command")
  if (type.isEmpty()) return commandErrorInvalid("malformed native component type")
  // Only create and update pass, and empty fields are reported before an unknown method is.
  if (method != "create" && method != "update") return NativeIslandsBridgeValidationError("unknown_command", "'$method' is not a supported native component command")
  if (!params.values.all(::isJsonValue)) return commandErrorInvalid("command params must be JSON-compatible")
  return null
}

internal fun isJsonValue(value: Any?, depth: Int = 0): Boolean {
  // Depth counts nested containers from the root, so nesting past MAX_DEPTH levels fails instead
  // of recursing further.
  if (depth > MAX_DEPTH) return false
  return when (value) {
    null, JSONObject.NULL, is String, is Boolean -> true
    is Number -> finiteNumber(value) != null
    is Map<*, *> -> value.entries.all { it.key is String && isJsonValue(it.value, depth + 1) }
    is Iterable<*> -> value.all { isJsonValue(it, depth + 1) }
    is Array<*> -> value.all { isJsonValue(it, depth + 1) }
    is JSONObject -> value.keys().asSequence().all { isJsonValue(value.opt(it), depth + 1) }
    is JSONArray -> (0 until value.length()).all { isJsonValue(value.opt(it), depth + 1) }
    else -> false
  }
}

internal fun documentScrollRange(payload: JSONObject): NIDocumentScrollRange? {
  val range = payload.optJSONObject("documentScrollRange") ?: return null
  return NIDocumentScrollRange(range.getDouble("x").toFloat(), range.getDouble("y").toFloat())
}
