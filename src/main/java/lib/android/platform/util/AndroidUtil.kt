package lib.android.platform.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

object AndroidUtil {
    /** True when any location provider (GPS or network) is on. */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun openLocationSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /** Opens this app's page of the system settings. */
    @JvmStatic
    fun createAppSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    /**
     * True when the permission was asked before (PermissionUtil.setRequested), is not granted, and
     * the system no longer shows a rationale: asking again shows no dialog.
     */
    @JvmStatic
    fun isPermanentlyDenied(activity: Activity, permission: String): Boolean =
        PermissionUtil.wasRequested(activity, permission) && !PermissionUtil.isGranted(activity, permission) &&
            !activity.shouldShowRequestPermissionRationale(permission)

    /** Screen size in px. */
    @JvmStatic
    fun getScreenSize(context: Context): Point {
        val dm = context.resources.displayMetrics
        return Point(dm.widthPixels, dm.heightPixels)
    }
}

object PermissionUtil {
    private const val PREFS = "permissions"

    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Records that the permission was asked for; call it when requesting. */
    @JvmStatic
    fun setRequested(context: Context, permission: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply()
    }

    @JvmStatic
    fun wasRequested(context: Context, permission: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(permission, false)
}

object DisplayUtil {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}

object SpeechUtil {
    @JvmStatic
    fun isRecognitionAvailable(context: Context): Boolean = android.speech.SpeechRecognizer.isRecognitionAvailable(context)

    @JvmStatic
    fun createRecognizerIntent(): Intent {
        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        return intent
    }
}
