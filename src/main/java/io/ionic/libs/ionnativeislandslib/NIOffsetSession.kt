/*
 * Routes decoded scroll-offset reports to a container and keeps at most one pending report per
 * session. `deliver` first fixes or checks the session's generation format through `adopt`. It
 * then applies the report through `container.applyScrollOffsets` or holds it. `drain` later
 * applies a held report once the container's installed layout reaches that report's generation.
 * The format state also owns the holding slot: only the Versioned variant has one, so Unknown and
 * Unversioned sessions never hold anything. `clear` resets the format and the slot together.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Trace

/**
 * The webview's inbound offsets, one holding slot deep.
 *
 * ## Invariants
 *
 * - The session check in [deliver] precedes the container's: a report whose generation
 *   format differs from the session's is refused before any container sees it.
 * - Only a newer report displaces a held one: a later layout, or a higher sequence from
 *   the same layout.
 */
internal class NIOffsetSession(
    private val follow: (NIOffsetReport) -> List<NIScrollOffset>,
    private val scrollError: (List<String>, String) -> Unit,
) {
    /**
     * Format records the learned generation format and, in the Versioned case, carries the single
     * held report.
     */
    private sealed interface Format {
        data object Unknown : Format
        data object Unversioned : Format
        class Versioned : Format {
            var held: NIOffsetReport? = null
        }
    }

    /**
     * Starts as Unknown, so the first report admitted decides the format.
     */
    private var format: Format = Format.Unknown

    /** Whether a report is held awaiting its layout. */
    val holding: Boolean get() = (format as? Format.Versioned)?.held != null

    /**
     * Admits `versioned` against the session's generation format, learning it from the
     * first report. A mixed session is refused.
     */
    fun adopt(versioned: Boolean): Boolean =
        when (val format = format) {
            // Learning the format also creates a fresh, empty slot for a versioned session.
            Format.Unknown -> {
                this.format = if (versioned) Format.Versioned() else Format.Unversioned
                true
            }
            // A learned format admits only reports of the same kind; for example, an Unversioned
            // session given `versioned = true` yields false.
            Format.Unversioned -> !versioned
            is Format.Versioned -> versioned
        }

    /**
     * Applies a decoded report or holds it against its layout.
     *
     * [container] may be null; the report is then held and the operation completed.
     *
     * - [failure] — called with a code and message when the report is refused
     * - [complete] — called once the report is applied, found stale, or held
     */
    fun deliver(
        report: NIOffsetReport,
        container: NativeIslandsContainer?,
        failure: (String, String) -> Unit,
        complete: () -> Unit,
    ) {
        val sequence = report.sequence
        // A report counts as versioned when its `layoutSeq` is non-negative.
        if (!adopt(report.layoutSeq >= 0)) {
            failure(
                "invalid_request",
                "scroll offsets must use the same generation format as this session",
            )
            return
        }

        // Without a container, the caller is told the report completed even though nothing was
        // applied. In a session that isn't versioned, `hold` keeps nothing.
        if (container == null) {
            hold(report)
            complete()
        } else {
            val layoutSeq = report.layoutSeq
            // Both branches handle outcomes identically and differ only by the trace section, so
            // any change to outcome handling must be made in both.
            if (!NITrace.enabled()) {
                // `followed(report)` hands the container a callback that it invokes with the
                // offsets it admitted.
                when (val result = container.applyScrollOffsets(report, followed(report))) {
                    NIScrollOffsetResult.Applied -> {
                        NITrace.offsetOutcome(sequence, "applied")
                        complete()
                    }
                    NIScrollOffsetResult.Stale -> {
                        NITrace.offsetOutcome(sequence, "stale")
                        complete()
                    }
                    // Future means the report targets a layout that isn't installed yet; it is
                    // kept so that `drain` can apply it later.
                    NIScrollOffsetResult.Future -> {
                        NITrace.offsetOutcome(sequence, "held")
                        hold(report)
                        complete()
                    }
                    is NIScrollOffsetResult.Invalid -> {
                        // A refused report only calls `failure`; `complete` is not called.
                        NITrace.offsetOutcome(sequence, "refused")
                        failure("invalid_request", result.message)
                    }
                }
            } else {
                // The section name joins the sequence and the layout; for example, sequence 7 for
                // layout 3 gives "NI.offsets#7@3".
                Trace.beginSection("NI.offsets#$sequence@$layoutSeq")
                try {
                    when (val result = container.applyScrollOffsets(report, followed(report))) {
                        NIScrollOffsetResult.Applied -> {
                            NITrace.offsetOutcome(sequence, "applied")
                            complete()
                        }
                        NIScrollOffsetResult.Stale -> {
                            NITrace.offsetOutcome(sequence, "stale")
                            complete()
                        }
                        NIScrollOffsetResult.Future -> {
                            NITrace.offsetOutcome(sequence, "held")
                            hold(report)
                            complete()
                        }
                        is NIScrollOffsetResult.Invalid -> {
                            NITrace.offsetOutcome(sequence, "refused")
                            failure("invalid_request", result.message)
                        }
                    }
                } finally {
                    // Running in `finally` closes the section even when applying throws.
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Applies a held report once the container's installed layout has reached its
     * generation; a held report for an older layout is dropped. An invalid result is
     * reported through `scrollError` with the ids of the report's offsets.
     */
    fun drain(container: NativeIslandsContainer) {
        val held = (format as? Format.Versioned)?.held ?: return
        val installed = container.installedLayoutSeq
        // For example, a held layout 5 with installed layout 4 stays held for a later drain.
        if (held.layoutSeq > installed) return // its layout is not installed yet
        (format as Format.Versioned).held = null
        // The slot is emptied before the staleness test, so a held layout 3 with installed layout
        // 5 is discarded without being applied.
        if (held.layoutSeq < installed) return // superseded by a newer layout

        NITrace.heldDrained(held.sequence, installed)
        // Only an Invalid result is surfaced, through `scrollError`. Any other result is ignored,
        // and the report is not held again.
        when (val result = container.applyScrollOffsets(held, followed(held))) {
            is NIScrollOffsetResult.Invalid ->
                scrollError(held.offsets.map { it.id }, result.message)
            else -> Unit
        }
    }

    /** Forgets the held report and the learned generation format. */
    fun clear() { format = Format.Unknown }

    /**
     * The callback copies the report with only the admitted offsets, so `follow` sees the original
     * sequence, layout and timestamps.
     */
    private fun followed(
        report: NIOffsetReport,
    ) = { admitted: List<NIScrollOffset> ->
            follow(
                report.copy(
                    offsets = admitted,
                ),
            )
        }

    /**
     * Keeps the newer of the held report and [report]: a later layout wins, and within the
     * same layout a higher sequence wins.
     */
    private fun hold(report: NIOffsetReport) {
        // Sessions that aren't versioned have no slot, so the report is silently dropped.
        val format = format as? Format.Versioned ?: return
        val held = format.held
        // For example, with a held report at layout 2 and sequence 9, a report at layout 3 and
        // sequence 1 replaces it. A report at layout 2 with sequence 9 or lower is ignored.
        if (held == null
            || report.layoutSeq > held.layoutSeq
            || (report.layoutSeq == held.layoutSeq && report.sequence > held.sequence)
        ) {
            format.held = report
        }
    }
}
