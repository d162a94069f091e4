package org.drasalix.myopia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonParser
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceLandmark
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.atan
import kotlinx.coroutines.runBlocking
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.EyeCheckInstructionsView
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityBlinkCheck
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityBlinkViewModel
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityEyeCheck
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityMyopiaCheck
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityReadingGlasses
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityVisualAcuity
import org.drasalix.myopia.kotlin.presentation.eyecheck.BlinkCheckScreenState
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.service.DrasaLixService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The eye tests as a child takes them on the phone: calibration, visual acuity, reading glasses,
 * myopia and blinks, from their first screen to the backend stand-in, and the rules that score
 * them. The phone's side is played by the shadows of AndroidHost.kt: the front camera streams frames whose
 * faces the face detector stand-in reports (FaceDetection.setNextFaces), and for the blink check
 * Play services and Android starting the protection service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrontCamera::class, YuvFrame::class])
class EyeTestsJobsTest {

    companion object {
        /** Frames in which the app has measured the face in view. */
        val measured = AtomicInteger()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val repository get() = GlobalContext.get().koin.get<UserRepository>()

    @Before
    fun phone() {
        // The screen draws its frames at the display's pace, so the tutorials' endless animations
        // run on as the clock moves.
        ShadowChoreographer.setPaused(true)
        FrontCamera.repeating = null
        FaceDetection.setNextFaces(null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun closeScreens() = Screens.close()

    @Test
    fun calibrationFromAnEyeCheckStoresThePhonesCoefficients() {
        val child = signedInChild()
        val va = Screens.start(ActivityVisualAcuity::class.java, ActivityVisualAcuity.newIntent(app, child))
        answerStartQuestions(va.get(), corrected = true)
        // Not calibrated yet: the check asks for the calibration screen first.
        val request = shadowOf(va.get()).nextStartedActivityForResult
        assertEquals(CalibrationActivity::class.java.name, request.intent.component!!.className)
        va.pause()

        val calibration = Screens.start(CalibrationActivity::class.java, request.intent).get()
        idle()
        calibration.view<EyeCheckInstructionsView>(R.id.eciv_instructions).findViewById<android.widget.Button>(R.id.bt_confirm).performClick()
        previewAvailable(calibration)
        val confirm = calibration.view<Button>(R.id.bt_confirm)
        // A face far beyond the 30 cm asked for gives a factor out of range: nothing is stored.
        see(face(eyesPx = 10f), frames = 1)
        confirm.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(calibration.isFinishing)

        see(face(eyesPx = 50f), frames = 1)
        confirm.performClick()
        assertEquals(CalibrationActivity.RESULT_CALIBRATION_COMPLETED, shadowOf(calibration).resultCode)
        LocalBackend.idleUntil { storedDevice(child) != null }
        val device = storedDevice(child)!!
        assertEquals(App.currentDeviceCharacteristics.makeAndModel, device.makeAndModel)
        assertNotEquals(1f, device.ipd)
        // The phone was registered with the backend, which keeps the same coefficients.
        LocalBackend.idleUntil { (repository.getDeviceCalibration(child.code, device.code) as Either.Right).b == listOf(device.head, device.ipd) }

        // Back in the check, the test goes on with the left eye's instructions.
        shadowOf(va.get()).receiveResult(request.intent, shadowOf(calibration).resultCode, shadowOf(calibration).resultIntent)
        va.resume()
        fragmentShown(va.get(), "fragmentEyeCheckInstructions")
        assertEquals("os", va.get().currentEye)
        // That step is taken once: leaving the check for a moment later keeps it at its own step.
        va.get().view<Button>(R.id.bt_continue).performClick()
        fragmentShown(va.get(), "fragmentVAMeasurement")
        va.pause().resume()
        fragmentShown(va.get(), "fragmentVAMeasurement")
    }

    @Test
    fun visualAcuityCheckUploadsBothEyesAndLeadsToTheCenters() {
        val child = calibratedChild()
        val va = Screens.start(ActivityVisualAcuity::class.java, ActivityVisualAcuity.newIntent(app, child)).get()
        answerStartQuestions(va, corrected = true)

        // Left eye: its instructions, the swipe tutorial, then the optotypes from 1.4 m.
        fragmentShown(va, "fragmentEyeCheckInstructions")
        va.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(va, "fragmentVAMeasurement")
        va.view<EyeCheckInstructionsView>(R.id.eciv_instructions).findViewById<android.widget.Button>(R.id.bt_confirm).performClick()
        previewAvailable(va)
        see(faceAt(1400f))
        answerAcuity(va, seesAll = true)

        // Right eye: the child can't see the optotypes.
        fragmentShown(va, "fragmentEyeCheckInstructions")
        va.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(va, "fragmentVAMeasurement")
        previewAvailable(va)
        see(faceAt(1400f))
        answerAcuity(va, seesAll = false)

        fragmentShown(va, "fragmentEyeCheckFinish")
        LocalBackend.idleUntil { va.view<View>(R.id.ll_results).visibility == View.VISIBLE }
        val checks = (repository.getRefractionTable(child.code, "visual_accuity", "home_alone", 10) as Either.Right).b
        val left = checks.single { it.eye == "os" }
        val right = checks.single { it.eye == "od" }
        assertTrue(left.visualAcuity >= 1f)
        assertEquals(0.0675f, right.visualAcuity, 1e-4f)
        assertEquals(1400f, left.distance, 5f)
        assertEquals(1, left.correction)
        // One eye sees well and the other poorly, a difference the result points out.
        assertTrue(va.view<ImageView>(R.id.iv_result_eyes).isActivated && !va.view<ImageView>(R.id.iv_result_eyes).isHovered)
        assertEquals(View.VISIBLE, va.view<View>(R.id.ll_result_eye_difference).visibility)

        // The result offers the centers: the card opens its details, the action books a VA visit.
        va.view<View>(R.id.cv_center).performClick()
        assertEquals(ActivityCenters.ACTION_OPEN_CENTER_DETAILS, centersAction(va))
        va.view<View>(R.id.bt_center_action).performClick()
        assertEquals(ActivityCenters.ACTION_MAKE_APPOINTMENT_VA, centersAction(va))

        // A new check reads this one back: the last check was today.
        LocalBackend.idleUntil { System.currentTimeMillis() / 1000 > left.timestamp }
        val again = Screens.start(ActivityVisualAcuity::class.java, ActivityVisualAcuity.newIntent(app, child)).get()
        LocalBackend.idleUntil { again.daysSinceLastCheck == 0 }
    }

    @Test
    fun readingGlassesCheckTurnsTheReadingDistanceIntoAnAddition() {
        val adult = calibratedChild(ageYears = 56)
        val first = Screens.start(ActivityReadingGlasses::class.java, ActivityReadingGlasses.newIntent(app, adult))
        fragmentShown(first.get(), "fragmentEyeCheckStart")
        // Turned on its side, the screen is rebuilt from its saved state, the question pages by their pager.
        val state = Bundle().also { first.saveInstanceState(it) }
        first.pause().stop().destroy()
        val screen = Screens.start(ActivityReadingGlasses::class.java, ActivityReadingGlasses.newIntent(app, adult), state)
        val rg = screen.get()
        answerStartQuestions(rg, corrected = false)

        fragmentShown(rg, "fragmentEyeCheckInstructions")
        // Leaving the app for a moment keeps the check at its step.
        screen.pause().resume()
        fragmentShown(rg, "fragmentEyeCheckInstructions")
        rg.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(rg, "fragmentReadingMeasurement")
        readAt(rg, 500f)

        fragmentShown(rg, "fragmentEyeCheckFinish")
        LocalBackend.idleUntil { rg.view<View>(R.id.ll_results).visibility == View.VISIBLE }
        // (2.5 D - 1000/500 mm) x 5/3, plus 0.7 D for blue on black: 1.53, a 1.50 D addition for both eyes.
        val checks = (repository.getRefractionTable(adult.code, "presbyopia", "home_alone", 10) as Either.Right).b
        assertEquals(setOf("os", "od"), checks.map { it.eye }.toSet())
        checks.forEach { assertEquals(1.5f, it.sphere) }
        rg.view<View>(R.id.bt_center_action).performClick()
        assertEquals(ActivityCenters.ACTION_MAKE_APPOINTMENT_RG, centersAction(rg))
    }

    @Test
    fun myopiaCheckMeasuresEachEyesFarPointInDiopters() {
        val child = calibratedChild()
        val mc = Screens.start(ActivityMyopiaCheck::class.java, ActivityMyopiaCheck.newIntent(app, child)).get()
        farPointsAt(mc, 1000f, 400f)

        fragmentShown(mc, "fragmentEyeCheckFinish")
        LocalBackend.idleUntil { mc.view<View>(R.id.ll_results).visibility == View.VISIBLE }
        // -1000/1000 mm + 0.7 D = -0.30, rounded to -0.25 D; -1000/400 mm + 0.7 D = -1.80, to -1.75 D.
        val checks = (repository.getRefractionTable(child.code, "myopia", "home_alone", 10) as Either.Right).b
        assertEquals(-0.25f, checks.single { it.eye == "os" }.sphere)
        assertEquals(-1.75f, checks.single { it.eye == "od" }.sphere)
        // Only the left eye is within -0.75 D: the result names it as the good one.
        assertEquals(app.getString(R.string.myopia_check_result_good_poor_uncorrected, app.getString(R.string.left_eye)),
            mc.view<TextView>(R.id.tv_result_eyes).text.toString())
        mc.view<View>(R.id.bt_center_action).performClick()
        assertEquals(ActivityCenters.ACTION_MAKE_APPOINTMENT_MYOPIA, centersAction(mc))
    }

    @Test
    fun aCheckWhoseRecordsTheServerRefusesStartsAnywayAndReportsTheUnsavedResult() {
        // A profile the server doesn't know: neither its clinical refractions nor its results go through.
        val stranger = calibratedChild().copy(code = 999_999)
        App.sharedPreferencesManager.userDataAccount = App.sharedPreferencesManager.userDataAccount!!.let { it.copy(accounts = it.accounts + stranger) }
        val mc = Screens.start(ActivityMyopiaCheck::class.java, ActivityMyopiaCheck.newIntent(app, stranger)).get()
        farPointsAt(mc, 500f, 400f)

        fragmentShown(mc, "fragmentEyeCheckFinish")
        LocalBackend.idleUntil {
            mc.view<View>(R.id.sb_status_bar).visibility == View.VISIBLE &&
                mc.view<View>(R.id.sb_status_bar).findViewById<TextView>(R.id.tv_status).text.toString() == app.getString(R.string.eye_check_result_data_error)
        }
    }

    @Test
    fun acuityStepsAndTheOnboardingQuickCheck() {
        val child = calibratedChild()
        // Onboarding's quick check: both eyes at once, straight to the optotypes.
        val va = Screens.start(ActivityVisualAcuity::class.java, ActivityVisualAcuity.newIntent(app, child, true)).get()
        fragmentShown(va, "fragmentVAMeasurement")
        va.view<EyeCheckInstructionsView>(R.id.eciv_instructions).findViewById<android.widget.Button>(R.id.bt_confirm).performClick()
        previewAvailable(va)
        see(faceAt(1400f))
        val fragment = va.supportFragmentManager.findFragmentByTag("fragmentVAMeasurement")!!
        val sizes = mutableListOf(decimalAcuity(fragment))
        listOf(true, true, true, true, false).forEach { answerOne(fragment, it); sizes += decimalAcuity(fragment) }
        // Starts at 0.125; the third right answer in a row shrinks it by 0.2 logMAR times the
        // streak bonus (1.19²); the fourth optotype is a fake one, three times larger; a wrong
        // answer after the streak grows it by half the multiplier.
        assertEquals(listOf("0.125", "0.125", "0.125", "0.240", "0.080", "0.173"), sizes)

        while (shadowOf(va).peekNextStartedActivity() == null) answerOne(fragment, true)
        // The quick check saves nothing: onboarding is over and home opens on the benefits.
        assertTrue(App.sharedPreferencesManager.onboardingCompleted)
        val home = shadowOf(va).nextStartedActivity
        assertEquals(ActivityHome::class.java.name, home.component!!.className)
        assertEquals(ActivityHome.NAVIGATE_TO_BENEFITS, home.getStringExtra(ActivityHome.ARG_NAVIGATION))
    }

    @Test
    fun readingGlassesNeedAnAgeAndWithGlassesAreMatchedToIt() {
        // Exactly 38 is too young: the check explains it and closes.
        val young = calibratedChild(ageYears = 38)
        val tooYoung = Screens.start(ActivityReadingGlasses::class.java, ActivityReadingGlasses.newIntent(app, young)).get()
        answerStartQuestions(tooYoung, corrected = false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(tooYoung.isFinishing)

        // At 56 the typical addition is 0.0968 x 56 - 3.2305 = 2.19, so 2.25 D. Held at 1.2 m with
        // glasses on, the text asks for 3.50 D: more than 1 D off, so the check asks to repeat.
        val adult = calibratedChild(ageYears = 56)
        val rg = Screens.start(ActivityReadingGlasses::class.java, ActivityReadingGlasses.newIntent(app, adult)).get()
        answerStartQuestions(rg, corrected = true)
        fragmentShown(rg, "fragmentEyeCheckInstructions")
        rg.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(rg, "fragmentReadingMeasurement")
        readAt(rg, 1200f)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // The same again: now the result is taken, a quarter lower, as tired eyes.
        fragmentShown(rg, "fragmentEyeCheckInstructions")
        rg.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(rg, "fragmentReadingMeasurement")
        readAt(rg, 1200f)
        fragmentShown(rg, "fragmentEyeCheckFinish")
        LocalBackend.idleUntil { rg.view<View>(R.id.ll_results).visibility == View.VISIBLE }
        assertTrue(rg.tiredEyes)
        assertEquals(View.VISIBLE, rg.view<View>(R.id.ll_result_eye_difference).visibility)
        val checks = (repository.getRefractionTable(adult.code, "presbyopia", "home_alone", 10) as Either.Right).b
        assertEquals(listOf(3.25f, 3.25f), checks.map { it.sphere })
    }

    @Test
    @Config(shadows = [PlayServices::class, ServiceHost::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun blinkCheckRecordsEachEyesOpeningThroughTheService() {
        // Play services and the Play Store are there, and the app may draw over other apps.
        ShadowSettings.setCanDrawOverlays(true)
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val child = calibratedChild()
        val blink = Screens.start(ActivityBlinkCheck::class.java, ActivityBlinkCheck.newIntent(app, child)).get()
        LocalBackend.idleUntil { idle(); blink.drasaLixService != null }

        // Enable starts the service's camera in its blink mode.
        blink.view<Button>(R.id.bt_enable).performClick()
        idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        val texture = windows.firstNotNullOf { it.findViewById<CameraPreviewTextureView>(R.id.atv_camera_preview) }
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        LocalBackend.idleUntil { idle(); blink.drasaLixService!!.protectionEnabled }

        // The left eye open, the right one shut.
        see(face(eyesPx = 60f, leftEyeOpen = 0.8f, rightEyeOpen = 0.1f), frames = 3)
        val samples = JsonParser.parseString(DrasaLixService.blinkStream.getJSON(false)).asJsonObject["streamExtra"].asJsonArray
        assertTrue(samples.size() >= 3)
        samples.map { it.asJsonObject }.forEach {
            assertEquals(0.8f, it["os"].asFloat)
            assertEquals(0.1f, it["od"].asFloat)
        }
        // The recording can be shared.
        assertTrue(blink.view<View>(R.id.bt_save_data).isEnabled)
        blink.view<View>(R.id.bt_save_data).performClick()
        val share = shadowOf(blink).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(DrasaLixService.blinkStream.getJSON(false), share.getStringExtra(Intent.EXTRA_TEXT))

        // The check's use cases have no server: saving reports success, reading reports no network.
        val model = blink.getViewModel<ActivityBlinkViewModel>()
        model.setBlinkCheckResults(child.code, DrasaLixService.blinkStream)
        LocalBackend.idleUntil { (model.state.value as? ScreenState.Render)?.renderState == BlinkCheckScreenState.OnResultsUploadSuccess }
        model.getLastBlinkCheck(child.code)
        LocalBackend.idleUntil { model.failure.value == Failure.NetworkConnection }
        ServiceHost.kill()
    }

    @Test
    fun leavingACheckMidwayAsksFirst() {
        val child = calibratedChild()
        val va = Screens.start(ActivityVisualAcuity::class.java, ActivityVisualAcuity.newIntent(app, child)).get()
        fragmentShown(va, "fragmentEyeCheckStart")
        answerStartQuestions(va, corrected = true)
        fragmentShown(va, "fragmentEyeCheckInstructions")

        // Midway, back asks; "no, continue" keeps the check, "yes, cancel" ends it.
        va.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(va.isFinishing)
        va.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(va.isFinishing)

        // On the first screen there is nothing to lose: back leaves at once.
        val again = Screens.start(ActivityVisualAcuity::class.java, ActivityVisualAcuity.newIntent(app, child)).get()
        fragmentShown(again, "fragmentEyeCheckStart")
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    // ---- the child and the phone

    /** A parent signed in on this phone, with a child of [ageYears]; the child is current. */
    private fun signedInChild(ageYears: Int = 10): Profile {
        val email = "eyes${System.nanoTime()}@example.org"
        repository.signup("Eva", "Lopez", email, "ES")
        App.sharedPreferencesManager.userDataAccount = (repository.signin(email, LocalBackend.server.password(email)) as Either.Right).b
        repository.createProfile("Eva", "1985/05/15")
        val born = Calendar.getInstance().get(Calendar.YEAR) - ageYears
        val account = (repository.createProfile("Ana", "$born/01/01") as Either.Right).b
        App.sharedPreferencesManager.userDataAccount = account
        val child = account.accounts.last()
        App.sharedPreferencesManager.currentProfileCode = child.code
        return child
    }

    /** The phone was calibrated before: a distance counts half of the camera's raw reading. */
    private fun calibratedChild(ageYears: Int = 10): Profile {
        val child = signedInChild(ageYears)
        runBlocking { GlobalContext.get().koin.get<SetCalibration>().run(SetCalibration.Params(child, 0.5f, 0.5f)) }
        return App.sharedPreferencesManager.userDataAccount!!.accounts.last()
    }

    private fun storedDevice(child: Profile) =
        App.sharedPreferencesManager.userDataAccount!!.accounts.single { it.code == child.code }.devices.firstOrNull()

    /** An eye of the face in view; the app reads its position once for each frame it measures. */
    private class Eye(private val type: Int, x: Float) : FaceLandmark(type, PointF(x, 220f)) {
        override fun getPosition(): PointF {
            if (type == LEFT_EYE) measured.incrementAndGet()
            return super.getPosition()
        }
    }

    /** A face with its eyes [eyesPx] pixels apart in the frame. */
    private fun face(eyesPx: Float, leftEyeOpen: Float = 0.9f, rightEyeOpen: Float = 0.9f): Face =
        Face(Rect(220, 140, 420, 340), 1, leftEyeOpen, rightEyeOpen, listOf(Eye(FaceLandmark.LEFT_EYE, 320 - eyesPx / 2), Eye(FaceLandmark.RIGHT_EYE, 320 + eyesPx / 2)))

    /** The camera shows [face] until the app has measured it in [frames] frames. */
    private fun see(face: Face, frames: Int = 5) {
        FaceDetection.setNextFaces(listOf(face))
        repeat(frames) {
            val before = measured.get()
            LocalBackend.idleUntil { FrontCamera.frame(); idle(); measured.get() > before }
        }
    }

    /** A face [mm] from the calibrated phone: its 60 mm between the eyes seen at twice that. */
    private fun faceAt(mm: Float): Face =
        face(2 * atan(30f / (mm / 0.5f)) / App.currentDeviceCharacteristics.previewPixelAngle)

    /** The preview surface comes up, as the window system hands it to the TextureView. */
    private fun previewAvailable(activity: Activity) {
        val texture = activity.findViewById<CameraPreviewTextureView>(R.id.atv_camera_preview)
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
    }

    // ---- the screens

    /** A second of the child's time: the screen's frames and the app's messages run. */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    private fun fragmentShown(activity: FragmentActivity, tag: String) =
        LocalBackend.idleUntil { idle(); activity.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }

    /** The start screen's two questions: at home alone, and with or without glasses; then Begin. */
    private fun answerStartQuestions(activity: ActivityEyeCheck, corrected: Boolean) {
        fragmentShown(activity, "fragmentEyeCheckStart")
        if (activity.eyeCheckType == ActivityEyeCheck.EYE_CHECK_TYPE_READING_GLASSES) {
            activity.view<CheckBox>(R.id.cb_confirm_age).performClick()
        } else {
            activity.view<ImageButton>(R.id.bt_home_alone).performClick()
            activity.view<Button>(R.id.bt_continue).performClick()
        }
        idle()
        activity.view<ImageButton>(if (corrected) R.id.bt_corrected else R.id.bt_uncorrected).performClick()
        activity.view<Button>(R.id.bt_continue).performClick()
        idle()
    }

    /** The directory action the finish screen opened the centers with. */
    private fun centersAction(activity: Activity): Int {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityCenters::class.java.name, intent.component!!.className)
        return intent.getIntExtra(ActivityCenters.ARG_ACTION, -1)
    }

    /** A swipe across [view] as a finger makes it. */
    private fun fling(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to .5f, MotionEvent.ACTION_UP to 1f).forEachIndexed { i, (action, f) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x + dx * f, y + dy * f, 0))
        }
    }

    /** The optotype's gap as the child sees it, answered by a swipe that way. */
    private fun swipeTheWayItPoints(fragment: Fragment) {
        val d = 300f
        when (fragment.requireView().findViewById<ImageView>(R.id.iv_optotype).rotation) {
            0f -> fling(fragment.requireView(), d, 0f)
            180f -> fling(fragment.requireView(), -d, 0f)
            270f -> fling(fragment.requireView(), 0f, -d)
            else -> fling(fragment.requireView(), 0f, d)
        }
    }

    /** The research readout of the acuity screen: "Try: n ..., dVA: x ...". */
    private fun readout(fragment: Fragment) = fragment.requireView().findViewById<TextView>(R.id.tv_debug).text.toString()

    private fun decimalAcuity(fragment: Fragment) = Regex("dVA: ([0-9.]+)").find(readout(fragment))!!.groupValues[1]

    private fun tries(fragment: Fragment) = Regex("Try: (\\d+)").find(readout(fragment))!!.groupValues[1].toInt()

    /** Answers one optotype, once the child is in place and the optotype has turned. */
    private fun answerOne(fragment: Fragment, sees: Boolean) {
        val before = tries(fragment)
        LocalBackend.idleUntil {
            repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            if (fragment.isResumed) {
                if (sees) swipeTheWayItPoints(fragment) else fragment.requireView().findViewById<Button>(R.id.bt_cant_see).performClick()
            }
            !fragment.isResumed || tries(fragment) > before
        }
    }

    /** Answers the acuity screen until it ends: every optotype right, or "can't see" every time. */
    private fun answerAcuity(activity: ActivityVisualAcuity, seesAll: Boolean) {
        val fragment = activity.supportFragmentManager.findFragmentByTag("fragmentVAMeasurement")!!
        while (fragment.isResumed) answerOne(fragment, seesAll)
    }

    /** A myopia check without glasses: the start questions, then each eye's far point, left at [leftMm], right at [rightMm]. */
    private fun farPointsAt(mc: ActivityMyopiaCheck, leftMm: Float, rightMm: Float) {
        answerStartQuestions(mc, corrected = false)
        fragmentShown(mc, "fragmentEyeCheckInstructions")
        mc.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(mc, "fragmentMyopiaMeasurement")
        mc.view<EyeCheckInstructionsView>(R.id.eciv_instructions).findViewById<android.widget.Button>(R.id.bt_confirm).performClick()
        previewAvailable(mc)
        farPointAt(mc, leftMm)

        fragmentShown(mc, "fragmentEyeCheckInstructions")
        mc.view<Button>(R.id.bt_continue).performClick()
        fragmentShown(mc, "fragmentMyopiaMeasurement")
        previewAvailable(mc)
        farPointAt(mc, rightMm)
    }

    /** Myopia: the child steps back until the lines blur, comes to [mm] where they are sharp, confirms. */
    private fun farPointAt(activity: ActivityMyopiaCheck, mm: Float) {
        see(faceAt(1600f))
        see(faceAt(mm))
        activity.view<View>(R.id.bt_confirm).performClick()
    }

    /** Reading: the tutorial, the text brought close to the eyes, then held back at [mm] and confirmed. */
    private fun readAt(activity: ActivityReadingGlasses, mm: Float) {
        activity.view<EyeCheckInstructionsView>(R.id.eciv_instructions).findViewById<android.widget.Button>(R.id.bt_confirm).performClick()
        previewAvailable(activity)
        val confirm = activity.view<View>(R.id.bt_confirm)
        // Held close for more than three seconds, then back at reading distance.
        LocalBackend.idleUntil { see(faceAt(200f), frames = 1); confirm.visibility == View.VISIBLE }
        see(faceAt(mm))
        confirm.performClick()
    }
}
