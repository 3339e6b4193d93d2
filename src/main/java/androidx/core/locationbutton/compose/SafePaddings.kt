package androidx.core.locationbutton.compose

import androidx.compose.ui.unit.dp

/**
 * The clickable padding sent to the session, in whole pixels, each side kept within minPadding and
 * maxPadding.
 */
internal class SafePaddings(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** The smallest clickable padding: at density 2.0 it rounds to 16px. */
internal val minPadding = 8.dp

/**
 * The largest clickable padding: 24.dp, the horizontal content padding of a Material button, whose
 * vertical one is minPadding, so Material's own button paddings pass unchanged.
 */
internal val maxPadding = 24.dp
