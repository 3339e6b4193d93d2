/*
 * Holds how far the page's document can scroll on each axis.
 */
package io.ionic.libs.ionnativeislandslib

/** The document's scroll range in CSS px; an axis with a range of 0 or less does not scroll. */
public data class NIDocumentScrollRange(
    val x: Float,
    val y: Float,
)
