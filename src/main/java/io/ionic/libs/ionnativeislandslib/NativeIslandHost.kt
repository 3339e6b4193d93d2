/*
 * Hosts an embedded view inside an inner body view, placing it on screen and drawing it through
 * clip regions, tints and blurs. The placement calls come in a set order: layOutBody sizes the
 * body and shows the host, place translates the host and applies the plane map to the body, cull
 * parks the host far off-screen, and stow hides it and clears its regions. clip stores the
 * cutouts, tints, blurs and scrollports and invalidates, and dispatchDraw clips to scrollports,
 * removes cutouts, then draws the tinted and blurred content. For protected surfaces, the
 * viewport's visible area is mapped into body coordinates and set as clip bounds on the hosted
 * view and every SurfaceView below it. Touches are mapped through the inverse of the body matrix.
 */
package io.ionic.libs.ionnativeislandslib

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@SuppressLint("ViewConstructor")
internal class NativeIslandHost(
  context: Context,
  view: View,
  accessibility: NativeIslandAccessibility,
  protectedSurface: Boolean,
) : FrameLayout(context), NIPlacementHost {
  /**
   * Receives every transform and corner radius, while the host itself is only translated and
   * sized.
   */
  private val body: NIIslandBody = NIIslandBody(context)
  private var protectedSurface: Boolean = protectedSurface
  private val bodyAnimationMatrix: Matrix = Matrix()
  /**
   * Scratch array behind values(), so each call overwrites the previous result and must be used at
   * once.
   */
  private val matrixValues: FloatArray = FloatArray(9)
  /**
   * Last matrix passed to place, kept to skip repeated work; bodyMatrix is the transform actually
   * applied, which below API 29 is rebuilt from a decomposition.
   */
  private var givenBodyMatrix: NIPlaneMap? = null
  private var bodyMatrix: NIPlaneMap = NIPlaneMap.IDENTITY
  private var cutouts: List<NIVisualCutout> = emptyList()
  private var tints: List<NITint> = emptyList()
  /**
   * Parallel to tints by index, with null for a tint that has no alpha stops.
   */
  private var tintShaders: List<TintShader?> = emptyList()
  private val tintMatrix: Matrix = Matrix()
  private val tintPaint: Paint = Paint().apply {
    // SRC_ATOP paints tint only over pixels already in the layer, so transparent areas stay
    // transparent.
    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
  }
  private var blurs: List<NIBlur> = emptyList()
  private val blurNodes: ArrayList<RenderNode> = arrayListOf()
  private var scrollports: List<NIVisualCutout> = emptyList()
  /**
   * Unfiltered scrollports, kept so they can be filtered again when the host size changes.
   */
  private var givenScrollports: List<NIVisualCutout> = emptyList()
  private val shapePath: Path = Path()
  private val clipPath: Path = Path()
  private val visibleRect: Rect = Rect()
  /**
   * Last viewport given, reapplied after replace and after a size change.
   */
  private var viewport: NIVisualCutout? = null

  override val isStowed: Boolean
    get() = stowed

  private var stowed: Boolean = true
  private var culled: Boolean = false

  override val isCulled: Boolean
    get() = culled
  /**
   * Last clip rect applied to the protected surface; null forces the next rect to be sent.
   */
  private var sentVisibleRect: Rect? = null

  override var hostTransitionName: String?
    get() = transitionName
    set(value) { transitionName = value }

  override var islandAlpha: Float
    get() = body.alpha
    set(value) { body.alpha = value }

  init {
    // Stays GONE until layOutBody first shows it.
    visibility = View.GONE
    importantForAccessibility = if (accessibility == NativeIslandAccessibility.NATIVE) {
      View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    } else {
      View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
    }
    body.addView(
      view,
      FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT,
      ),
    )
    // The body starts at 1x1 until layOutBody gives it its real size.
    addView(body, LayoutParams(1, 1))
    // With a protected surface, sentVisibleRect is still null, so this stores an empty rect and
    // clips the surface to nothing until clip supplies a viewport.
    sendVisibleRect(Rect())
  }

  fun replace(view: View, protectedSurface: Boolean) {
    body.removeAllViews()
    body.addView(
      view,
      FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT,
      ),
    )
    this.protectedSurface = protectedSurface
    // Clearing the last sent rect makes the empty rect below reach the new view even if the old
    // one was already empty.
    sentVisibleRect = null
    sendVisibleRect(Rect())
    viewport?.let(::setProtectedClip)
  }

  override fun stow() {
    stowed = true
    hostTransitionName = null
    // A host that was never shown stays GONE; a shown one turns INVISIBLE and keeps its layout.
    if (visibility != View.GONE) {
      visibility = View.INVISIBLE
    }
    islandAlpha = 1f
    setCutouts(emptyList())
    setScrollports(emptyList())
  }

  override fun layOutBody(
    width: Int,
    height: Int,
    radii: NICornerRadii,
  ) {
    stowed = false
    visibility = View.VISIBLE
    val lp = body.layoutParams
    // Layout params are reassigned only on a real size change, since assigning them requests a
    // layout.
    if (lp.width != width || lp.height != height) {
      lp.width = width
      lp.height = height
      body.layoutParams = lp
    }
    body.setRadii(radii)
  }

  override fun place(
    left: Float,
    top: Float,
    width: Int,
    height: Int,
    matrix: NIPlaneMap,
  ) {
    culled = false
    translationX = left
    translationY = top
    cover(width, height)
    // Translation and size are still applied above when the matrix is unchanged.
    if (givenBodyMatrix == matrix) {
      return
    }
    givenBodyMatrix = matrix

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      bodyAnimationMatrix.setValues(matrix.values())
      body.animationMatrix = bodyAnimationMatrix
      bodyMatrix = matrix
      return
    }

    // Without an animation matrix, decompose into scale, rotation and translation.
    val matrixScale = hypot(matrix.a.toDouble(), matrix.b.toDouble()).toFloat()
    // Decomposition: scale = hypot(a, b), scaleY = det / scale, angle = atan2(b, a). For a=0, b=2,
    // c=-3, d=0 this gives scale 2, det 6, scaleY 3 and 90 degrees, and the rebuilt matrix is
    // again (0, 2, -3, 0). Any skew is dropped.
    val matrixScaleY = if (matrixScale == 0f) {
      0f
    } else {
      (matrix.a * matrix.d - matrix.b * matrix.c) / matrixScale
    }
    val matrixAngle = atan2(matrix.b.toDouble(), matrix.a.toDouble()).toFloat()
    // A zero pivot makes scale and rotation act about the body's origin, as the matrix does.
    body.pivotX = 0f
    body.pivotY = 0f
    body.scaleX = matrixScale
    body.scaleY = matrixScaleY
    body.rotation = Math.toDegrees(matrixAngle.toDouble()).toFloat()
    body.translationX = matrix.e
    body.translationY = matrix.f
    bodyMatrix = NIPlaneMap(
      cos(matrixAngle) * matrixScale,
      sin(matrixAngle) * matrixScale,
      -sin(matrixAngle) * matrixScaleY,
      cos(matrixAngle) * matrixScaleY,
      matrix.e,
      matrix.f,
    )
  }

  override fun cull() {
    if (isCulled) {
      return
    }
    culled = true
    // Culling moves the host away instead of hiding it; the next place call clears the flag.
    translationX = -100_000f
    translationY = -100_000f
  }

  /**
   * Before first layout or while one is pending, the params request layout; otherwise the frame is
   * resized directly.
   */
  private fun cover(width: Int, height: Int) {
    val layoutParams = layoutParams
    if (layoutParams.width == width && layoutParams.height == height) {
      return
    }
    layoutParams.width = width
    layoutParams.height = height
    if (!isLaidOut || isLayoutRequested) {
      this.layoutParams = layoutParams
      return
    }
    right = left + width
    bottom = top + height
  }

  /**
   * Fills the array in android.graphics.Matrix row-major order: [a c e / b d f / g h 1].
   */
  private fun NIPlaneMap.values(): FloatArray {
    matrixValues[0] = a
    matrixValues[1] = c
    matrixValues[2] = e
    matrixValues[3] = b
    matrixValues[4] = d
    matrixValues[5] = f
    matrixValues[6] = g
    matrixValues[7] = h
    matrixValues[8] = 1f
    return matrixValues
  }

  override fun clip(
    cutouts: List<NIVisualCutout>,
    tints: List<NITint>,
    scrollports: List<NIVisualCutout>,
    viewport: NIVisualCutout,
    blurs: List<NIBlur>,
  ) {
    // Cutouts and scrollports must be stored before setProtectedClip, which reads them to compute
    // the visible rect.
    setCutouts(cutouts)
    setTints(tints)
    setBlurs(blurs)
    setScrollports(scrollports)
    setProtectedClip(viewport)
  }

  /**
   * Maps host coordinates into body coordinates; a singular body matrix, such as zero scale, drops
   * the event as unconsumed.
   */
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // A new gesture drops an earlier claim, as ViewGroup's own dispatch would, so the next claim
    // reaches the container again.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) super.requestDisallowInterceptTouchEvent(false)
    val local = Matrix().apply { setValues(bodyMatrix.values()) }
    val inverse = Matrix()
    if (!local.invert(inverse)) {
      return false
    }
    // The copy is transformed so the caller's event stays unchanged.
    val transformed = MotionEvent.obtain(event)
    transformed.transform(inverse)
    val consumed = body.dispatchTouchEvent(transformed)
    transformed.recycle()
    return consumed
  }

  private fun setProtectedClip(viewport: NIVisualCutout) {
    this.viewport = viewport
    // Without a protected surface, only the viewport is recorded.
    if (!protectedSurface) {
      return
    }
    NIProtectedClipGeometry.visibleRect(width, height, viewport, scrollports, cutouts).let { visible ->
      if (visible == null) {
        visibleRect.setEmpty()
      } else {
        visible.inBody(visibleRect)
      }
    }
    sendVisibleRect(visibleRect)
  }

  private fun sendVisibleRect(rect: Rect) {
    // Sends only changes; the rect is copied because visibleRect is reused on every call.
    if (protectedSurface && rect != sentVisibleRect) {
      sentVisibleRect = Rect(rect)
      clipProtectedSurface()
    }
  }

  private fun clipProtectedSurface() {
    val rect = sentVisibleRect ?: return
    // The body's first child is the hosted view.
    val surfaceHost = body.getChildAt(0) ?: return
    if (surfaceHost.clipBounds != rect) {
      surfaceHost.clipBounds = rect
    }
    clipSurfaceViews(surfaceHost, rect, 0, 0)
  }

  /**
   * left and top accumulate a descendant's offset from the hosted view, minus scroll, so the rect
   * is moved into each SurfaceView's own coordinates. A SurfaceView at (10, 20) with rect (0, 0,
   * 100, 100) gets (-10, -20, 90, 80).
   */
  private fun clipSurfaceViews(view: View, rect: Rect, left: Int, top: Int) {
    if (view is SurfaceView) {
      val surfaceRect = Rect(rect).apply {
        offset(-left, -top)
      }
      if (view.clipBounds != surfaceRect) {
        view.clipBounds = surfaceRect
      }
    }
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        val child = view.getChildAt(index)
        clipSurfaceViews(
          child,
          rect,
          left + child.left - view.scrollX,
          top + child.top - view.scrollY,
        )
      }
    }
  }

  /**
   * Layout moves children, changing the per-SurfaceView offsets, so the clips are recomputed.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    if (protectedSurface) {
      clipProtectedSurface()
    }
  }

  /**
   * Maps a visible rect from host coordinates into body coordinates. The mapped edges are rounded
   * inward, so partly visible pixels stay hidden: with scale 2 and e 10, edges 15 and 55 map to
   * 2.5 and 22.5 and become 3 and 22.
   */
  private fun NIViewRect.inBody(into: Rect) {
    val inverse = bodyMatrix.inverted()
    if (inverse == null) {
      into.setEmpty()
      return
    }
    // Under rotation or skew the body is exposed all or nothing: it is fully exposed only when the
    // visible rect covers the whole host.
    if (bodyMatrix.b != 0f || bodyMatrix.c != 0f) {
      // A rotated or skewed body is only exposed when fully visible.
      if (
        left <= 0f &&
        top <= 0f &&
        right >= this@NativeIslandHost.width &&
        bottom >= this@NativeIslandHost.height
      ) {
        into.set(0, 0, body.layoutParams.width, body.layoutParams.height)
      } else {
        into.setEmpty()
      }
      return
    }
    // Each edge is mapped with 0 for the other coordinate, relying on x not depending on y, and y
    // not on x, once b and c are zero.
    val mappedLeft = inverse.mapX(left, 0f)
    val mappedRight = inverse.mapX(right, 0f)
    val mappedTop = inverse.mapY(0f, top)
    val mappedBottom = inverse.mapY(0f, bottom)
    into.set(
      ceil(min(mappedLeft, mappedRight)).toInt(),
      ceil(min(mappedTop, mappedBottom)).toInt(),
      floor(max(mappedLeft, mappedRight)).toInt(),
      floor(max(mappedTop, mappedBottom)).toInt(),
    )
  }

  private fun setCutouts(value: List<NIVisualCutout>) {
    // Equal lists skip the redraw.
    if (cutouts == value) {
      return
    }
    cutouts = value
    invalidate()
  }

  private fun setTints(value: List<NITint>) {
    if (tints == value) {
      return
    }
    val old = tintShaders
    tints = value
    // A shader is reused when the tint at the same index keeps its color and stops; otherwise a
    // new gradient is built.
    tintShaders = value.mapIndexed { index, tint ->
      val stops = tint.alphaStops ?: return@mapIndexed null
      val previous = old.getOrNull(index)?.takeIf { it.color == tint.color && it.stops == stops }
      if (previous != null) {
        previous
      } else {
        // Each stop alpha scales the tint color's own alpha while RGB is kept: color alpha 200
        // with stop alpha 0.5 gives alpha 100.
        val colors = stops.map { (_, alpha) ->
          ((alpha * Color.alpha(tint.color)).roundToInt() shl 24) or
            (tint.color and 0x00FF_FFFF)
        }.toIntArray()
        val positions = stops.map { it.first }.toFloatArray()
        TintShader(
          color = tint.color,
          stops = stops,
          shader = LinearGradient(
            0f,
            0f,
            0f,
            1f,
            colors,
            positions,
            Shader.TileMode.CLAMP,
          ),
        )
      }
    }
    invalidate()
  }

  private fun setBlurs(value: List<NIBlur>) {
    if (blurs == value) {
      return
    }
    blurs = value
    invalidate()
  }

  private fun setScrollports(value: List<NIVisualCutout>) {
    givenScrollports = value
    // A scrollport with no inner clips that contains the whole host clips nothing, so it is
    // dropped. This depends on the size, hence the refilter in onSizeChanged.
    value.filterNot { it.clips.isEmpty() && it.containsBox(width.toFloat(), height.toFloat()) }.let { filtered ->
      if (scrollports == filtered) {
        return
      }
      scrollports = filtered
    }
    invalidate()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    setScrollports(givenScrollports)
    viewport?.let(::setProtectedClip)
  }

  override fun dispatchDraw(canvas: Canvas) {
    // With nothing to clip, skip the canvas save.
    if (cutouts.isEmpty() && scrollports.isEmpty()) {
      drawTinted(canvas)
      return
    }
    val save = canvas.save()
    try {
      // Drawing is kept only inside every scrollport and each of its clips.
      for (region in scrollports) {
        canvas.clipShape(region, out = false)
        for (clip in region.clips) {
          canvas.clipShape(clip, out = false)
        }
      }
      for (region in cutouts) {
        // A cutout with inner clips removes only the area where it overlaps all of those clips.
        if (region.clips.isEmpty()) {
          canvas.clipShape(region, out = true)
        } else {
          shapePath.regionPath(region)
          canvas.clipOut(shapePath)
        }
      }
      drawTinted(canvas)
    } finally {
      canvas.restoreToCount(save)
    }
  }

  private fun Canvas.clipShape(region: NIVisualCutout, out: Boolean) {
    if (region.cornerRadii.isSquare) {
      if (out) {
        clipOutRect(region.left, region.top, region.right, region.bottom)
      } else {
        clipRect(region.left, region.top, region.right, region.bottom)
      }
    } else {
      shapePath.roundRect(region)
      if (out) {
        clipOut(shapePath)
      } else {
        clipPath(shapePath)
      }
    }
  }

  private fun Canvas.clipOut(path: Path) {
    clipOutPath(path)
  }

  private fun drawTinted(canvas: Canvas) {
    if (tints.isEmpty()) {
      drawBlurred(canvas)
      return
    }
    // The layer limits SRC_ATOP tints to this host's own drawn pixels, not to what lies beneath.
    val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
    drawBlurred(canvas)
    tints.forEachIndexed { index, tint ->
      shapePath.regionPath(tint.region)
      val shader = tintShaders[index]?.shader
      if (shader != null) {
        // Stretch the unit-height gradient over the tinted region.
        tintMatrix.setScale(1f, tint.region.bottom - tint.region.top)
        tintMatrix.postTranslate(0f, tint.region.top)
        shader.setLocalMatrix(tintMatrix)
      }
      tintPaint.shader = shader
      // With a shader, opaque white leaves the gradient's colors and alpha unscaled.
      tintPaint.color = if (shader == null) {
        tint.color
      } else {
        0xFFFFFFFF.toInt()
      }
      canvas.drawPath(shapePath, tintPaint)
    }
    canvas.restoreToCount(layer)
  }

  private fun drawBlurred(canvas: Canvas) {
    // Children are drawn sharp first, then a blurred copy is drawn over each blur region.
    super.dispatchDraw(canvas)
    if (
      blurs.isEmpty() ||
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      !canvas.isHardwareAccelerated
    ) {
      return
    }
    // Render nodes only grow in number and are reused across frames.
    while (blurNodes.size < blurs.size) {
      blurNodes += RenderNode("NativeIslandBlur")
    }
    blurs.forEachIndexed { index, blur ->
      val node = blurNodes[index]
      node.setPosition(0, 0, width, height)
      // Children are recorded again on every frame, so the blur follows live content.
      super.dispatchDraw(node.beginRecording())
      node.endRecording()
      // The render effect blurs a radius r with sigma 0.57735 r + 0.5; inverting that makes
      // blur.radius the sigma.
      val radius = (((blur.radius - 0.5f) / 0.57735f).coerceAtLeast(0f))
      node.setRenderEffect(
        RenderEffect.createBlurEffect(
          radius,
          radius,
          Shader.TileMode.DECAL,
        ),
      )
      shapePath.regionPath(blur.region)
      val checkpoint = canvas.save()
      canvas.clipPath(shapePath)
      try {
        canvas.drawRenderNode(node)
      } finally {
        canvas.restoreToCount(checkpoint)
      }
    }
  }

  /**
   * Builds the region's rounded rect intersected with each of its clips. It uses clipPath as
   * scratch, and both paths are shared, so a result is valid only until the next call.
   */
  private fun Path.regionPath(region: NIVisualCutout) {
    roundRect(region)
    for (clip in region.clips) {
      clipPath.roundRect(clip)
      op(clipPath, Path.Op.INTERSECT)
    }
  }

  private fun Path.roundRect(region: NIVisualCutout) {
    reset()
    addRoundRect(
      region.left,
      region.top,
      region.right,
      region.bottom,
      region.cornerRadii.pathRadii(),
      Path.Direction.CW,
    )
  }

  /**
   * Holds a built gradient with the color and stops it came from, so setTints can tell when to
   * reuse it.
   */
  private class TintShader(
    val color: Int,
    val stops: List<Pair<Float, Double>>,
    val shader: Shader,
  )
}
