/*
 * Stand-in for the platform's android.app.permissionui.LocationButtonProviderFactory, which SDK 35
 * lacks, written from RemoteLocationButton's use of it: create(Context) hands out a provider that
 * draws the button with that context.
 */
package android.app.permissionui;

import android.content.Context;

public final class LocationButtonProviderFactory {
    private LocationButtonProviderFactory() {}

    public static LocationButtonProvider create(Context context) {
        return new LocationButtonProvider(context);
    }
}
