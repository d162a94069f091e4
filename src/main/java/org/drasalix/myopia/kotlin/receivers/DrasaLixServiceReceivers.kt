package org.drasalix.myopia.kotlin.receivers

import android.content.BroadcastReceiver
import android.content.Context

/**
 * unregisterReceiver throws if the receiver is not registered; here that only prints a stack
 * trace.
 */
fun BroadcastReceiver.unregister(context: Context) {
    try{
        context.unregisterReceiver(this)
    } catch (e: Exception){ e.printStackTrace() }
}
