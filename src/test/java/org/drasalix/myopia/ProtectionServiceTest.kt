package org.drasalix.myopia

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.gson.JsonParser
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceLandmark
import java.time.Duration
import kotlinx.coroutines.Job
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.camera.DrasaLixCameraControl
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.Device
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.data.MeasurementArchive
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.data.server.EntityTotalRange
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild
import org.drasalix.myopia.kotlin.service.DrasaLixService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The eye-distance protection service (issue 8): started and bound by the child's home screen, it
 * measures the face through the front camera, shows the intervention overlay, uploads its
 * measurements and is kept alive by the watchdog. The phone's side is played by the shadows of AndroidHost.kt:
 * Play services, Android starting the service, and the front camera streaming frames whose faces
 * the face detector stand-in reports (FaceDetection.setNextFaces). WorkManager's classes are
 * instrumented so that it reads the clock the test advances.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [PlayServices::class, ServiceHost::class, FrontCamera::class, YuvFrame::class],
    instrumentedPackages = ["com.google.android.gms.common", "androidx.work"]
)
class ProtectionServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = App.sharedPreferencesManager

    @Before
    fun phone() {
        ServiceHost.services.clear()
        FrontCamera.repeating = null
        FaceDetection.setNextFaces(null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowSettings.setCanDrawOverlays(true)
        // The Play Store app is installed, the phone is on Wi-Fi and its battery is not low.
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    @After
    fun end() {
        Screens.close()
        ServiceHost.kill()
    }

    /** A child signed in on this phone and calibrated on it (head factor 1.1), with full protection. */
    private fun signedInChild(timeLimitMin: Int = 120, account: UserAccount? = null, code: Int = 7) {
        val device = Device(1, App.currentDeviceCharacteristics.makeAndModel, false, true, 1.1f, 1.0f, true, true, true)
        val child = (account?.accounts?.first { it.code == code } ?: Profile.empty().copy(code = code, accountId = 1, name = "Ana"))
            .copy(birthday = "2012/05/15", timeLimit = "$timeLimitMin", protection = Field(ProtectionType.FULL.code, "full"), devices = listOf(device))
        val user = account ?: UserAccount(1, 1, "Eva", "Lopez", "eva@example.org", "", "s3", listOf())
        prefs.userDataAccount = user.copy(accounts = user.accounts.filter { it.code != code } + child)
        prefs.currentProfileCode = code
        prefs.applicationType = ApplicationType.CHILD
    }

    /** The child's home screen, which starts and binds the protection service. */
    private fun childHome(): ActivityHomeChild {
        val home = Screens.start(ActivityHomeChild::class.java, ActivityHomeChild.newIntent(app)).get()
        LocalBackend.idleUntil { home.drasaLixService != null }
        return home
    }

    private fun windowViews(): List<View> =
        (Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))).views

    /** The child's home with its camera preview up and protection running. */
    private fun protectionRunning(timeLimitMin: Int = 120) {
        signedInChild(timeLimitMin)
        val home = childHome()
        previewSurfaceAppears()
        LocalBackend.idleUntil { home.drasaLixService!!.protectionEnabled }
    }

    /** The camera preview's surface comes up, as a TextureView on screen reports it. */
    private fun previewSurfaceAppears() {
        val texture = windowViews().firstNotNullOf { it.findViewById<CameraPreviewTextureView>(R.id.atv_camera_preview) }
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
    }

    /** A face whose box is [width] pixels wide, eyes inside it. */
    private fun face(width: Int): Face {
        val box = Rect(320 - width / 2, 240 - width / 2, 320 + width / 2, 240 + width / 2)
        return Face(box, 1, 0.9f, 0.9f, listOf(
            FaceLandmark(FaceLandmark.LEFT_EYE, PointF(box.exactCenterX() - width / 5f, box.exactCenterY() - width / 8f)),
            FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(box.exactCenterX() + width / 5f, box.exactCenterY() - width / 8f))))
    }

    private fun overlay() = windowViews().first { it.findViewById<View>(R.id.cv_countdown) != null }

    /** The camera keeps streaming frames that show [faces] until the condition holds. */
    private fun cameraSees(vararg faces: Face, condition: () -> Boolean) {
        FaceDetection.setNextFaces(faces.toList())
        LocalBackend.idleUntil { FrontCamera.frame(); condition() }
    }

    @Test
    fun aTooCloseFaceBringsTheInterventionAndAFartherOneDismissesIt() {
        protectionRunning()

        // 300 px wide at this camera is 225 mm, 248 mm with the calibration: too close for the
        // child (her limit is 255 mm at 14).
        cameraSees(face(300)) { overlay().visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.warning_face_too_close_cm, 24).split("\n")[0], overlay().findViewById<TextView>(R.id.tv_countdown_text).text.toString())
        // The service took the distance from the face's size and the calibration: 247 mm.
        assertEquals(247, JsonParser.parseString(DrasaLixService.getTodayStream().getJSON()).asJsonObject["stream"].asJsonArray.last().asJsonObject["d"].asInt)

        cameraSees(face(150)) { overlay().visibility == View.GONE }
    }

    @Test
    fun theInterventionEndsWhenTheFaceIsLost() {
        protectionRunning()
        cameraSees(face(300)) { overlay().visibility == View.VISIBLE }

        // The child leaves: a few frames without a face, and the overlay goes.
        cameraSees { overlay().visibility == View.GONE }
    }

    @Test
    fun theDailyTimeLimitBringsTheTimeIntervention() {
        // Earlier today the child already used the phone for a minute, the whole daily limit.
        MeasurementStream(7).apply { repeat(60) { add(500f, 200f) } }.also { it.save(); MeasurementArchive(7).addStreamAndSave(it) }
        protectionRunning(timeLimitMin = 1)

        cameraSees(face(150)) { overlay().visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.warning_max_time, 1).split("\n")[0], overlay().findViewById<TextView>(R.id.tv_countdown_text).text.toString())
    }

    @Test
    @OptIn(ExperimentalStdlibApi::class)
    fun yesterdaysMeasurementsAreUploadedWhenTheChildLogsOut() {
        val repository = GlobalContext.get().koin.get<UserRepository>()
        repository.signup("Eva", "Lopez", "eva@example.org", "ES")
        prefs.userDataAccount = (repository.signin("eva@example.org", LocalBackend.server.password("eva@example.org")) as Either.Right).b
        repository.createProfile("Eva", "1990/01/01")
        val account = (repository.createProfile("Ana", "2012/05/15") as Either.Right).b
        val child = account.accounts.last().code
        signedInChild(account = account, code = child)
        // Yesterday the service measured the child for two minutes at 40 cm.
        val yesterday = MeasurementStream(child).apply { repeat(120) { add(400f, 200f) }; timestamp -= 86_400_000 }
        yesterday.save()
        MeasurementArchive(child).addStreamAndSave(yesterday)

        childHome()
        app.sendBroadcast(Intent("logout_requested"))

        LocalBackend.idleUntil { MeasurementArchive(child).size() == 1 }
        val week = (repository.getData(child, 1) as Either.Right).b
        assertEquals(400f, week.avgDistance.single().avg)
        assertEquals(120L, week.avgDistance.single().count)

        // Totals sent as an empty array, or with fewer than four ranges, read as empty totals.
        val noTotals = ServerResponseMapper.parseEntityArchiveData(
            """{"distance":[],"light":[],"time":[],"totalDistance":[],"totalLight":{"0-5":2.0}}""")
        assertEquals(EntityTotalRange.empty(), noTotals.totalDistance)
        assertEquals(EntityTotalRange.empty(), noTotals.totalLight)
    }

    @Test
    fun theWatchdogRestartsTheServiceAfterTheSystemDestroyedIt() {
        signedInChild()
        childHome()
        // The watchdog's first run, right when the screen scheduled it, found the service.
        LocalBackend.idleUntil { ShadowLog.getLogs().any { it.msg.startsWith("DrasaLixServiceReviveWorker()") } }

        ServiceHost.kill()
        assertFalse(DrasaLixService.isInstanceCreated())
        // Nothing of the service keeps beating once it is gone.
        assertTrue(App.applicationScope.coroutineContext[Job]!!.children.none { it.isActive })

        // A quarter of an hour later the watchdog runs again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        LocalBackend.idleUntil { DrasaLixService.isInstanceCreated() }
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.last().getBooleanExtra("startedByWatchdog", false))
    }

    @Test
    fun streamsKeepTheMeanAndDeviationOfTheirSamples() {
        val stream = MeasurementStream(7)
        stream.add(200.9f, 3f)
        stream.add(300f, 50f)
        stream.updateStatistics()
        // Distances are kept in whole millimetres; with fewer than three samples there is no deviation.
        assertEquals(250f, stream.meanDistance)
        assertEquals(0f, JsonParser.parseString(stream.getJSON()).asJsonObject["stdDistance"].asFloat)

        stream.add(400f, 600f)
        val json = JsonParser.parseString(stream.getJSON()).asJsonObject
        assertEquals(300f, json["meanDistance"].asFloat)
        assertEquals(100f, json["stdDistance"].asFloat)
        assertEquals(217.67f, json["meanLight"].asFloat, 0.01f)
        assertEquals(listOf(1, 1, 1, 0), json["distanceHistogram"].asJsonArray.map { it.asInt })
        assertEquals(listOf(1, 1, 0, 1), json["lightHistogram"].asJsonArray.map { it.asInt })
        assertEquals(0.05f, stream.totalTimeMin)

        stream.save()
        assertEquals(300f, MeasurementStream.load(7, stream.timestamp).meanDistance)

        // Once the first sample is uploaded, the next upload carries every later one.
        stream.setSampleIdToUploadFrom(1)
        assertEquals(2, stream.getMeasurementStreamForUpload().size())
    }

    @Test
    fun theArchiveKeepsTheStreamsOfEachChildByDay() {
        fun measured(profile: Int, daysAgo: Int, samples: Int) =
            MeasurementStream(profile).apply { repeat(samples) { add(400f, 100f) }; timestamp -= daysAgo * 86_400_000L }
                .also { it.save(); MeasurementArchive(profile).addStreamAndSave(it) }
        measured(7, 2, 3)
        measured(7, 1, 2)
        measured(8, 0, 5)

        val archive = MeasurementArchive(7)
        assertEquals(2, archive.size())
        assertTrue(archive.isNewDay())
        assertTrue(archive.getTodayStreamOrEmpty().isEmpty())
        val yesterday = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
        assertEquals(2, archive.getMeasurementStreamListByCalendar(yesterday).single().size())
        assertFalse(MeasurementArchive(8).isNewDay())
        assertEquals(5, MeasurementArchive(8).getTodayStreamOrEmpty().size())
    }

    @Test
    fun theCameraMeasuresTheDistanceFromTheFaceAndFromTheEyes() {
        val texture = CameraPreviewTextureView(app).apply { layout(0, 0, 480, 640); setSurfaceTexture(SurfaceTexture(0)) }
        val camera = DrasaLixCameraControl.Builder(texture).build()
        camera.setPreviewSize(App.currentDeviceCharacteristics.previewSize)
        camera.setPreviewPixelAngle(App.currentDeviceCharacteristics.previewPixelAngle)
        var distances: FloatArray? = null
        camera.configureFaceDetector(object : DrasaLixCameraControl.FaceDetectionInterface {
            override fun onFaceDetected(result: Bundle) { distances = result.getFloatArray("detectionResultDistance")?.clone() }
            override fun onFaceLost() {}
        }, DrasaLixCameraControl.FACE_DETECTOR_MODE_CALIBRATION)
        camera.start()
        LocalBackend.idleUntil { camera.isCameraOpen() }

        cameraSees(face(300)) { distances != null }
        // The blink check switches the running camera's detector, which goes on detecting.
        var blinkResults = 0
        camera.configureFaceDetector(object : DrasaLixCameraControl.FaceDetectionInterface {
            override fun onFaceDetected(result: Bundle) { blinkResults++ }
            override fun onFaceLost() {}
        }, DrasaLixCameraControl.FACE_DETECTOR_MODE_BLINK_RATE)
        cameraSees(face(300)) { blinkResults > 0 }
        // Releasing the camera then ends the detection too.
        val release = Thread { camera.release() }.apply { start(); join(5_000) }
        assertFalse(release.isAlive)
        // A 150 mm wide head 300 px across, at 0.00214 rad a pixel, is 225 mm away; eyes 60 mm
        // apart seen 120 px apart are 232 mm away.
        assertEquals(225.3f, distances!![0], 0.5f)
        assertEquals(232.0f, distances!![1], 0.5f)
    }
}
