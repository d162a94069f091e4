/*
 * When the service enters high-FPS mode, sets the activity's flag and boosts screen brightness on
 * the UI thread.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class HighFpsEngagedRunnable(private val listener: ServiceConnectionListener) : Runnable {
    override fun run() {
        Utils.Log("onHighFPSEngaged()")
        listener.activity.isHighFPSModeEngaged = true
        Utils.boostScreenBrightness(listener.activity)
    }
}
