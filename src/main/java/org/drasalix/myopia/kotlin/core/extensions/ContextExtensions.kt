package org.drasalix.myopia.kotlin.core.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager

/**
 * Server texts arrive with escaped slashes ("a\/b"); this gives them back plain.
 */
fun String.stripSlash(): String = replace("\\/", "/")

fun sendLocalBroadcast(context: Context, intent: Intent) =
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

@JvmName("sendLocalBroadcastFrom")
fun Context.sendLocalBroadcast(intent: Intent) = sendLocalBroadcast(this, intent)

/**
 * The rotation of the default display, read the way the overlay window sees it from API 30 on.
 */
fun Context.getDisplayRotation(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager
        createDisplayContext(displayManager.getDisplay(Display.DEFAULT_DISPLAY))
            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null).display!!.rotation
    } else {
        @Suppress("DEPRECATION")
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    }

fun Activity.checkCameraPermission(): Boolean = PermissionManager.checkCameraPermission(this)

fun Activity.checkOverlayPermission(): Boolean = PermissionManager.checkOverlayPermission(this)

fun Activity.requestOverlayPermission(requestCode: Int) =
    startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), requestCode)

val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
