package yo.host.ui.location.organizer.event;

import app.activity.PermissionCallback;

/** Asks the host to request the permissions; the grant results go to the callback. */
public class PermissionRequestEvent {
    public final String[] permissions;
    public final PermissionCallback callback;

    public PermissionRequestEvent(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
