package org.drasalix.myopia

import android.widget.VideoView
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityChild
import org.drasalix.myopia.kotlin.presentation.access.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun closeScreens() = Screens.close()

    @Test
    fun launcherRoutesToTheAccessScreen() {
        val launch = Screens.start(LaunchActivity::class.java).get()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(AccessActivity::class.java.name, next.component!!.className)

        val access = Screens.start(AccessActivity::class.java, next).get()
        // The splash video plays to its end, then the access screen shows.
        shadowOf(access.findViewById<VideoView>(R.id.vv_splash)).onCompletionListener.onCompletion(null)
        LocalBackend.idleUntil { access.supportFragmentManager.findFragmentByTag("accessFragment") != null }
        assertNotNull(access.supportFragmentManager.findFragmentByTag("accessFragment"))
    }

    @Test
    fun childDevicesStartOnTheChildAccessScreen() {
        App.sharedPreferencesManager.applicationType = ApplicationType.CHILD
        val launch = Screens.start(LaunchActivity::class.java).get()
        assertEquals(AccessActivityChild::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }
}
