package org.drasalix.myopia.kotlin.framework

import android.content.Context
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App

/**
 * Builds and enqueues the one-time job that runs OptionNotificationWorker.
 */
object OptionNotificationWorkerDataManager {

    fun runUploadWorker(bundle: Bundle, context: Context) {
        Utils.Log("Notification worker request received")
        val constraints = Data.Builder()
        val compress = OneTimeWorkRequest.Builder(OptionNotificationWorker::class.java)
        compress.addTag("reset-order")
        // Every bundle key is copied as an Int. A value of another type reads as 0 here.
        for (k in bundle.keySet()) constraints.putInt(k, bundle.getInt(k))
        // This must follow the loop. It overwrites the Int written under the same action key with
        // the real string.
        constraints.putString(
            OptionNotificationWorker.ARG_BUNDLE_DATA, bundle.getString(
                OptionNotificationWorker.ARG_BUNDLE_DATA
            )
        )
        try {
            // The job waits until the network is connected and the battery is not low.
            val request = compress
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .setInputData(constraints.build())
                .build()

            // Holds the id of the latest request only.
            App.workId = request.id

            // REPLACE cancels any pending or running job under this name, so only the newest
            // action runs.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    OptionNotificationWorker.UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            Utils.Log("Upload worker request enqueued successfully.")
        } catch (e: Exception) {
            Utils.Log("Upload worker exception: ${e.message}")
        }
    }
}
