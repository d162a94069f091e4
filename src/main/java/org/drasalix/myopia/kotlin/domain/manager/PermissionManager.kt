package org.drasalix.myopia.kotlin.domain.manager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * The permission and dependency checks that screens and the service make before protection starts.
 */
object PermissionManager {

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun checkCameraPermission(context: Context) = granted(context, Manifest.permission.CAMERA)

    @JvmStatic
    fun checkLocationPermission(context: Context) =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Activity recognition is a runtime permission only from Android 10 (Q) on.
     */
    @JvmStatic
    fun checkStepCounterPermission(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    @JvmStatic
    fun checkGalleryPermission(context: Context) = granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)

    @JvmStatic
    fun checkOverlayPermission(context: Context) = Settings.canDrawOverlays(context)

    @JvmStatic
    fun isIgnoringBatteryOptimizations(context: Context) =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Either of the two store package names counts as installed.
     */
    @JvmStatic
    fun isGooglePlayInstalled(context: Context) =
        context.packageManager.getLaunchIntentForPackage("com.google.market") != null ||
            context.packageManager.getLaunchIntentForPackage("com.android.vending") != null

    @JvmStatic
    fun isGooglePlayServicesInstalled(context: Context) =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
