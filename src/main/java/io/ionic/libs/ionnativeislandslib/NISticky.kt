/*
 * Computes a sticky view's per-frame shift from rules measured once. offset first takes any
 * enclosing sticky's shift, moves its own rects by it, then runs axis separately for x and y.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * A sticky-positioned view's rules, measured on the declared tree, so that [offset] is pure
 * geometry per frame.
 */
data class NISticky(
    /** The scroller this pins to, if any. */
    val scroller: String?,
    /** The view's unshifted rect. */
    val natural: IslandRect,
    /** Its containing block's rect, which the view is kept inside. */
    val bounds: IslandRect,
    val top: Float? = null,
    val right: Float? = null,
    val bottom: Float? = null,
    val left: Float? = null,
    /** The sticky parent this one floats with. */
    val within: NISticky? = null,
) {
    /**
     * The translation this applies given the scroller's reported [view] rect. On each axis the
     * leading inset pins the view inside the port as far as its containing block allows, else the
     * trailing inset does; a sticky inside a sticky first moves with its parent.
     */
    fun offset(view: IslandRect): Pair<Float, Float> {
        val (wx, wy) = within?.offset(view) ?: (0f to 0f)
        return (wx + axis(natural.x + wx, natural.width, bounds.x + wx, bounds.width, view.x, view.width, left, right)) to
            (wy + axis(natural.y + wy, natural.height, bounds.y + wy, bounds.height, view.y, view.height, top, bottom))
    }

    private fun axis(nat: Float, size: Float, b0: Float, bSize: Float, v0: Float, vSize: Float,
                     before: Float?, after: Float?): Float {
        var push = 0f
        // The leading inset returns early, so the trailing inset applies only when the leading pin
        // is not positive.
        if (before != null) {
            // Example: natural y=300, height 50, block 0..400, port y=320, top 10. That gives pin
            // 30 and room 50, so the shift is 30. A port at 400 gives pin 110, capped at 50.
            val pin = v0 + before - nat
            if (pin > 0f) return minOf(pin, maxOf(0f, b0 + bSize - nat - size))
        }
        if (after != null) {
            val pin = v0 + vSize - after - (nat + size)
            // A negative pin pulls the view back, but never past its containing block's start.
            if (pin < 0f) push = maxOf(pin, minOf(0f, b0 - nat))
        }
        return push
    }
}
