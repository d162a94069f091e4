package org.drasalix.myopia.kotlin

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.data.worker.UploadUserDataWorker

/**
 * Enqueues the user data upload worker
 */
object WorkerDataManager {
    /**
     * Enqueues the upload worker as unique work
     *
     * @param forceDeleteAfterUpdate passed to the worker as force delete flag
     * @param currentlyLending if this worker request is for lending purpose
     * @param lendingProfile profile id for lending purpose; 0 uses the current profile.
     */
    @JvmOverloads
    fun runUploadWorker(forceDeleteAfterUpdate: Boolean = false, currentlyLending: Boolean = false, lendingProfile: Int = 0) {
        Utils.Log("Upload worker request received")
        // Any failure, including reading the account or profile, is only logged; the caller gets
        // no signal.
        try{
            //set worker input data
            val workerData = App.currentUserAccount.generateWorkerData()

            //input data
            workerData.putBoolean("argForceDelete", forceDeleteAfterUpdate)
            workerData.putBoolean("argLendingStream", currentlyLending)
            workerData.putInt("argDeviceId", App.sharedPreferencesManager.getUserDeviceId())

            // Zero means no lending profile, so the current profile's id is sent instead.
            if (lendingProfile != 0) {
                workerData.putInt("argCurrentProfile", lendingProfile)
            } else {
                workerData.putInt("argCurrentProfile", App.currentProfile.profileId)
            }

            //constraints
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // The upload runs only while a network is connected and the battery is not low.
            val uploadUserDataWorker = OneTimeWorkRequest.Builder(UploadUserDataWorker::class.java)
                .setConstraints(constraints)
                .addTag("reset-order")
                .setInputData(workerData.build())
                .build()

            // The id is stored before enqueueing, so it is already set even if enqueueing throws
            // below.
            App.workId = uploadUserDataWorker.id

            // REPLACE under "uniqueWork" cancels any pending or running upload, so only the newest
            // request runs.
            WorkManager
                .getInstance()
                .enqueueUniqueWork(
                    "uniqueWork",
                    ExistingWorkPolicy.REPLACE,
                    uploadUserDataWorker
                )
            Utils.Log("Upload worker request enqueued successfully.")

        } catch (e: Exception){
            Utils.Log("Upload worker exception: ${e.message}")
        }
    }
}
