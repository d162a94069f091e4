/*
 * The stored referrerCompleted flag gates every checkInstallReferrer call. When it is unset, a new
 * InstallReferrerClient is built and connected from a single background thread, and its setup
 * callback drives the rest. Only an OK response ends the connection and sets the flag, after
 * passing any referrer string to trackInstallReferrer, which runs on the main thread and also
 * saves the string as urlCampaign.
 */
package org.drasalix.myopia.kotlin.receivers

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.analytics.CampaignTrackingReceiver
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.koin.java.KoinJavaComponent
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager

/** This class reads the install referrer once and,
 * if one is present, forwards the referrer url
 * to the campaign tracking receiver.
 * */

class InstallReferrerReceiver(private val mContext: Context) {

    /**
     * Injected lazily through Koin, so it is resolved on the first checkInstallReferrer call, not
     * at construction.
     */
    private val sharedPreferences: ServerSharedPreferencesManager by KoinJavaComponent.inject(ServerSharedPreferencesManager::class.java)

    /**
     * One worker thread per instance; checkInstallReferrer only queues the connection work and
     * returns at once.
     */
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor()

    fun checkInstallReferrer() {
        Log.i("Referrer", "Entered checkInstallReferrer()")

        // Prevent reading the referrer more than one time
        if (sharedPreferences.referrerCompleted) return


        // A fresh client is built per call. The flag is written only after an OK response, so each
        // call made before that response arrives, or after a non-OK response, connects again.
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(mContext).build()
        backgroundExecutor.execute { getInstallReferrerFromClient(referrerClient) }
    }

    private fun getInstallReferrerFromClient(referrerClient: InstallReferrerClient) {
        Log.i("Referrer", "Entered getInstallReferrerFromClient()")

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        Log.i("Referrer", "Response OK")
                        val response: ReferrerDetails?
                        response = try {
                            referrerClient.installReferrer

                        } catch (e: RemoteException) {
                            e.printStackTrace()
                            referrerClient.endConnection()
                            return
                        }

                        // A null response or null referrer skips tracking but still sets the flag
                        // below, so an install without a referrer counts as processed.
                        var referrerUrl: String? = null
                        if (response != null) {
                            referrerUrl = response.installReferrer
                        }

                        if (referrerUrl != null) {
                            trackInstallReferrer(referrerUrl)
                        }
                        // Prevent doing this referrer check again
                        // not more than once processing this app's install notice
                        sharedPreferences.referrerCompleted = true

                        // Once you get an okay response from the client with the referrer
                        // details, end the connection.
                        referrerClient.endConnection()
                    }
                    // These codes only log, and the flag stays unset, so the next check retries.
                    // Other response codes match no branch and do nothing.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> Log.i(
                        "Referrer",
                        "Response FEATURE_NOT_SUPPORTED"
                    )
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> Log.i(
                        "Referrer",
                        "Response SERVICE_UNAVAILABLE"
                    )
                }
            }

            // Empty: a dropped connection triggers no reconnect here.
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    private fun trackInstallReferrer(referrerUrl: String) {
        // Campaign tracking through CampaignTrackingReceiver
        Handler(Looper.getMainLooper()).post {     // execute in main thread
            // The receiver is called directly with a hand-built intent that carries the referrer
            // as the "referrer" extra, not through a system broadcast.
            val receiver = CampaignTrackingReceiver()
            val intent = Intent("com.android.vending.INSTALL_REFERRER")
            Log.i("Referrer treated", referrerUrl)
            intent.putExtra("referrer", referrerUrl)
            receiver.onReceive(mContext, intent)
            // SendUrlCampaign posts this to the backend later.
            sharedPreferences.urlCampaign = referrerUrl
        }
    }
}
