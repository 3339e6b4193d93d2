/*
 * Decodes a scroll-offsets envelope into an NIOffsetReport, or reports why it can't. The validator
 * runs first, and its error code and message go to `failure` unchanged. The casts and
 * `getJSONArray`/`getJSONObject` calls below assume that validation has passed.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONObject

/**
 * A decoded `NativeIslands.setScrollOffsets` operation, read straight from the envelope.
 *
 * Unknown keys are ignored; `settled` defaults to `false` when absent.
 *
 * @property layoutSeq the answered layout generation, always non-negative.
 * @property documentOffsetY the document's vertical scroll offset, or `null` when absent or
 *   not a number.
 * @property sentAt the page's send timestamp, or `null` when absent or not a number.
 * @property documentScrollRange the document's scroll range read from the same envelope.
 */
internal data class NIOffsetReport(
    val sequence: Long,
    val layoutSeq: Long,
    val offsets: List<NIScrollOffset>,
    val documentOffsetY: Float?,
    val sentAt: Double?,
    val settled: Boolean,
    val documentScrollRange: NIDocumentScrollRange? = null,
) {
    companion object {
        fun read(envelope: JSONObject, failure: (String, String) -> Unit): NIOffsetReport? {
            NativeIslandsBridgeValidator.validateScrollOffsetsOperation(envelope)?.let {
                failure(it.code, it.message)
                return null
            }
            // Only the first value read for `layoutSeq` is kept. A null result is refused with a
            // fixed message rather than one from the validator.
            val layoutSeq = NativeIslandsBridgeValidator.readGenerations(envelope, "layoutSeq")?.get(0)
            if (layoutSeq == null) {
                failure("invalid_request", "layoutSeq must be a non-negative integer")
                return null
            }
            val offsets = envelope.getJSONArray("offsets")
            return NIOffsetReport(
                sequence = (envelope.opt("sequence") as Number).toLong(),
                layoutSeq = layoutSeq,
                offsets = List(offsets.length()) { index ->
                    val offset = offsets.getJSONObject(index)
                    // Each offset's `x` and `y` are read as doubles and narrowed to Float, so very
                    // large or very precise values lose precision.
                    NIScrollOffset(
                        id = offset.getString("id"),
                        x = offset.getDouble("x").toFloat(),
                        y = offset.getDouble("y").toFloat(),
                    )
                },
                documentOffsetY = (envelope.opt("documentOffsetY") as? Number)?.toFloat(),
                sentAt = (envelope.opt("sentAt") as? Number)?.toDouble(),
                settled = envelope.optBoolean("settled", false),
                documentScrollRange = documentScrollRange(envelope),
            )
        }
    }
}
