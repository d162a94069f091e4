package org.drasalix.myopia.kotlin.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.log

/**
 * unregisterReceiver throws if the receiver is not registered; here that only prints a stack
 * trace.
 */
fun BroadcastReceiver.unregister(context: Context) {
    try{
        context.unregisterReceiver(this)
    } catch (e: Exception){ e.printStackTrace() }
}

/**
 * Receiver of the screen, shutdown and app events that DrasaLixService reacts to. The service
 * subclasses it, registers it with getIntentFilters() and handles the actions after calling
 * super.onReceive().
 */
open class DrasaLixServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        App.log("DrasaLixServiceReceiver received: ${intent.action}")
    }

    fun getIntentFilters(): IntentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_USER_PRESENT)
        addAction(Intent.ACTION_SHUTDOWN)
        addAction("logout_requested")
        addAction("broadcast_change_profile")
        addAction("broadcast_settings")
        addAction("resumeCameraScreenOn")
    }
}
