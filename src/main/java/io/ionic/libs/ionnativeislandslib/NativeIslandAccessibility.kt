/*
 * Names who supplies an island's accessibility: the web page or the native view.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * [WEB] hides the native view from accessibility so the page describes the island; [NATIVE]
 * exposes the native view itself.
 */
public enum class NativeIslandAccessibility {
    WEB,
    NATIVE,
}
