/*
 * Holds one decoded island command: which island, of which type, the method and its parameters.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * A `create` or `update` [method] for [island] of component [type], carrying [params] and, for
 * a create, the logical [instance] it is for.
 */
internal data class NIIslandCommand(
    val island: String,
    val type: String,
    val method: String,
    val params: Map<String, Any?>,
    val instance: Int?,
)
