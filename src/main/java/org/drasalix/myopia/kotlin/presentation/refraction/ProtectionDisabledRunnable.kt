/*
 * When the service reports protection disabled, aborts the current flow and returns home on the UI
 * thread.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class ProtectionDisabledRunnable(private val listener: ServiceConnectionListener): Runnable {
    override fun run() {
        Utils.Log("onProtectionDisabled()")
        listener.activity.abortAndGoHome()
    }
}
