package io.ionic.libs.ionnativeislandslib

/** One effect region in the frame. */
public data class NIRegion(
  val rect: IslandRect,
  /** Entries of the scroll path leading to this region. */
  val scrollPath: List<String>,
  /** Coordinate space of [rect]. */
  val coordinateSpace: NICoordinateSpace,
  /** Sticky metadata, or null when the region isn't sticky. */
  val sticky: NISticky? = null,
  val motionPath: List<String> = emptyList(),
  val motionOrigins: List<Pair<Float, Float>> = emptyList(),
  val color: NIColor? = null,
  /** Alpha stops, or null when none apply. */
  val alphaStops: List<Pair<Float, Double>>? = null,
  /** Blur radius, or null when the region doesn't blur. */
  val blurRadius: Float? = null,
)
