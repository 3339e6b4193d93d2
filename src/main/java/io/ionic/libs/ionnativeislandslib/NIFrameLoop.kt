/*
 * Posts at most one Choreographer callback at a time and keeps the shared clock's count in step
 * with each post, run and cancel.
 */
package io.ionic.libs.ionnativeislandslib

import android.view.Choreographer

/** Runs [frame] on `Choreographer` frames for as long as it returns true. */
class NIFrameLoop(private val clock: NIFrameClock, private val frame: (Long) -> Boolean) {
  private var posted = false
  private val callback = Choreographer.FrameCallback { frameTimeNanos ->
    posted = false
    clock.ran(frameTimeNanos)
    if (frame(frameTimeNanos)) post()
    clock.finished()
  }

  /** Posts the next frame unless one is already posted. */
  fun post() {
    if (posted) return
    posted = true
    clock.started()
    Choreographer.getInstance().postFrameCallback(callback)
  }

  /** Removes a posted frame before it runs. */
  fun cancel() {
    if (!posted) return
    posted = false
    clock.stopped()
    Choreographer.getInstance().removeFrameCallback(callback)
  }
}
