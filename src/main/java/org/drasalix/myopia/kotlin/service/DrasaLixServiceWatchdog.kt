package org.drasalix.myopia.kotlin.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.drasalix.myopia.java.utils.Utils

/**
 * Runs every 15 minutes and starts DrasaLixService again if no instance of it exists.
 */
class DrasaLixServiceWatchdog(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        /**
         * WorkManager's minimum periodic interval is 15 minutes, so a smaller value would be
         * raised to it.
         */
        private const val INTERVAL_MINS = 15L
        private const val WORKER_KEY = "checkServiceStateAndRevive"
        private fun buildWorkRequest(): PeriodicWorkRequest {
            return PeriodicWorkRequest.Builder(DrasaLixServiceWatchdog::class.java, INTERVAL_MINS,
                TimeUnit.MINUTES).setConstraints(
                Constraints.Builder()
                    .setRequiresCharging(false)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresStorageNotLow(false)
                    .setRequiresDeviceIdle(false)
                    .build()
            ).build()
        }

        fun enqueue(context: Context) {
            // REPLACE drops any job already under this key and restarts the schedule, so repeated
            // calls leave only one periodic watchdog.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORKER_KEY,
                ExistingPeriodicWorkPolicy.REPLACE,
                buildWorkRequest()
            )
        }
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORKER_KEY)
        }
    }

    override fun doWork(): Result {

        if(!DrasaLixService.isInstanceCreated()) {
            Utils.Log("DrasaLixServiceReviveWorker() - Service instance not found. Restarting service.")
            val intent = Intent(appContext, DrasaLixService::class.java)
            intent.putExtra("startedByWatchdog", true)
            // From Android O a background app must use startForegroundService, and the service
            // then has to call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        } else {
            Utils.Log("DrasaLixServiceReviveWorker() - Service instance found.")
        }
        // Success in both branches keeps the periodic schedule going; this worker never asks for a
        // retry.
        return Result.success()
    }
}
