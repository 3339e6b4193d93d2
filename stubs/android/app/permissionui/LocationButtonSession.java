/*
 * Stand-in for the platform's android.app.permissionui.LocationButtonSession, which SDK 35 lacks,
 * written from RemoteLocationButton's use of it. It owns the SurfaceControlViewHost and the Button
 * that LocationButtonProvider opened: each setter logs itself under the tag "LocationButton",
 * updates the session's copy of the request and redraws the button; resize relayouts the host and
 * close releases it.
 *
 * The button: a StateListDrawable of two GradientDrawables (background colour, stroke, corner
 * radius; the pressed one with the pressed radius), the padding, a round icon in the icon tint
 * before a word in the text colour. The text type picks the word; unknown types show "Location".
 * A stroke is drawn only once a stroke width is set, in the text colour until a stroke colour is.
 */
package android.app.permissionui;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.SurfaceControlViewHost;
import android.widget.Button;

public final class LocationButtonSession {
    private static final String[] WORDS = {"Location", "Use location", "Share location"};

    private final SurfaceControlViewHost host;
    private final Button button;
    private final LocationButtonRequest style;

    LocationButtonSession(SurfaceControlViewHost host, Button button, LocationButtonRequest style) {
        this.host = host;
        this.button = button;
        this.style = style;
        draw();
    }

    public SurfaceControlViewHost.SurfacePackage getSurfacePackage() {
        return host.getSurfacePackage();
    }

    public void close() {
        Log.i(LocationButtonProvider.TAG, "close");
        host.release();
    }

    public void resize(int width, int height) {
        Log.i(LocationButtonProvider.TAG, "resize " + width + "x" + height);
        style.width = width;
        style.height = height;
        host.relayout(width, height);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        Log.i(LocationButtonProvider.TAG, "setPadding " + left + "," + top + "," + right + "," + bottom);
        style.paddingLeft = left;
        style.paddingTop = top;
        style.paddingRight = right;
        style.paddingBottom = bottom;
        draw();
    }

    public void setBackgroundColor(int color) {
        Log.i(LocationButtonProvider.TAG, "setBackgroundColor " + LocationButtonRequest.color(color));
        style.backgroundColor = color;
        draw();
    }

    public void setStrokeColor(int color) {
        Log.i(LocationButtonProvider.TAG, "setStrokeColor " + LocationButtonRequest.color(color));
        style.strokeColor = color;
        draw();
    }

    public void setStrokeWidth(int width) {
        Log.i(LocationButtonProvider.TAG, "setStrokeWidth " + width);
        style.strokeWidth = width;
        draw();
    }

    public void setCornerRadius(float radius) {
        Log.i(LocationButtonProvider.TAG, "setCornerRadius " + radius);
        style.cornerRadius = radius;
        draw();
    }

    public void setPressedCornerRadius(float radius) {
        Log.i(LocationButtonProvider.TAG, "setPressedCornerRadius " + radius);
        style.pressedCornerRadius = radius;
        draw();
    }

    public void setIconTint(int color) {
        Log.i(LocationButtonProvider.TAG, "setIconTint " + LocationButtonRequest.color(color));
        style.iconTint = color;
        draw();
    }

    public void setTextType(int type) {
        Log.i(LocationButtonProvider.TAG, "setTextType " + type);
        style.textType = type;
        draw();
    }

    public void setTextColor(int color) {
        Log.i(LocationButtonProvider.TAG, "setTextColor " + LocationButtonRequest.color(color));
        style.textColor = color;
        draw();
    }

    private void draw() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, shape(style.pressedCornerRadius));
        background.addState(new int[0], shape(style.cornerRadius));
        button.setBackground(background);
        button.setPadding(style.paddingLeft, style.paddingTop, style.paddingRight, style.paddingBottom);

        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(style.iconTint);
        int size = Math.round(button.getTextSize());
        icon.setSize(size, size);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);

        boolean known = style.textType >= 0 && style.textType < WORDS.length;
        button.setText(WORDS[known ? style.textType : 0]);
        button.setTextColor(style.textColor);
    }

    private GradientDrawable shape(Float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(style.backgroundColor);
        if (radius != null) {
            shape.setCornerRadius(radius);
        }
        if (style.strokeWidth != null) {
            shape.setStroke(style.strokeWidth, style.strokeColor != null ? style.strokeColor : style.textColor);
        }
        return shape;
    }
}
