/*
 * Stand-in for the platform's android.app.permissionui.LocationButtonProvider, which SDK 35 lacks,
 * written from RemoteLocationButton's use of it. openSession opens a real SurfaceControlViewHost on
 * the given display and host token, shows in it a Button drawn from the request (with this
 * provider's context and the request's configuration), and reports the session, or the failure,
 * to the client through the executor. A click on the button answers with the activity's location
 * permission state: granted when ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is granted. Each
 * call is logged under the tag "LocationButton".
 */
package android.app.permissionui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceControlViewHost;
import android.widget.Button;

import java.util.concurrent.Executor;

public class LocationButtonProvider {
    static final String TAG = "LocationButton";

    private final Context context;

    protected LocationButtonProvider(Context context) {
        this.context = context;
    }

    public void openSession(Activity activity, IBinder hostToken, int displayId,
            LocationButtonRequest request, Executor executor, LocationButtonClient client) {
        Log.i(TAG, "openSession display=" + displayId + " " + request);
        try {
            Display display = context.getSystemService(DisplayManager.class).getDisplay(displayId);
            if (display == null) {
                throw new IllegalArgumentException("No display " + displayId);
            }
            Context buttonContext = context.createConfigurationContext(request.getConfiguration());
            SurfaceControlViewHost host = new SurfaceControlViewHost(buttonContext, display, hostToken);
            Button button = new Button(buttonContext);
            button.setOnClickListener(v -> {
                boolean granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                executor.execute(() -> client.onPermissionResult(granted));
            });
            LocationButtonSession session = new LocationButtonSession(host, button, request.copy());
            host.setView(button, request.getWidth(), request.getHeight());
            executor.execute(() -> client.onSessionOpened(session));
        } catch (RuntimeException e) {
            Log.i(TAG, "openSession failed: " + e);
            executor.execute(() -> client.onSessionError(e));
        }
    }
}
