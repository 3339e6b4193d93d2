/*
 * Turns four corner radii into one shared radius plus per-side insets, or null when that form
 * can't express them. A side is inset by the rounded-up radius when both of its corners are
 * square. Every corner must then be either rounded or next to an inset side.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.ceil

/**
 * A clip outline: a shared corner radius and an inset per side.
 *
 * [SQUARE] is the shape with no radius and no insets.
 *
 * @property radius The shared corner radius.
 * @property left The left inset.
 * @property top The top inset.
 * @property right The right inset.
 * @property bottom The bottom inset.
 */
internal data class NIOutlineShape(
    val radius: Float,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    companion object {
        /** A rectangle that required no clip. */
        val SQUARE: NIOutlineShape = NIOutlineShape(0f, 0, 0, 0, 0)

        /**
         * Creates the shape for [radii], or returns `null` when the corners don't share a radius
         * or the shape can't represent them.
         *
         * A zero shared radius gives [SQUARE]. Otherwise the radius is rounded up to whole pixels,
         * and that inset goes on every side whose two corners both have no radius. The shape is
         * returned only if every corner either has a radius or touches an inset side.
         */
        fun of(radii: NICornerRadii): NIOutlineShape? {
            val radius = radii.sharedRadius() ?: return null
            if (radius == 0f) return SQUARE
            // Rounding up ensures the inset covers the whole radius; for example, 4.3 gives 5.
            val inset = ceil(radius).toInt()
            // For example, if the shared radius is 4.3 and only the top corners are rounded, only
            // the bottom side gets an inset of 5, and every corner passes the check below.
            val shape = NIOutlineShape(
                radius = radius,
                left = push(inset, radii.topLeft, radii.bottomLeft),
                top = push(inset, radii.topLeft, radii.topRight),
                right = push(inset, radii.topRight, radii.bottomRight),
                bottom = push(inset, radii.bottomLeft, radii.bottomRight),
            )
            // A corner passes when it is rounded itself or one of its two adjacent sides is inset.
            fun hidden(radius: Float, horizontal: Int, vertical: Int) =
                radius > 0 || horizontal > 0 || vertical > 0
            // For example, with only top-left and bottom-right rounded, every side has a rounded
            // corner, so no side is inset. Top-right then fails the check and the result is null.
            return shape.takeIf {
                hidden(radii.topLeft, it.left, it.top)
                    && hidden(radii.topRight, it.right, it.top)
                    && hidden(radii.bottomRight, it.right, it.bottom)
                    && hidden(radii.bottomLeft, it.left, it.bottom)
            }
        }

        /**
         * Zero or negative radii count as square corners.
         */
        private fun push(inset: Int, first: Float, second: Float) =
            if (first <= 0 && second <= 0) inset else 0
    }
}
