package io.ionic.libs.ionnativeislandslib

/**
 * A single cutout silhouette in island-local coordinates (positions relative to the island view's
 * top-left). [clips] lists carved sub-shapes; empty by default.
 */
data class NIVisualCutout(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val cornerRadii: NICornerRadii,
    val clips: List<NIVisualCutout> = emptyList()
) {

    /** True when this cutout, including its rounded corners, fully covers a `width x height` box. */
    fun containsBox(width: Float, height: Float): Boolean =
        !(left > 0f || top > 0f || right < width || bottom < height) &&
                (cornerRadii.topLeft <= 0f ||
                        (left + cornerRadii.topLeft <= 0f || top + cornerRadii.topLeft <= 0f)) &&
                (cornerRadii.topRight <= 0f ||
                        (right - cornerRadii.topRight >= width || top + cornerRadii.topRight <= 0f)) &&
                (cornerRadii.bottomRight <= 0f ||
                        (right - cornerRadii.bottomRight >= width || bottom - cornerRadii.bottomRight >= height)) &&
                (cornerRadii.bottomLeft <= 0f ||
                        (left + cornerRadii.bottomLeft <= 0f || bottom - cornerRadii.bottomLeft >= height))
}
