/*
 * Converts between org.json values and plain Kotlin ones: objectToMap and fromJson recurse through
 * nested objects and arrays into maps and lists, and toJson turns maps and iterables back into
 * JSONObject and JSONArray.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

internal object NativeIslandsJson {
    fun objectToMap(value: JSONObject): Map<String, Any?> {
        val result = hashMapOf<String, Any?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = fromJson(value.opt(key))
        }
        return result
    }

    private fun fromJson(value: Any?): Any? {
        return when (value) {
            // JSONObject.NULL becomes a real null, mirroring how toJson handles null.
            null, JSONObject.NULL -> null
            is JSONObject -> objectToMap(value)
            is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
            else -> value
        }
    }

    fun toJson(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().also { object_ ->
                value.forEach { (key, item) -> object_.put(key.toString(), toJson(item)) }
            }
            is Iterable<*> -> JSONArray().also { array ->
                value.forEach { array.put(toJson(it)) }
            }
            else -> value
        }
    }
}
