package androidx.core.locationbutton.compose

import android.app.permissionui.LocationButtonRequest
import androidx.compose.ui.graphics.Color

/**
 * The values last sent to the session, which RemoteLocationButton's update block compares the
 * current ones against. A value that the request left out stays null (Color.Unspecified for the
 * stroke color) until it is sent.
 */
internal class SessionState {
    var width = 0
    var height = 0
    var paddingLeft = 0
    var paddingTop = 0
    var paddingRight = 0
    var paddingBottom = 0
    var backgroundColor = Color.Unspecified
    var strokeColor = Color.Unspecified
    var strokeWidth: Int? = null
    var cornerRadius: Float? = null
    var pressedCornerRadius: Float? = null
    var iconTint = Color.Unspecified
    var textType = 0
    var textColor = Color.Unspecified

    /** Records the values that a session is opened with. */
    fun initialize(request: LocationButtonRequest) {
        width = request.width
        height = request.height
        paddingLeft = request.paddingLeft
        paddingTop = request.paddingTop
        paddingRight = request.paddingRight
        paddingBottom = request.paddingBottom
        backgroundColor = Color(request.backgroundColor)
        strokeColor = request.strokeColor?.let { Color(it) } ?: Color.Unspecified
        strokeWidth = request.strokeWidth
        cornerRadius = request.cornerRadius
        pressedCornerRadius = request.pressedCornerRadius
        iconTint = Color(request.iconTint)
        textType = request.textType
        textColor = Color(request.textColor)
    }
}
