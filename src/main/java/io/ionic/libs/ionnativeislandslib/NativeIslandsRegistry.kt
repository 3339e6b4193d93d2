/*
 * Holds a process-wide table from component name to a factory and its accessibility and
 * unobscured-surface options. register validates the name, unregister removes only a matching
 * factory, and make looks up the entry and calls its factory.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.content.Context

/**
 * Registry of native component factories, keyed by component name.
 */
object NativeIslandsRegistry {
    internal data class Entry(
        val accessibility: NativeIslandAccessibility,
        val requiresUnobscuredSurface: Boolean,
        val factory: (Context, Activity) -> NativeIsland,
    )

    private val entries = hashMapOf<String, Entry>()

    @JvmOverloads
    @JvmStatic
    fun register(
        componentName: String,
        accessibility: NativeIslandAccessibility = NativeIslandAccessibility.WEB,
        factory: (Context, Activity) -> NativeIsland,
    ) {
        /**
         * The short form always registers with requiresUnobscuredSurface set to false.
         */
        register(componentName, accessibility, false, factory)
    }

    @JvmStatic
    @Synchronized
    fun register(
        componentName: String,
        accessibility: NativeIslandAccessibility,
        requiresUnobscuredSurface: Boolean,
        factory: (Context, Activity) -> NativeIsland,
    ) {
        require(validIdentifier(componentName)) {
            "componentName must be a valid native component identifier"
        }
        val existing = entries[componentName]
        // Registering a name again with the same options replaces its factory; different options
        // throw IllegalArgumentException.
        require(existing == null ||
            (existing.accessibility == accessibility &&
                existing.requiresUnobscuredSurface == requiresUnobscuredSurface)) {
            "native component '$componentName' is already registered with different options"
        }
        entries[componentName] = Entry(accessibility, requiresUnobscuredSurface, factory)
    }

    @JvmStatic
    @Synchronized
    fun unregister(componentName: String, factory: (Context, Activity) -> NativeIsland) {
        // Identity comparison means a different factory registered later under this name is not
        // removed.
        if (entries[componentName]?.factory === factory) {
            entries.remove(componentName)
        }
    }

    /**
     * Returns null for unknown names; the factory is invoked outside the lock, since only entry is
     * synchronized.
     */
    @JvmStatic
    fun make(componentName: String, context: Context, activity: Activity): NativeIsland? =
        entry(componentName)?.factory?.invoke(context, activity)

    @Synchronized
    internal fun entry(type: String): Entry? = entries[type]
}
