/*
 * Checks the payloads of bridge operations and turns each failed check into a validation error
 * with a code and message instead of throwing. Each check runs its rules inside validate, where
 * reject throws a private Rejection that validate converts into an invalid_request error. Any
 * other exception, such as a JSON read failure, becomes a generic internal_error. Rules run in
 * order and the first failure ends the check, so null means every rule passed. commandInstance and
 * readGenerations instead return null for malformed input.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

internal object NativeIslandsBridgeValidator {
  private class Rejection(val code: String, override val message: String) : Exception(message)

  private fun validate(block: () -> Unit): NativeIslandsBridgeValidationError? {
    return try {
      block()
      null
    } catch (rejection: Rejection) {
      NativeIslandsBridgeValidationError(rejection.code, rejection.message)
    } catch (e: Exception) {
      NativeIslandsBridgeValidationError("internal_error", "operation validation failed")
    }
  }

  @JvmStatic
  fun validateOperation(operation: String, payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
    if (operation.isEmpty()) reject("malformed operation")
    if (!isJsonValue(payload)) reject("operation payload must be JSON-compatible")
  }

  internal fun validateLayoutOperation(payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
    if (payload.opt("components") !is JSONArray) reject("applyLayout components must be an array")
    documentScrollRangeError(payload)?.let { reject("applyLayout $it") }
    if (payload.opt("order") !is JSONArray) reject("applyLayout order must be an array")
    if (payload.opt("exclusions") !is JSONObject) reject("applyLayout exclusions must be an object")
    if (payload.opt("cutouts") !is JSONObject) reject("applyLayout cutouts must be an object")
    if (payload.opt("scrollContainers") !is JSONArray) reject("applyLayout scrollContainers must be an array")
    // A missing or non-finite sentAt becomes -1.0 and fails the non-negative test, so a sentAt of
    // 0 passes while a string does not.
    if (payload.has("sentAt") && (finiteNumber(payload.opt("sentAt")) ?: -1.0) < 0.0) reject("applyLayout sentAt must be a non-negative number")
    if (payload.has("tints") && payload.opt("tints") !is JSONObject) reject("applyLayout tints must be an object")
    if (payload.has("blurs") && payload.opt("blurs") !is JSONObject) reject("applyLayout blurs must be an object")
    if (payload.has("motions") && payload.opt("motions") !is JSONArray) reject("applyLayout motions must be an array")
    // Motions depend on sentAt, so sentAt must be present whenever motions is.
    if (payload.has("motions") && !payload.has("sentAt")) reject("applyLayout motions require sentAt")
    // matches requires the whole string to match, so #1a2b3c passes while #1a2b3cff or 1a2b3c
    // fail.
    if (payload.has("canvasColor") && (payload.opt("canvasColor") as? String)?.matches(Regex("#[0-9a-fA-F]{6}")) != true) reject("applyLayout canvasColor must be an opaque hex color")
  }

  internal fun validateScrollOffsetsOperation(payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
    val sequence = strictInteger(payload.opt("sequence"))
    if (sequence == null || sequence < 0L) reject("applyScrollOffsets sequence must be a non-negative safe integer")
    // reject returns Nothing, so it can end the elvis, and offsets is a non-null JSONArray
    // afterwards.
    val offsets = payload.opt("offsets") as? JSONArray ?: reject("applyScrollOffsets offsets must be an array")
    if (payload.has("documentOffsetY") && finiteNumber(payload.opt("documentOffsetY")) == null) reject("applyScrollOffsets documentOffsetY must be a safe coordinate")
    documentScrollRangeError(payload)?.let { reject("applyScrollOffsets $it") }
    val ids = mutableSetOf<String>()
    for (index in 0 until offsets.length()) {
      val offset = offsets.optJSONObject(index) ?: reject("scroll offset $index must be an object")
      val id = offset.opt("id") as? String
      if (id == null || !validIdentifier(id)) reject("scroll offset $index has an invalid id")
      // id is known to be non-null here because reject never returns. Set.add returns false for an
      // id that was already seen.
      if (!ids.add(id)) reject("duplicate scroll offset id '$id'")
      if (finiteNumber(offset.opt("x")) == null || finiteNumber(offset.opt("y")) == null) reject("scroll offset $index has invalid coordinates")
    }
    if (payload.has("settled") && payload.opt("settled") !is Boolean) reject("applyScrollOffsets settled must be a boolean")
    if (payload.has("sentAt") && (finiteNumber(payload.opt("sentAt")) ?: -1.0) < 0.0) reject("applyScrollOffsets sentAt must be a non-negative number")
  }

  internal fun validateCommandOperation(payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
    if (payload.opt("components") !is JSONArray) reject("applyCommand components must be an array")
  }

  /** Command/apply node instance id: a positive signed-32-bit native id, or null when malformed/out of range. */
  internal fun commandInstance(payload: JSONObject): Int? {
    // Only whole numbers pass, so 3.0 gives 3, while 0, 2.5, negatives and values above 2147483647
    // give null.
    val value = strictInteger(payload.opt("instance")) ?: return null
    return if (value in 1..Int.MAX_VALUE) value.toInt() else null
  }

  /** Reads the given generation keys: all -1 when none is present, otherwise each must be a non-negative integer or the result is null. */
  internal fun readGenerations(payload: JSONObject, vararg keys: String): List<Long>? {
    // With keys a and b and neither present, the result is [-1, -1]. If only a is present, the
    // missing b fails strictInteger and the whole result is null.
    if (keys.none { payload.has(it) }) return keys.map { -1L }

    return keys.map { key ->
      val value = strictInteger(payload.opt(key)) ?: return null
      if (value < 0L) return null
      value
    }
  }

  private fun reject(message: String): Nothing = throw Rejection("invalid_request", message)

  private fun documentScrollRangeError(payload: JSONObject): String? {
    if (!payload.has("documentScrollRange")) return null
    val range = payload.opt("documentScrollRange") as? JSONObject
    val x = finiteNumber(range?.opt("x"))
    val y = finiteNumber(range?.opt("y"))
    // A missing object, a missing coordinate and a negative coordinate all give the same message,
    // which callers prefix with the operation name.
    return if (x == null || y == null || x < 0 || y < 0) "documentScrollRange must be non-negative x and y" else null
  }

  private fun strictInteger(value: Any?): Long? {
    val number = finiteNumber(value) ?: return null
    // rem(1.0) == 0.0 keeps only whole values, and finiteNumber has already capped magnitude at
    // 1e15, so the toLong conversion stays in range.
    return if (number.rem(1.0) == 0.0 && number <= Long.MAX_VALUE.toDouble()) number.toLong() else null
  }
}
