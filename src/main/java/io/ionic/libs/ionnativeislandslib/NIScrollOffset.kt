/*
 * Holds one scroll container's reported position, and the outcome of applying a report of such
 * positions.
 */
package io.ionic.libs.ionnativeislandslib

/** The scroll position of the container [id], in CSS px. */
public data class NIScrollOffset(
    val id: String,
    val x: Float,
    val y: Float,
)

/** What became of an offsets report. */
public sealed interface NIScrollOffsetResult {
    /** The offsets were stored. */
    public data object Applied : NIScrollOffsetResult

    /** Its sequence is at or below the last one accepted, so nothing changed. */
    public data object Stale : NIScrollOffsetResult

    /** It answers a layout newer than the installed one, so it waits for that layout. */
    public data object Future : NIScrollOffsetResult

    /** It names an unknown container or a non-finite value; [message] says which. */
    public data class Invalid(val message: String) : NIScrollOffsetResult
}
