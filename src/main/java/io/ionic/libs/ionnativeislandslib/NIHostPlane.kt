/*
 * Parses a plane name: only exactly "overlay" yields OVERLAY; anything else, including null,
 * yields UNDERLAY.
 */
package io.ionic.libs.ionnativeislandslib

/** Which plane a host composites on; underlays get the bleed. */
enum class NIHostPlane {
    UNDERLAY,
    OVERLAY,
    ;

    companion object {
        fun of(name: String?): NIHostPlane = if (name == "overlay") OVERLAY else UNDERLAY
    }
}
