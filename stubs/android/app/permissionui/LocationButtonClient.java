/*
 * Stand-in for the platform's android.app.permissionui.LocationButtonClient, which SDK 35 lacks,
 * written from RemoteLocationButton's use of it: the callbacks a LocationButtonProvider makes
 * through the executor handed to openSession.
 */
package android.app.permissionui;

public interface LocationButtonClient {
    void onSessionOpened(LocationButtonSession session);

    void onSessionError(Throwable throwable);

    void onPermissionResult(boolean granted);
}
