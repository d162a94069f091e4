package org.drasalix.myopia

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.Surface
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.parse.Parse
import java.nio.ByteBuffer
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.service.DrasaLixService
import org.drasalix.myopia.kotlin.utils.Notifications
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Makes Robolectric start each test's Application as Android starts a fresh process: the
 * process-wide state of an earlier test is cleared (Koin, Parse, ML Kit, Firebase, WorkManager,
 * the app's notification manager and preferences manager), and the manifest's
 * content providers run before Application.onCreate (the Facebook, Firebase, ML Kit, WorkManager
 * and lifecycle initializers). The device is a freshly installed phone with a front camera (and a
 * back one). Registered for every
 * test in robolectric.properties. The phone's other parts below are shadows that a test class
 * registers when it needs them.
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
        // The servers are up before the app starts: App.onCreate points Parse at the stand-in.
        LocalBackend.start()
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

/** Google Play services are installed on the phone. */
@Implements(GoogleApiAvailability::class)
class PlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/**
 * Android's side of a started service of this app: it is made and bound at once, then created
 * and given the start command on the main thread.
 */
@Implements(className = "android.app.ContextImpl")
class ServiceHost : ShadowContextImpl() {
    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? {
        val name = super.startForegroundService(service)
        val running = services[name]
        val controller = running ?: Robolectric.buildService(DrasaLixService::class.java, service).also {
            services[name!!] = it
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, it.get().onBind(service))
        }
        Handler(Looper.getMainLooper()).post {
            if (running == null) controller.create()
            controller.withIntent(service).startCommand(0, ++startId)
        }
        return name
    }

    companion object {
        val services = java.util.concurrent.ConcurrentHashMap<ComponentName, ServiceController<DrasaLixService>>()
        var startId = 0

        /** The system destroys the service (it was not stopped by the app). */
        fun kill() = services.values.toList().forEach { it.destroy() }.also { services.clear() }
    }
}

/** The front camera sends its frames to the image readers its repeating request targets. */
@Implements(CameraCaptureSessionImpl::class)
class FrontCamera : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating = request
        repeatingSession = session
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        if (repeatingSession === session) repeating = null
        super.close()
    }

    companion object {
        @Volatile var repeating: CaptureRequest? = null
        @Volatile var repeatingSession: CameraCaptureSession? = null

        fun frame() {
            repeating?.targets?.filter { it.javaClass != Surface::class.java }?.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        }
    }
}

/** A camera frame holds YUV_420_888 planes (Y, then U and V interleaved, as cameras give them). */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class YuvFrame : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject lateinit var image: Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val plane = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
            .apply { isAccessible = true }
        val w = image.width
        val h = image.height
        val planes = java.lang.reflect.Array.newInstance(planeClass, 3)
        java.lang.reflect.Array.set(planes, 0, plane.newInstance(image, w, 1, ByteBuffer.allocate(w * h)))
        java.lang.reflect.Array.set(planes, 1, plane.newInstance(image, w, 2, ByteBuffer.allocate(w * h / 2 - 1)))
        java.lang.reflect.Array.set(planes, 2, plane.newInstance(image, w, 2, ByteBuffer.allocate(w * h / 2 - 1)))
        return planes
    }
}

/**
 * The screens a test starts. Its class closes them when the test ends, as the process ends with
 * it: their view models stop their work, and no screen of one test lives on into the next.
 */
object Screens {
    private val started = mutableListOf<ActivityController<*>>()

    /** With [savedState], the screen is rebuilt from it, as Android does after a rotation. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null, savedState: Bundle? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { started += it }.run { if (savedState == null) setup() else setup(savedState) }

    fun close() {
        started.reversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
    }
}
