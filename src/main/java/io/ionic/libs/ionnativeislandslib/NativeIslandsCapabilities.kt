/*
 * Builds the JSON objects the native side sends to the web layer: the features this session
 * supports, and the reply to a layout. Most flags are always true, while the 3D projection and
 * backdrop blur flags depend on the running Android version.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Build
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Capability flags that the native session advertises to the web layer.
 */
public object NativeIslandsCapabilities {
  public const val HELD_OFFSETS: String = "heldOffsets"

  public const val TINT_ALPHA_GRADIENT: String = "tintAlphaGradient"

  public const val MOTION_SCALE: String = "motionScale"

  public const val SCROLL_TIMELINES: String = "scrollTimelines"

  public const val POINTER_DRAGS: String = "pointerDrags"

  public const val STICKY_SCROLLERS: String = "stickyScrollers"

  public const val NESTED_STICKY: String = "nestedSticky"

  public const val PROJECTION_3D: String = "projection3d"

  @JvmStatic
  public fun sessionCapabilities(): JSONObject {
    val capabilities = JSONObject()
      .put(HELD_OFFSETS, true)
      .put(TINT_ALPHA_GRADIENT, true)
      .put(MOTION_SCALE, true)
      .put(SCROLL_TIMELINES, true)
      .put(POINTER_DRAGS, true)
      .put(STICKY_SCROLLERS, true)
      .put(NESTED_STICKY, true)
    // Q is API 29 and S is API 31, so a device on API 30 advertises projection3d but not
    // backdropBlur.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      capabilities.put(PROJECTION_3D, true)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      capabilities.put(BACKDROP_BLUR, true)
    }
    return capabilities
  }

  public const val BACKDROP_BLUR: String = "backdropBlur"

  /**
   * The layout acknowledgement body.
   *
   * @param appliedAt Included as "appliedAt" only when it is a finite number.
   */
  @JvmStatic
  public fun layoutAcknowledgement(appliedAt: Double? = null): JSONObject {
    // heldOffsets is always true in the acknowledgement, matching the session flag. An appliedAt
    // of null, NaN or infinity is left out, so the body is then just that flag.
    val acknowledgement = JSONObject().put(HELD_OFFSETS, true)
    if (appliedAt != null && appliedAt.isFinite()) {
      acknowledgement.put("appliedAt", appliedAt)
    }
    return acknowledgement
  }
}
