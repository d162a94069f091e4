/*
 * Undoes OnHighFpsEngagedRunnable on the UI thread: clears the activity's high-FPS flag and
 * restores screen brightness through Utils.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.app.Activity
import org.drasalix.myopia.java.utils.Utils

internal class OnHighFpsDisengagedRunnable(private val listener: ServiceStateListener) :
    Runnable {
    override fun run() {
        Utils.Log("onHighFPSDisengaged()")
        listener.activity.isHighFPSModeEngaged = false
        Utils.restoreScreenBrightness(listener.activity as Activity)
    }
}
