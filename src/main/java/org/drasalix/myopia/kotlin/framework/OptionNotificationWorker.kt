package org.drasalix.myopia.kotlin.framework

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.sendLocalBroadcast
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.utils.Notifications
import android.content.Intent

/**
 * Carries out the option chosen on a notification. The action string picks the handler, and the
 * profile and account codes come from the input data.
 */
class OptionNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams), KoinComponent {

    private var userRepository: UserRepository = getKoin().rootScope.get()

    companion object {
        const val ARG_ACTION = "action_id"
        const val ACTION_CANCEL_NOTIFICATION =
            "org.drasalix.myopia.kotlin.framework.action.CANCEL_NOTIFICATION"
        const val ACTION_ACCEPT_PROTECTION =
            "org.drasalix.myopia.kotlin.framework.action.ACCEPT_PROTECTION"
        const val ACTION_ACCEPT_UNPROTECTION =
            "org.drasalix.myopia.kotlin.framework.action.ACCEPT_UNPROTECTION"
        const val ACTION_ACCEPT_LOGOUT =
            "org.drasalix.myopia.kotlin.framework.action.ACCEPT_LOGOUT"
        const val ACTION_ACCEPT_RECALIBRATION =
            "org.drasalix.myopia.kotlin.framework.action.ACCEPT_RECALIBRATION"
        const val ARG_PROFILE = "element_id"
        const val ARG_ACCOUNT = "accountCode"
        const val PROFILE_CODE_CHILD = "child_id"
        const val UNIQUE_WORK_NAME = "uniqueWork"
        // This is the same key as ARG_ACTION, so both name the one action string.
        const val ARG_BUNDLE_DATA = "action_id"
    }

    /**
     * Always reports success, whatever the repository calls return, so WorkManager never retries
     * this work.
     */
    override fun doWork(): Result {

        handleActionWork()
        return Result.success()
    }

    private fun handleActionWork() {
        // A missing or unknown action matches no branch, and the notification is left untouched.
        when (inputData.getString(ARG_ACTION)) {
            ACTION_ACCEPT_PROTECTION -> {
                // A code absent from the input data reads as 0.
                val profileCode = inputData.getInt(ARG_PROFILE, 0)
                val accountCode = inputData.getInt(ARG_ACCOUNT, 0)
                // The notification is dismissed before the repository call, so it goes away even
                // if the edit fails.
                Notifications.cancelOption()
                handleAcceptProtectionEnabled(accountCode, profileCode)
            }
            ACTION_ACCEPT_UNPROTECTION -> {
                val profileCode = inputData.getInt(ARG_PROFILE, 0)
                val accountCode = inputData.getInt(ARG_ACCOUNT, 0)
                Notifications.cancelOption()
                handleAcceptProtectionDisabled(accountCode, profileCode)

            }
            ACTION_ACCEPT_LOGOUT -> {
                val profileCode = inputData.getInt(ARG_PROFILE, 0)
                Notifications.cancelOption()
                handleAcceptLogout(profileCode)
            }
            ACTION_ACCEPT_RECALIBRATION -> {
                val profileCode = inputData.getInt(ARG_PROFILE, 0)
                Notifications.cancelOption()
                handleAcceptRecalibration(profileCode)
            }
            ACTION_CANCEL_NOTIFICATION -> {
                Notifications.cancelOption()
            }
        }
    }

    private fun handleAcceptRecalibration(profileCode: Int): Either<Failure, Unit> =
        userRepository.acceptRecalibration(profileCode)

    private fun handleAcceptProtectionEnabled(accountCode: Int, profileCode: Int) {
        val result = userRepository.editProfile(
            accountCode, profileCode,
            protection = ProtectionType.FULL.code
        )

        // Only a successful edit broadcasts the changed child profile code. A failure is just
        // logged.
        when (result) {
            is Either.Right -> applicationContext.sendLocalBroadcast(
                Intent("protectionFromPetition").putExtra(
                    PROFILE_CODE_CHILD, profileCode
                )
            )
            else -> Log.d("Protection petition", "Edit profile failed on Accept Protection Enabled")
        }
    }

    private fun handleAcceptProtectionDisabled(accountCode: Int, profileCode: Int) {
        val result = userRepository.editProfile(
            accountCode, profileCode,
            protection = ProtectionType.NONE.code
        )

        when (result) {
            is Either.Right -> applicationContext.sendLocalBroadcast(
                Intent("protectionFromPetition").putExtra(
                    PROFILE_CODE_CHILD, profileCode
                )
            )
            else -> Log.d("Protection petition", "Edit profile failed on Accept Protection Disabled")
        }
    }

    private fun handleAcceptLogout(profileCode: Int) {
        userRepository.acceptLogout(profileCode)

    }
}
