package org.drasalix.myopia

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt as FrameworkBiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.data.server.EntityUserAccount
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityChild
import org.drasalix.myopia.kotlin.presentation.barscan.BarScanActivity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity
import org.drasalix.myopia.kotlin.service.DrasaLixService
import org.drasalix.myopia.kotlin.utils.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChildDeviceJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        // The phone has a back camera (the QR reader checks the feature before it is built).
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        // A fresh process: the notifications object holds the system service of an earlier test's App.
        Notifications::class.java.getDeclaredField("mNotificationManager").apply { isAccessible = true }.set(Notifications, null)
        Notifications.init(app)
        // A fresh install: Robolectric keeps an earlier test's preferences in memory, and App read them at start.
        app.getSharedPreferences("kotlin_preferences", 0).edit().clear().commit()
        App.sharedPreferencesManager.userDataAccount = null
        App.sharedPreferencesManager.currentProfileCode = 0
    }

    @After
    fun stopTheServiceAndUninstall() {
        Screens.close()
        service?.destroy()
        // The next test is a fresh install (see host()).
        listOf("kotlin_preferences", "drasalix_prefs").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
    }

    private var service: ServiceController<DrasaLixService>? = null

    /** The system creates the app's protection service and binds it when a screen asks. */
    private fun serviceBindsOnRequest() {
        service = Robolectric.buildService(DrasaLixService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DrasaLixService::class.java),
                it.get().onBind(Intent(app, DrasaLixService::class.java)))
        }
    }

    @Test
    fun childScansTheParentsQrOnTheAccessScreenAndOpensTheChildHome() {
        val parent = Parent.create()
        val (access, reader) = childQrScreen()
        reader.readQr(parent.childQr())

        // The child home opens a second after the child profile is selected.
        LocalBackend.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(access).peekNextStartedActivity() != null }
        assertEquals(ActivityHomeChild::class.java.name, shadowOf(access).nextStartedActivity.component!!.className)
        assertEquals(parent.child, App.sharedPreferencesManager.currentProfileCode)
        assertEquals(ApplicationType.CHILD, App.sharedPreferencesManager.applicationType)
        assertTrue(parent.device(parent.child)["active"].asBoolean)
    }

    @Test
    fun childAccessScreenScansThroughTheBarScanner() {
        val parent = Parent.create()
        App.sharedPreferencesManager.applicationType = ApplicationType.CHILD
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION)
        ShadowSettings.setCanDrawOverlays(true)
        val access = Screens.start(AccessActivityChild::class.java).get()
        LocalBackend.idleUntil { shadowOf(access).peekNextStartedActivity() != null }
        val scanIntent = shadowOf(access).nextStartedActivity
        assertEquals(BarScanActivity::class.java.name, scanIntent.component!!.className)
        assertEquals(BarScanActivity.ViewTypeScan.ChildScan, scanIntent.getSerializableExtra(BarScanActivity.ARG_VIEW_TYPE))

        val scan = Screens.start(BarScanActivity::class.java, scanIntent).get()
        scan.findViewById<QRCodeReaderView>(R.id.qrDecoderView).readQr(parent.childQr())
        LocalBackend.idleUntil { shadowOf(scan).peekNextStartedActivity() != null }
        assertEquals(ActivityHomeChild::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
        assertEquals(parent.child, App.sharedPreferencesManager.currentProfileCode)
        assertTrue(parent.device(parent.child)["active"].asBoolean)
    }

    @Test
    fun malformedOrRefusedChildQrCodesLeaveTheScannerOpen() {
        val (access, reader) = childQrScreen()

        // Four parts, and a non-numeric account code: neither is a child code.
        for (text in listOf("12.secret.34.100", "x.secret.34.100.200")) {
            reader.readQr(text)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(access.isProcessing.get())
            assertNull(App.sharedPreferencesManager.userDataAccount)
        }
        assertNull(shadowOf(access).peekNextStartedActivity())

        // A well-formed code whose secret the server does not know: the access is refused and the scanner reopens.
        val parent = Parent.create()
        reader.readQr("${parent.code}.not-the-secret.${parent.child}.100.200")
        LocalBackend.idleUntil { !access.isProcessing.get() }
        assertEquals(app.getString(R.string.generic_error),
            access.findViewById<StatusBar>(R.id.sb_status_bar).findViewById<TextView>(R.id.tv_status).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(access).peekNextStartedActivity())
        assertEquals(0, App.sharedPreferencesManager.currentProfileCode)

        // The parent's own code naming no profile of the account: the access ends with a message.
        reader.readQr("${parent.code}.${parent.secret}.999999.100.200")
        LocalBackend.idleUntil { !access.isProcessing.get() }
        assertEquals(app.getString(R.string.username_null), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(access).peekNextStartedActivity())
    }

    @Test
    fun supervisorScansTheChildsQrAndBecomesItsSupervisor() {
        val parent = Parent.create()
        val supervisor = Parent.create()
        val scan = supervisorScan(supervisor)
        val now = System.currentTimeMillis()

        scan.findViewById<QRCodeReaderView>(R.id.qrDecoderView).readQr("myopiaapp://add_profile/${parent.childHash}/${now - 60_000}/${now + 300_000}")
        LocalBackend.idleUntil { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertTrue(shadowOf(scan).resultIntent.getBooleanExtra(BarScanActivity.ARG_SUPERVISOR_ASSIGNED, false))
        assertTrue(parent.profile(parent.child)["supervisors"].asJsonArray.any { it.asInt == supervisor.code })
    }

    @Test
    fun supervisorQrOutsideItsTimeWindowIsRefused() {
        val parent = Parent.create()
        val supervisor = Parent.create()
        val scan = supervisorScan(supervisor)
        val reader = scan.findViewById<QRCodeReaderView>(R.id.qrDecoderView)
        val now = System.currentTimeMillis()

        reader.readQr("myopiaapp://add_profile/${parent.childHash}/${now - 600_000}/${now - 300_000}")
        assertEquals(app.getString(R.string.qr_expired), ShadowToast.getTextOfLatestToast())
        // The gate reopened: a later code is read, and a non-numeric time is refused without the toast.
        ShadowToast.reset()
        reader.readQr("myopiaapp://add_profile/${parent.childHash}/soon/later")
        assertNull(ShadowToast.getLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(scan.isFinishing)
        assertTrue(parent.profile(parent.child)["supervisors"].asJsonArray.isEmpty)
    }

    @Test
    fun childHomeTurnsProtectionOnAndShowsTheServiceReadings() {
        val parent = Parent.create()
        parent.registerThisPhone(parent.child)
        parent.onThisPhone(parent.child, timeLimit = "120")
        serviceBindsOnRequest()
        val home = Screens.start(ActivityHomeChild::class.java, ActivityHomeChild.newIntent(app)).get()
        assertEquals("Ana", home.findViewById<TextView>(R.id.tv_toolbar_title).text.toString())

        home.findViewById<View>(R.id.ib_power_switch).performClick()
        LocalBackend.idleUntil { parent.profile(parent.child)["protection"].asJsonObject["name"].asString == "full" }

        // The service reports a face at 260 mm in 20 lux, then 130 minutes of use against a 120-minute limit.
        val service = home.serviceStateInterface!!
        service.onFaceDetected(260f, 20f)
        service.onMeanValuesComputed(MeasurementStream(parent.child).apply { repeat(130 * 60) { add(260f, 20f) } })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.svg_level_3, shadowOf(home.findViewById<ImageView>(R.id.iv_level_distance).drawable).createdFromResId)
        assertEquals(R.drawable.svg_level_1, shadowOf(home.findViewById<ImageView>(R.id.iv_level_light).drawable).createdFromResId)
        assertEquals(home.getColor(R.color.statusWarning), home.findViewById<TextView>(R.id.tv_screen_time_remaining).currentTextColor)
    }

    @Test
    fun childAsksTheParentToLogOutToRecalibrateAndToStopProtection() {
        val parent = Parent.create()
        parent.registerThisPhone(parent.child)
        parent.onThisPhone(parent.child)
        serviceBindsOnRequest()
        val home = Screens.start(ActivityHomeChild::class.java, ActivityHomeChild.newIntent(app)).get()

        shadowOf(home).clickMenuItem(R.id.action_logout)
        positiveAnswer()
        LocalBackend.idleUntil { parent.profile(parent.child)["petitions"].asJsonObject.has("logout") }
        shadowOf(home).clickMenuItem(R.id.action_calibration)
        positiveAnswer()
        LocalBackend.idleUntil { parent.profile(parent.child)["petitions"].asJsonObject.has("recalibration") }
        // The service's camera is open (it cannot open here), so protection is on: the child can only ask to stop it.
        service!!.get().protectionEnabled = true
        home.findViewById<View>(R.id.ib_power_switch).performClick()
        positiveAnswer()
        LocalBackend.idleUntil { parent.profile(parent.child)["petitions"].asJsonObject.has("protection") }
        val petitions = parent.profile(parent.child)["petitions"].asJsonObject
        assertEquals(listOf("requested", "requested", "requested off"),
            listOf(petitions["logout"].asString, petitions["recalibration"].asString, petitions["protection"].asString))
    }

    @Test
    fun parentEndsLendingWithTheDeviceCredential() {
        val parent = Parent.create()
        val lentDevice = parent.registerThisPhone(parent.child)
        parent.onThisPhone(parent.child, device = lentDevice)
        App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        serviceBindsOnRequest()
        val home = Screens.start(ActivityHomeChild::class.java, ActivityHomeChild.newStartLendingIntent(app, 30)).get()

        home.findViewById<View>(R.id.bt_stop_lending).performClick()
        positiveAnswer()
        shadowOf(Looper.getMainLooper()).idle()
        // The system's biometric prompt answers: the parent authenticated.
        biometricCallback(home).onAuthenticationSucceeded(
            FrameworkBiometricPrompt.AuthenticationResult(null, FrameworkBiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL))

        LocalBackend.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(ActivityHome::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(parent.parentProfile, App.sharedPreferencesManager.currentProfileCode)
        assertFalse(parent.device(parent.child)["active"].asBoolean)
        assertTrue(parent.device(parent.parentProfile)["active"].asBoolean)
    }

    @Test
    fun parentAcceptsTheChildsRequestsFromTheNotification() {
        val parent = Parent.create()
        parent.onThisPhone(parent.parentProfile)
        App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
        // WorkManager as this process starts it: the host's reset leaves the first test's instance in place, and
        // Robolectric leaves the process name unset (work runs only in the default process).
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        // The answer's constraints hold: a validated network, a charged battery.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build())
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))

        Parent.call("POST", "profiles/${parent.child}/logout/request", session = parent.session())
        push("""{"type":"logout","alert":{"title":"Request to log out","body":"Ana has requested to log out"},"element_id":"${parent.child}"}""")
        acceptFromTheNotification()
        LocalBackend.idleUntil { parent.profile(parent.child)["petitions"].asJsonObject["logout"]?.asString == "accepted" }

        Parent.call("POST", "profiles/${parent.child}/protection/request/on", session = parent.session())
        push("""{"type":"enable_protection","alert":{"title":"Request to enable eye protection","body":"Ana has requested to enable eye protection"},"element_id":"${parent.child}"}""")
        acceptFromTheNotification()
        LocalBackend.idleUntil { parent.profile(parent.child)["protection"].asJsonObject["name"].asString == "full" }
    }

    /** The access screen after its splash, with the child's QR reader open (the camera allowed). */
    /** The supervisor's own phone, with its scanner open for a child's QR. */
    private fun supervisorScan(supervisor: Parent): BarScanActivity {
        supervisor.onThisPhone(supervisor.parentProfile)
        return Screens.start(BarScanActivity::class.java,
            BarScanActivity.newIntent(app, BarScanActivity.ViewTypeScan.SupervisorScan)).get()
    }

    private fun childQrScreen(): Pair<AccessActivity, QRCodeReaderView> {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val access = Screens.start(AccessActivity::class.java).get()
        shadowOf(access.findViewById<VideoView>(R.id.vv_splash)).onCompletionListener.onCompletion(null)
        LocalBackend.idleUntil { access.supportFragmentManager.findFragmentByTag("accessFragment")?.view != null }
        access.findViewById<View>(R.id.bt_child_login).performClick()
        LocalBackend.idleUntil { access.supportFragmentManager.findFragmentByTag("childQRFragment")?.view != null }
        return access to access.findViewById<LinearLayout>(R.id.ll_qr_scan_placeholder).getChildAt(0) as QRCodeReaderView
    }

    /** A push as Parse delivers it to the app's push receiver. */
    private fun push(data: String) {
        app.sendBroadcast(Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName).putExtra("com.parse.Data", data))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the notification's accept action; its intent opens the profile detail screen. */
    private fun acceptFromTheNotification() {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        notification.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ProfileDetailActivity::class.java.name, intent.component!!.className)
        Screens.start(ProfileDetailActivity::class.java, intent)
    }

    private fun positiveAnswer() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The callback that androidx.biometric handed to the system's BiometricPrompt for this screen. */
    private fun biometricCallback(activity: ActivityHomeChild): FrameworkBiometricPrompt.AuthenticationCallback {
        val fragment: Fragment = activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")!!
        val model = fragment.javaClass.getDeclaredField("mViewModel").apply { isAccessible = true }.get(fragment)
        val provider = model.javaClass.getDeclaredMethod("getAuthenticationCallbackProvider").apply { isAccessible = true }.invoke(model)
        return provider.javaClass.getDeclaredMethod("getBiometricCallback").apply { isAccessible = true }
            .invoke(provider) as FrameworkBiometricPrompt.AuthenticationCallback
    }

    /** Hands the decoded text to the reader's listener, as QRCodeReaderView does on a decoded frame. */
    private fun QRCodeReaderView.readQr(text: String) {
        val listener = QRCodeReaderView::class.java.getDeclaredField("mOnQRCodeReadListener").apply { isAccessible = true }
            .get(this) as QRCodeReaderView.OnQRCodeReadListener
        listener.onQRCodeRead(text, arrayOf())
    }

    /** A parent account on the backend stand-in, with its parent profile and one child profile. */
    private class Parent(val code: Int, val secret: String, val parentProfile: Int, val child: Int, val childHash: String) {

        /** The child QR as the parent's QRDialog builds it (ProfileFragmentViewModel.buildChildHash). */
        fun childQr(start: Long = System.currentTimeMillis(), end: Long = start + 300_000) =
            "$code.$secret.$child.$start.$end"

        fun session() = "$code.$secret"

        fun profile(code: Int): JsonObject = call("GET", "profiles/$code", session = session()).asJsonObject

        fun device(profile: Int): JsonObject = profile(profile)["devices"].asJsonArray.single().asJsonObject

        /** This phone registered, active and calibrated for the profile, as an earlier QR access and calibration leave it. */
        fun registerThisPhone(profile: Int): Int {
            val device = call("POST", "profile/$profile/device", json = """{"makeAndModel":"${App.currentDeviceCharacteristics.makeAndModel}"}""",
                session = session()).asJsonObject["code"].asInt
            call("PUT", "profile/$profile/device/$device", json = """{"active":1,"calibrationFactor":{"head":1.1,"ipd":0.9}}""", session = session())
            return device
        }

        /** The account stored on this phone with the given profile current, as the access screens leave it. */
        fun onThisPhone(profile: Int, timeLimit: String? = null, device: Int = 0) {
            val account = Gson().fromJson(call("GET", "accounts/session", session = session()), EntityUserAccount::class.java).toDomain()
            account.accounts.forEach { if (it.code == profile && timeLimit != null) it.timeLimit = timeLimit }
            App.sharedPreferencesManager.userDataAccount = account
            App.sharedPreferencesManager.currentProfileCode = profile
            if (device != 0) App.sharedPreferencesManager.currentDeviceId = device
        }

        companion object {
            private var next = 0

            fun create(): Parent {
                val email = "parent${System.nanoTime()}-${next++}@example.org"
                call("POST", "accounts/signup", mapOf("email" to email, "firstname" to "Eva", "lastname" to "Lopez", "password" to "pw"))
                val account = call("POST", "accounts/login", mapOf("email" to email, "password" to "pw")).asJsonObject
                val session = "${account["code"].asInt}.${account["secret"].asString}"
                call("POST", "profiles", mapOf("name" to "Eva"), session = session)
                val profiles = call("POST", "profiles", mapOf("name" to "Ana"), session = session).asJsonObject["profiles"].asJsonArray
                val child = profiles[1].asJsonObject
                return Parent(account["code"].asInt, account["secret"].asString, profiles[0].asJsonObject["code"].asInt,
                    child["code"].asInt, child["hash"].asString)
            }

            fun call(method: String, path: String, form: Map<String, String>? = null, json: String? = null, session: String? = null): JsonElement {
                val connection = URL(LocalBackend.server.baseUrl() + backend.BackendServer.APP + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                session?.let { connection.setRequestProperty("SESSION-GI", it) }
                val body = json ?: form?.entries?.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", if (json != null) "application/json" else "application/x-www-form-urlencoded")
                    connection.outputStream.use { out -> out.write(it.toByteArray()) }
                }
                check(connection.responseCode == 200) { "$method $path -> ${connection.responseCode}" }
                return connection.inputStream.use { JsonParser.parseReader(it.reader()) }
            }
        }
    }
}
