package io.ionic.libs.ionnativeislandslib

/**
 * A component that follows a touch along one axis, anchored at ([atX], [atY]).
 */
class NIMotionDrag(val vertical: Boolean, val atX: Double, val atY: Double) {
    /** The component's offset from its laid-out frame for a touch at [touch],
     *  along the drag axis only. */
    fun offset(touch: Pair<Double, Double>): Pair<Double, Double> =
        if (vertical) 0.0 to (touch.second - atY) else (touch.first - atX) to 0.0
}
