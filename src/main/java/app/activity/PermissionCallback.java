package app.activity;

/** Receives the grant results of a runtime permission request. */
public interface PermissionCallback {
    void onResult(int[] grantResults);
}
