/*
 * Freezes the time that now() returns while a frame is posted or running, so all work in one frame
 * reads one timestamp. The calls go started, then ran, then finished, with stopped taking the
 * place of ran when a frame is cancelled.
 */
package io.ionic.libs.ionnativeislandslib

/** A time base: the current frame's time while the frame loop runs, the wall clock otherwise. */
class NIFrameClock {
  private var frameNanos = 0L
  private var looping = 0
  private var inFrame = false

  fun now(): Long =
    if (looping > 0 || inFrame) frameNanos else System.nanoTime()

  /** The frame loop posts a frame; [now] holds still from here until it ends. */
  internal fun started() {
    // Inside a frame, a repost keeps that frame's time.
    if (looping == 0 && !inFrame) frameNanos = System.nanoTime()
    looping++
  }

  /** One frame runs at [frameTimeNanos]. */
  internal fun ran(frameTimeNanos: Long) {
    looping--
    frameNanos = frameTimeNanos
    inFrame = true
  }

  internal fun finished() { inFrame = false }

  /** A posted frame is cancelled before it ran. */
  internal fun stopped() { looping-- }
}
