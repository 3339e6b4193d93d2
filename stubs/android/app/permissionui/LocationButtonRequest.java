/*
 * Stand-in for the platform's android.app.permissionui.LocationButtonRequest, which SDK 35 lacks,
 * written from RemoteLocationButton's use of it: the size, configuration and styling a session is
 * opened with. Stroke width, stroke colour and the corner radii stay null unless their setters
 * are called, and toString leaves them out then.
 */
package android.app.permissionui;

import android.content.res.Configuration;

public final class LocationButtonRequest implements Cloneable {
    int width;
    int height;
    Configuration configuration;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int backgroundColor;
    Integer strokeWidth;
    Integer strokeColor;
    Float cornerRadius;
    Float pressedCornerRadius;
    int iconTint;
    int textType;
    int textColor;

    private LocationButtonRequest() {}

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Configuration getConfiguration() { return configuration; }
    public int getPaddingLeft() { return paddingLeft; }
    public int getPaddingTop() { return paddingTop; }
    public int getPaddingRight() { return paddingRight; }
    public int getPaddingBottom() { return paddingBottom; }
    public int getBackgroundColor() { return backgroundColor; }
    public Integer getStrokeWidth() { return strokeWidth; }
    public Integer getStrokeColor() { return strokeColor; }
    public Float getCornerRadius() { return cornerRadius; }
    public Float getPressedCornerRadius() { return pressedCornerRadius; }
    public int getIconTint() { return iconTint; }
    public int getTextType() { return textType; }
    public int getTextColor() { return textColor; }

    LocationButtonRequest copy() {
        try {
            return (LocationButtonRequest) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static String color(int argb) {
        return String.format("#%08x", argb);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("LocationButtonRequest{").append(width).append('x')
                .append(height).append(" padding=").append(paddingLeft).append(',').append(paddingTop)
                .append(',').append(paddingRight).append(',').append(paddingBottom)
                .append(" background=").append(color(backgroundColor));
        if (strokeWidth != null) s.append(" strokeWidth=").append(strokeWidth);
        if (strokeColor != null) s.append(" strokeColor=").append(color(strokeColor));
        if (cornerRadius != null) s.append(" cornerRadius=").append(cornerRadius);
        if (pressedCornerRadius != null) s.append(" pressedCornerRadius=").append(pressedCornerRadius);
        return s.append(" iconTint=").append(color(iconTint)).append(" textType=").append(textType)
                .append(" textColor=").append(color(textColor)).append('}').toString();
    }

    public static final class Builder {
        private final LocationButtonRequest request = new LocationButtonRequest();

        public Builder(int width, int height, Configuration configuration) {
            request.width = width;
            request.height = height;
            request.configuration = configuration;
        }

        public Builder setPaddingLeft(int padding) { request.paddingLeft = padding; return this; }
        public Builder setPaddingTop(int padding) { request.paddingTop = padding; return this; }
        public Builder setPaddingRight(int padding) { request.paddingRight = padding; return this; }
        public Builder setPaddingBottom(int padding) { request.paddingBottom = padding; return this; }
        public Builder setBackgroundColor(int color) { request.backgroundColor = color; return this; }
        public Builder setStrokeWidth(int width) { request.strokeWidth = width; return this; }
        public Builder setStrokeColor(int color) { request.strokeColor = color; return this; }
        public Builder setCornerRadius(float radius) { request.cornerRadius = radius; return this; }
        public Builder setPressedCornerRadius(float radius) { request.pressedCornerRadius = radius; return this; }
        public Builder setIconTint(int color) { request.iconTint = color; return this; }
        public Builder setTextType(int type) { request.textType = type; return this; }
        public Builder setTextColor(int color) { request.textColor = color; return this; }

        public LocationButtonRequest build() {
            return request.copy();
        }
    }
}
