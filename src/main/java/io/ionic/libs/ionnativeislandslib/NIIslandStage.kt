/*
 * The calls the mounted islands make on the view that shows them.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.view.View

/** Where island views are shown, keyed by island id. */
internal interface NIIslandStage {
    /** The context island factories build their views with. */
    val viewContext: Context

    /** Shows [view] for [id], replacing the view that id had. */
    fun setIslandView(id: String, view: View, accessibility: NativeIslandAccessibility, protectedSurface: Boolean)

    fun removeIsland(id: String)

    /** Moves the view shown for [oldId] to [newId]. */
    fun transferIsland(oldId: String, newId: String)

    fun removeAllIslands()
}
