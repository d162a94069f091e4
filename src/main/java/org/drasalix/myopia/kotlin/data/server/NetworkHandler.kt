package org.drasalix.myopia.kotlin.data.server

import android.content.Context
import android.net.ConnectivityManager
import org.koin.core.context.GlobalContext

/**
 * Tells whether the device has a working network connection.
 */
class NetworkHandler(private val context: Context = GlobalContext.get().koin.get()) {

    val isConnected: Boolean
        get() {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }
}
