package org.drasalix.myopia

import android.app.Application
import android.app.Instrumentation
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import android.util.SizeF
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.parse.Parse
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.utils.Notifications
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Makes Robolectric start each test's Application as Android starts a fresh process: the
 * process-wide state of an earlier test is cleared (Koin, Parse, ML Kit, Firebase, WorkManager,
 * the app's notification manager and preferences manager), and the manifest's
 * content providers run before Application.onCreate (the Facebook, Firebase, ML Kit, WorkManager
 * and lifecycle initializers). The device is a freshly installed phone with a front camera (and a
 * back one). Registered for every
 * test in robolectric.properties.
 */
@Implements(Instrumentation::class)
class ProvidersFirstInstrumentation : ShadowInstrumentation() {

    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        if (GlobalContext.getOrNull() != null) stopKoin()
        Parse::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
        MlKitContext::class.java.declaredFields.filter { it.type == MlKitContext::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        FirebaseApp.clearInstancesForTest()
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        app.applicationInfo.processName = app.packageName
        // A fresh install too: the app's preference files start empty.
        listOf("kotlin_preferences", "drasalix_prefs").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        // The app's notification helper keeps the NotificationManager of the first process.
        Notifications::class.java.getDeclaredField("mNotificationManager").apply { isAccessible = true }.set(null, null)
        ServerSharedPreferencesManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        addFrontCamera(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            ?.sortedByDescending { it.initOrder }
            ?.forEach { Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(android.content.ContentProvider::class.java), it.authority) }
        app.onCreate()
    }

    private fun addFrontCamera(app: Application) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2.2f))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(3.6f, 2.7f))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 15), Range(15, 30)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }
}
