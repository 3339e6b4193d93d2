/*
 * Names the two spaces a marker rect can use; of maps only the exact string viewport to VIEWPORT.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * The space of a marker's `rect`. `document` rectangles include document scroll.
 * `viewport` rectangles are already relative to the viewport and must not have
 * root page scroll removed.
 */
public enum class NICoordinateSpace {
    DOCUMENT,
    VIEWPORT;

    internal companion object {
        /**
         * Null or any other name, including other casing, yields DOCUMENT.
         */
        fun of(name: String?): NICoordinateSpace = if (name == "viewport") VIEWPORT else DOCUMENT
    }
}
