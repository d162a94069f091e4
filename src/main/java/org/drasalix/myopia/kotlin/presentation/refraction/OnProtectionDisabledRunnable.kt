/*
 * Logs the event and, outside quick binocular mode, ends the test and returns home; in quick
 * binocular mode it only logs.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class OnProtectionDisabledRunnable(private val listener: ServiceStateListener) :
    Runnable {
    override fun run() {
        Utils.Log("onProtectionDisabled()")

        if (!listener.activity.quickBinocularMode) {
            listener.activity.abortAndGoHome()
        }
    }
}
