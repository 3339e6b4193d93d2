/*
 * Holds one witnessed scroll position and the page-clock time it was seen at.
 */
package io.ionic.libs.ionnativeislandslib

/** A container's position ([x], [y]) as witnessed at page time [atMs]. */
public data class NIScrollSeen(
    val atMs: Double,
    val x: Float,
    val y: Float,
)
