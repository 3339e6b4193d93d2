/*
 * A FrameLayout that rounds its corners in one of two ways. When NIOutlineShape.of finds a shape
 * for the radii, the view outline does the clipping. Otherwise the radii are kept in clipRadii,
 * the outline stays square, and dispatchDraw clips children to a path. setRadii updates both
 * states independently and invalidates only what changed.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * The island body. Corners that an [NIOutlineShape] can express are clipped through the view
 * outline; other corner radii are clipped on screen in [dispatchDraw].
 */
internal class NIIslandBody(context: Context) : FrameLayout(context) {
    /**
     * False until the first setRadii, so that call always installs a provider, even when the shape
     * is null.
     */
    private var isOutlined = false
    private var outlineShape: NIOutlineShape? = null
    private var clipRadii: NICornerRadii? = null
    /**
     * Reused across draws to avoid allocating a Path each frame.
     */
    private val clipPath = Path()

    init {
        // Makes the provider installed by setRadii clip the children.
        clipToOutline = true
    }

    /**
     * Set the corner radii. Radii with an [NIOutlineShape] clip via a rounded-rect outline;
     * others are recorded in [clipRadii] and clipped in [dispatchDraw], with a square outline.
     * Unchanged values are a no-op.
     */
    fun setRadii(radii: NICornerRadii) {
        val shape = NIOutlineShape.of(radii)
        // Compares against what would be stored: null when a shape exists, otherwise the radii.
        if (clipRadii != (if (shape != null) null else radii)) {
            clipRadii = radii.takeUnless { shape != null }
            invalidate()
        }
        // Reinstalls the provider only when the shape changed.
        if (isOutlined && outlineShape == shape) return
        isOutlined = true
        outlineShape = shape
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, result: Outline) {
                // A null shape falls back to the square outline while dispatchDraw does the
                // rounding.
                val s = shape ?: NIOutlineShape.SQUARE
                // Extends the rect beyond the view bounds by the shape's left, top, right and
                // bottom values.
                result.setRoundRect(-s.left, -s.top, view.width + s.right, view.height + s.bottom, s.radius)
            }
        }
        invalidateOutline()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val radii = clipRadii
        if (radii == null) {
            super.dispatchDraw(canvas)
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        clipPath.reset()
        // Fit the radii to the current size on every draw.
        clipPath.addRoundRect(0f, 0f, w, h, radii.fitted(w, h).pathRadii(), Path.Direction.CW)
        // The restore in finally removes the clip even if a child draw throws, so it never leaks
        // to later drawing on this canvas.
        val checkpoint = canvas.save()
        canvas.clipPath(clipPath)
        try {
            super.dispatchDraw(canvas)
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }
}
