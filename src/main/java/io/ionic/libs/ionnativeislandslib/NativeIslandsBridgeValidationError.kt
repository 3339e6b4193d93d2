/*
 * Holds why a bridge operation was refused: a code such as invalid_request and a message.
 */
package io.ionic.libs.ionnativeislandslib

/** A refused operation's error [code] and human-readable [message]. */
internal data class NativeIslandsBridgeValidationError(
    val code: String,
    val message: String,
)
