/*
 * Trace hooks for the offset pipeline and finger driving. Each hook emits an instant section
 * through android.os.Trace, and only while tracing is on.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Build
import android.os.Trace

internal object NITrace {
    /** Whether the app is being traced; Trace.isEnabled exists from API 29. */
    fun enabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled()

    fun offsetQueued(sequence: Long, layoutSeq: Long) = instant { "NI.offsetQueued#$sequence@$layoutSeq" }

    fun offsetDequeued(sequence: Long, layoutSeq: Long) = instant { "NI.offsetDequeued#$sequence@$layoutSeq" }

    fun layoutInstalled(layoutSeq: Long) = instant { "NI.layoutInstalled@$layoutSeq" }

    fun offsetOutcome(sequence: Long, outcome: String) = instant { "NI.offset#$sequence $outcome" }

    fun heldDrained(sequence: Long, installedLayoutSeq: Long) = instant { "NI.heldDrained#$sequence@$installedLayoutSeq" }

    fun fingerDrag(message: () -> String) = instant { "NI.finger ${message()}" }

    /** A zero-length section; names are cut to the 127 characters Trace allows. */
    private inline fun instant(name: () -> String) {
        if (!enabled()) return
        Trace.beginSection(name().take(127))
        Trace.endSection()
    }
}
