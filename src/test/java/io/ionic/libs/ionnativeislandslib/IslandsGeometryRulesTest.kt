package io.ionic.libs.ionnativeislandslib

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Corner radii, outline shapes, clip geometry and easing curves. */
class IslandsGeometryRulesTest {

    private fun radii(r: NICornerRadii?) = r!!.pathRadii().filterIndexed { i, _ -> i % 2 == 0 }.toFloatArray()

    @Test
    fun cornerRadiiAndOutlineShapes() {
        // Radii shrink together until every edge holds its two corners: 30s on 40 wide become 20s.
        assertArrayEquals(floatArrayOf(20f, 20f, 20f, 20f), radii(NICornerRadii(30f).fitted(40f, 100f)), 1e-4f)
        assertEquals(8f, NICornerRadii(0f, 8f, 8.005f, 0f).sharedRadius())
        assertNull(NICornerRadii(4f, 8f, 0f, 0f).sharedRadius())
        // Hit tests: a rounded corner cuts its outer point; the right and bottom edges are open.
        val round = NIViewRect(0f, 0f, 100f, 100f, NICornerRadii(20f))
        assertEquals(listOf(false, true, true, false, false), listOf(2f to 2f, 6f to 6f, 10f to 20f, 98f to 98f, 100f to 50f).map { (x, y) -> round.contains(x, y) })
        // Radii 80 on a 100 box are fitted to 50 before the test, so (5, 40) is inside.
        assertTrue(NIViewRect(0f, 0f, 100f, 100f, NICornerRadii(80f)).contains(5f, 40f))
        // The radii's own test keeps to the rect too: a point past its right edge is outside.
        assertEquals(listOf(false, false), listOf(NICornerRadii(20f), NICornerRadii.SQUARE).map { it.contains(150f, 50f, 0f, 0f, 100f, 100f) })
        // Outline shapes: one shared radius, and an inset on each side whose corners are both square.
        assertEquals(NIOutlineShape(4.3f, 0, 0, 0, 5), NIOutlineShape.of(NICornerRadii(4.3f, 4.3f, 0f, 0f)))
        assertEquals(NIOutlineShape(3f, 0, 0, 3, 3), NIOutlineShape.of(NICornerRadii(3f, 0f, 0f, 0f)))
        assertNull(NIOutlineShape.of(NICornerRadii(4f, 0f, 4f, 0f)))
    }

    private fun cut(l: Float, t: Float, r: Float, b: Float, radii: NICornerRadii = NICornerRadii.SQUARE, clips: List<NIVisualCutout> = emptyList()) =
        NIVisualCutout(l, t, r, b, radii, clips)

    @Test
    fun containerAndClipGeometry() {
        val g = NIContainerGeometry
        // Scaled first, then scrolled: x 10, width 20, scale 2, scrollX 5 give 15..55.
        assertEquals(NIViewRect(15f, 0f, 55f, 60f), g.screenRect(IslandRect(10f, 0f, 20f, 30f, NICornerRadii.SQUARE), 2f, 5f, 0f))
        assertEquals(NICornerRadii(40f), g.screenRect(IslandRect(0f, 0f, 40f, 100f, NICornerRadii(30f)), 2f, 0f, 0f).cornerRadii)
        val box = IslandRect(10f, 10f, 100f, 100f, NICornerRadii.SQUARE)
        val inViewport = NIScrollContainer("v", box, 100f, 100f, 0f, 0f, coordinateSpace = NICoordinateSpace.VIEWPORT)
        assertEquals(listOf(NIViewRect(20f, 20f, 220f, 220f), NIViewRect(-30f, -50f, 170f, 150f)),
            listOf(inViewport, inViewport.copy(coordinateSpace = NICoordinateSpace.DOCUMENT)).map { g.scrollportRect(it, 2f, 50f, 70f) })
        assertFalse(g.intersects(NIViewRect(0f, 0f, 10f, 10f), NIViewRect(10f, 0f, 20f, 10f)))
        assertEquals(150f, g.prewarmMargin(1000f, 2f))
        val viewport = NIViewRect(0f, 0f, 400f, 1000f)
        val below = NIViewRect(0f, 1100f, 100f, 1200f)
        assertTrue(g.intersectsViewport(below, emptyList(), viewport, 150f))
        assertFalse(g.intersectsViewport(below, emptyList(), viewport, 50f))
        assertFalse(g.intersectsViewport(below, listOf(NIViewRect(0f, 0f, 100f, 500f)), viewport, 150f))
        // Protected cutouts trim one edge of the visible rect each; an interior one can't be kept.
        val p = NIProtectedClipGeometry
        val whole = cut(0f, 0f, 100f, 100f)
        fun visible(vararg cutouts: NIVisualCutout) = p.visibleRect(100, 100, whole, emptyList(), cutouts.toList())
        assertEquals(NIViewRect(0f, 20f, 100f, 100f), visible(cut(0f, 0f, 100f, 20f)))
        assertEquals(NIViewRect(0f, 0f, 100f, 80f), visible(cut(-10f, 80f, 110f, 120f)))
        assertEquals(NIViewRect(30f, 20f, 70f, 100f), visible(cut(0f, 0f, 100f, 20f), cut(0f, 0f, 30f, 100f), cut(70f, -5f, 100f, 105f)))
        assertNull(visible(cut(0f, 40f, 100f, 60f)))
        assertEquals(NIViewRect(0f, 0f, 100f, 100f), visible(cut(0f, 0f, 100f, 20f, clips = listOf(cut(200f, 200f, 300f, 300f)))))
        assertEquals(NIViewRect(0f, 20f, 100f, 100f), visible(cut(0f, 0f, 100f, 50f, clips = listOf(cut(0f, 0f, 100f, 20f)))))
        assertEquals(NIViewRect(10f, 10f, 90f, 90f), p.visibleRect(100, 100, whole, listOf(cut(10f, 10f, 90f, 90f)), emptyList()))
        assertNull(p.visibleRect(100, 100, cut(0f, 0f, 100f, 100f, NICornerRadii(4f)), emptyList(), emptyList()))
        assertEquals(NIViewRect(0f, 0f, 0f, 0f), p.visibleRect(100, 100, cut(200f, 200f, 300f, 300f), emptyList(), emptyList()))
        // A cutout covers a box only if its rounded corners fall outside it.
        assertFalse(cut(0f, 0f, 100f, 100f, NICornerRadii(10f)).containsBox(100f, 100f))
        assertTrue(cut(-10f, 0f, 100f, 100f, NICornerRadii(10f, 0f, 0f, 0f)).containsBox(100f, 100f))
    }

    @Test
    fun easingCurves() {
        // CSS ease is 0.8024 half way; ease-in (0.42, 0, 1, 1) is 0.1296 at 0.3.
        val ease = NIEasing.CubicBezier(0.25, 0.1, 0.25, 1.0)
        val easeIn = NIEasing.CubicBezier(0.42, 0.0, 1.0, 1.0)
        assertEquals(0.8024, ease.apply(0.5), 1e-4)
        assertEquals(0.1296, easeIn.apply(0.3), 1e-4)
        // Outside 0..1 the curve runs on along its end tangents.
        assertEquals(1.862, easeIn.apply(1.5), 1e-3)
        assertEquals(-0.2, NIEasing.CubicBezier(0.0, 0.0, 0.5, 1.0).apply(-0.1), 1e-9)
        // Steps 4 at 0.6: end 2/4, start 3/4, both 3/5, none 2/3; never past 1 at the end.
        val jumps = listOf("end", "start", "both", "none")
        assertEquals(listOf(0.5, 0.75, 0.6, 2.0 / 3), jumps.map { NIEasing.Steps(4, it).apply(0.6) })
        assertEquals(listOf(1.0, 1.0, 1.0, 1.0), jumps.map { NIEasing.Steps(4, it).apply(1.0) })
        // Points interpolate, take the later output on a hold and extrapolate at both ends.
        val points = NIEasing.Points(doubleArrayOf(0.0, 0.5, 1.0), doubleArrayOf(0.0, 1.0, 1.0))
        assertEquals(listOf(0.5, 1.0, -1.0, 1.0), listOf(0.25, 0.75, -0.5, 1.0).map(points::apply))
        val hold = NIEasing.Points(doubleArrayOf(0.0, 0.5, 0.5, 1.0), doubleArrayOf(0.0, 0.2, 0.8, 1.0))
        assertEquals(listOf(0.1, 0.8, 0.9), listOf(0.25, 0.5, 0.75).map { Math.round(hold.apply(it) * 1e9) / 1e9 })
        val repeatedEnd = NIEasing.Points(doubleArrayOf(0.0, 1.0, 1.0), doubleArrayOf(0.0, 0.5, 1.0))
        assertEquals(listOf(1.0, 1.5), listOf(1.0, 1.5).map(repeatedEnd::apply))
    }
}
