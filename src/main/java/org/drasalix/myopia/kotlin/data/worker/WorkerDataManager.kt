package org.drasalix.myopia.kotlin.data.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.Profile

object WorkerDataManager {

    /**
     * Enqueues an UploadUserDataWorker request that will upload the archive to the server.
     * The request is queued with REPLACE policy, so any existing request will be cancelled
     * and replaced by the new one.
     * Additionally:
     *** Optional useLendingStream: indicates that the lending mode stream is uploaded rather than the archive.
     *
     * The request carries the current user account and the given profile code.
     */
    fun enqueueUploadDataWorker(context: Context, profileCode: Int, useLendingStream: Boolean = false) {


        // Any failure here, including an empty accounts list or a non-Profile first entry, is
        // logged and nothing is enqueued.
        try {
            // WorkManager holds the request until a network is connected and the battery is not
            // low.
            val constraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()

            val acc = App.currentUserAccount

            val uploadWork: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(UploadUserDataWorker::class.java)
                    .setConstraints(constraints)
                    .addTag("reset-order")

            // the worker gets the account and profile data it needs as input data
            val data = Data.Builder()
            // These literal keys must match the ARG_ constants in UploadUserDataWorker, or the
            // worker gets its defaults.
            data.putString("argUserSecret", acc.secret)
            data.putInt("argUserCode", acc.userCode)
            data.putInt("argUserAccount", acc.code)
            data.putInt("argSupervisorProfile", if((acc.accounts[0] as Profile).isParentProfile) (acc.accounts[0] as Profile).code else 0)
            data.putInt("argCurrentProfile", profileCode)
            data.putInt("argDeviceId", App.sharedPreferencesManager.userDeviceId)
            data.putBoolean("argLendingStream", useLendingStream)

            val workerArgumentData = data.build()

            val workRequest = uploadWork.setInputData(workerArgumentData).build()
            // Each request records its id, overwriting the id of any request it replaces.
            App.workId = workRequest.id
            val uniqueWorkName = UploadUserDataWorker.UNIQUE_WORK_NAME  // only one upload worker at a time

            // Enqueue Request
            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workRequest)

            Utils.Log("UploadUserDataWorker request enqueued successfully.")
        } catch (e: Exception) {
            Utils.Log("UploadUserDataWorker request exception: ${e.message}")
        }
    }

    /**
     * Two-argument calls resolve here, from Java and from Kotlin, because Kotlin prefers the
     * overload that needs no default. Lending mode is off.
     */
    fun enqueueUploadDataWorker(context: Context, profileCode: Int)
    {
        enqueueUploadDataWorker(context, profileCode, false)
    }
}
