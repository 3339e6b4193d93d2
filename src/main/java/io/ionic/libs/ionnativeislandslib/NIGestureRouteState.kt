/*
 * Tracks which target owns the current touch gesture. A down picks the owner from the supplied
 * target, later actions go to that same owner, and up or cancel clear it. handOff and detach let
 * outside code replace or drop the owner mid-gesture.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * Gesture selection for touch routing: a down is routed once to whatever
 * is under it, then consecutive pointers follow that one target until the
 * gesture ends or is handed off mid-stream.
 */
internal class NIGestureRouteState<T> {

    private sealed interface Owner<out T> {
        data object None : Owner<Nothing>
        data object Detached : Owner<Nothing>
        data class Target<T>(val target: T) : Owner<T>
    }

    data class Route<T>(val target: T?, val consume: Boolean)

    enum class Action { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }

    private var owner: Owner<T> = Owner.None

    /**
     * Routes one touch action. [downTarget] is only used on a down; other
     * actions follow the owned target. Consumes while the gesture is owned.
     */
    fun route(action: Action, downTarget: T? = null): Route<T?> {
        if (action == Action.DOWN) {
            owner = downTarget?.let { Owner.Target(it) } ?: Owner.None
        }
        val owned = owner
        val target = (owned as? Owner.Target)?.target
        // The owner is captured before this reset, so the final up or cancel still routes to it.
        if (action == Action.UP || action == Action.CANCEL) owner = Owner.None
        // A Detached owner still consumes, so a detached gesture is swallowed with a null target
        // until it ends.
        return Route(target, consume = owned != Owner.None)
    }

    /** Hands the in-flight gesture over; the next move routes to [target]. */
    fun handOff(target: T) {
        owner = Owner.Target(target)
    }

    /** Detaches [target] from the in-flight gesture if it owns it. */
    fun detach(target: T): Boolean {
        val owned = (owner as? Owner.Target)?.target
        // Identity comparison: an equal but different instance does not detach.
        if (owned !== target) return false
        owner = Owner.Detached
        return true
    }

    fun clear() {
        owner = Owner.None
    }
}
