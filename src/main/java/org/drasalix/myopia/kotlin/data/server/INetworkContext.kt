package org.drasalix.myopia.kotlin.data.server

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Reports the connection state to an ActivityNetwork while a scan is running.
 */
interface INetworkContext {

    fun initNetworkScan(application: Application, activityNetwork: ActivityNetwork)

    fun cancelNetworkScan(application: Application)

    class NetworkContext : INetworkContext {

        private var callback: ConnectivityManager.NetworkCallback? = null

        private fun manager(application: Application) =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        override fun initNetworkScan(application: Application, activityNetwork: ActivityNetwork) {
            cancelNetworkScan(application)
            callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = activityNetwork.isConnected()
                override fun onLost(network: Network) = activityNetwork.isDisconnected()
            }.also { manager(application).registerDefaultNetworkCallback(it) }
        }

        override fun cancelNetworkScan(application: Application) {
            callback?.let { manager(application).unregisterNetworkCallback(it) }
            callback = null
        }
    }
}
