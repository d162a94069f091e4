package org.drasalix.myopia

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProfileType
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.presentation.access.LaunchActivity
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.receivers.VisionPushBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes as Parse delivers them to the app's receiver, and the install referrer as Play hands it. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun parentDevice() {
        val parent = Profile.empty().copy(code = 10, name = "Eva", type = Field(ProfileType.PARENT.field))
        val child = Profile.empty().copy(code = 11, name = "Leo", protection = Field(ProtectionType.NONE.code))
        App.sharedPreferencesManager.userDataAccount = UserAccount(1, 1, "Eva", "Lopez", "eva@example.org", "", "s", listOf(parent, child))
        App.sharedPreferencesManager.currentProfileCode = 10
    }

    @After
    fun closeScreens() = Screens.close()

    private fun push(data: String) =
        VisionPushBroadcastReceiver().onReceive(app, Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data))

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun plainPushShowsANotificationThatOpensTheHome() {
        push("""{"alert":{"title":"Hello","body":"Time for a break"}}""")
        val shown = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == "Hello" }
        assertEquals("Time for a break", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ActivityHome::class.java.name, shown.opens().component!!.className)
    }

    @Test
    fun centersPushOpensTheCenterItNames() {
        push("""{"openView":"centers","element":{"id":3},"alert":{"title":"New center","body":"A center near you"}}""")
        val opens = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == "New center" }.opens()
        assertEquals(ActivityCenters::class.java.name, opens.component!!.className)
        // Center 3 is none of this device's centers: its details are fetched from the backend.
        val centers = Screens.start(ActivityCenters::class.java, opens).get()
        LocalBackend.idleUntil { (centers.supportFragmentManager.findFragmentByTag("centerDetailsDialog") as? DialogFragment)?.view != null }
        val details = centers.supportFragmentManager.findFragmentByTag("centerDetailsDialog") as DialogFragment
        assertEquals("Alain Afflelou Diagonal", details.requireView().findViewById<TextView>(R.id.tv_center_name).text.toString())

        // Tapped while the centers are already open, it opens the center too.
        val open = Screens.start(ActivityCenters::class.java, ActivityCenters.newIntent(app))
        open.newIntent(opens)
        LocalBackend.idleUntil { (open.get().supportFragmentManager.findFragmentByTag("centerDetailsDialog") as? DialogFragment)?.view != null }
    }

    @Test
    fun protectionPushChangesTheCurrentProfileAndTellsTheService() {
        App.sharedPreferencesManager.currentProfileCode = 11
        push("""{"type":"protection","alert":{"title":"","body":"{\"protection\":{\"id\":${ProtectionType.FULL.code},\"name\":\"full\"},\"timeLimit\":90}"}}""")
        val stored = App.sharedPreferencesManager.getProfile(11)!!
        assertEquals(ProtectionType.FULL, stored.protectionType)
        assertEquals("90", stored.timeLimit)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "broadcast_settings" })
    }

    @Test
    fun installReferrerBecomesACampaignSentToTheBackend() {
        // The Play Store, as a host: installed, and answering the referrer of this install.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
        })
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?) = Bundle().apply { putString("install_referrer", "utm_source=school&utm_campaign=eyes") }
        })

        Screens.start(LaunchActivity::class.java)
        LocalBackend.idleUntil { App.sharedPreferencesManager.urlCampaign != null }
        assertEquals("utm_source=school&utm_campaign=eyes", App.sharedPreferencesManager.urlCampaign)
        assertTrue(App.sharedPreferencesManager.referrerCompleted)

        // The parent's home sends the stored campaign once.
        Screens.start(ActivityHome::class.java)
        LocalBackend.idleUntil { App.sharedPreferencesManager.urlReferrerSent }
    }

    @Test
    fun malformedOrUnknownPushesAreDropped() {
        push("not json")
        push("""{"type":"no_such_type","alert":{"title":"x","body":"y"}}""")
        assertTrue(notifications().isEmpty())
    }
}
