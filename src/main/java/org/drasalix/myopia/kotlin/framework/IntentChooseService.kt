/*
 * Handles the user's answers to prompts about recalibration, logout, turning protection on or off,
 * and opening the app, each delivered as an Intent action to a background service. The two static
 * helpers build and start the recalibration and logout intents, with the profile code packed in a
 * nested Bundle. onHandleIntent unpacks that Bundle, calls Notifications.cancelOption(), and
 * forwards to a private handler that calls UserRepository. The protection handlers rewrite the
 * profile's protection type and then broadcast the child id on success.
 */
package org.drasalix.myopia.kotlin.framework

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import org.koin.android.ext.android.get
import org.drasalix.myopia.java.utils.Notifications
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.sendLocalBroadcast
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity

/**
 * As an IntentService, it queues intents and runs onHandleIntent for each one in turn on a worker
 * thread.
 */
class IntentChooseService : IntentService("IntentChooseService") {
    companion object {
        // Los valores de ACCEPT_RECALIBRATION y ACCEPT_LOGOUT están intercambiados respecto a sus nombres
        const val ACTION_ACCEPT_RECALIBRATION = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_LOGOUT"
        const val ACTION_CANCEL_RECALIBRATION = "org.drasalix.myopia.kotlin.framework.action.CANCEL_RECALIBRATION"
        const val ACTION_ACCEPT_LOGOUT = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_RECALIBRATION"
        const val ACTION_CANCEL_LOGOUT = "org.drasalix.myopia.kotlin.framework.action.CANCEL_LOGOUT"
        const val ACTION_ACCEPT_PROTECTION = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_PROTECTION"
        const val ACTION_CANCEL_PROTECTION = "org.drasalix.myopia.kotlin.framework.action.CANCEL_PROTECTION"
        const val ACTION_ACCEPT_UNPROTECTION = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_UNPROTECTION"
        const val ACTION_CANCEL_UNPROTECTION = "org.drasalix.myopia.kotlin.framework.action.CANCEL_UNPROTECTION"
        const val ACTION_OPEN_APP = "org.drasalix.myopia.kotlin.framework.action.OPEN_APP"

        /**
         * Extras are not put on the intent directly but in a Bundle stored under this key, and
         * ARG_PROFILE and ARG_ACCOUNT are keys inside that Bundle.
         */
        const val ARG_BUNDLE_DATA = "org.drasalix.myopia.kotlin.framework.extra.ARG_BUNDLE_DATA"
        const val ARG_PROFILE = "element_id"
        const val ARG_ACCOUNT = "accountCode"
        const val ARG_CHILD_ID = "child_id"

        @JvmStatic //Se especifica @JvmStatic para que pueda ser accedido por el método desde java
        fun acceptReCalibration(context: Context, profileCode: Int) {
            val intent = Intent(context, IntentChooseService::class.java)
            intent.action = ACTION_ACCEPT_RECALIBRATION
            intent.putExtra(ARG_BUNDLE_DATA, Bundle().apply { putInt(ARG_PROFILE, profileCode) })
            context.startService(intent)
        }

        @JvmStatic
        fun acceptLogout(context: Context, profileCode: Int) {
            val intent = Intent(context, IntentChooseService::class.java)
            intent.action = ACTION_ACCEPT_LOGOUT
            intent.putExtra(ARG_BUNDLE_DATA, Bundle().apply { putInt(ARG_PROFILE, profileCode) })
            context.startService(intent)
        }
    }

    /**
     * Koin resolves the repository once, when the service instance is constructed, so a missing
     * UserRepository definition fails at creation rather than on the first intent.
     */
    private val userRepository: UserRepository =
        get()


    private fun handleAcceptRecalibration(profileCode: Int): Either<Failure, Unit> =
        userRepository.acceptRecalibration(profileCode)

    /**
     * Sets only the protection argument to ProtectionType.FULL.code and passes null for every
     * other optional field. On Either.Right it sends a "protectionFromPetition" broadcast with the
     * profile code as child_id. On failure it only logs, so no broadcast goes out.
     */
    private fun handleAcceptProtectionEnabled(accountCode: Int, profileCode: Int){
        val result = userRepository.editProfile(accountCode, profileCode, null,
            null, null, null, ProtectionType.FULL.code,
            null, null, null, null, null)
        if(result is Either.Right) {
            val intent = Intent("protectionFromPetition")
                .putExtra(ARG_CHILD_ID, profileCode)
            this.applicationContext.sendLocalBroadcast(intent)
        }else{
            Log.d("Protection petition", "Edit profile failed on Accept Protection Enabled")
        }
    }

    /**
     * Mirrors handleAcceptProtectionEnabled with ProtectionType.NONE.code, using the same
     * broadcast action and extra, so a receiver cannot tell which change succeeded from the intent
     * alone.
     */
    private fun handleAcceptProtectionDisabled(accountCode: Int, profileCode: Int){
        val result = userRepository.editProfile(accountCode, profileCode, null,
            null, null, null, ProtectionType.NONE.code,
            null, null, null, null, null)
        if(result is Either.Right) {
            val intent = Intent("protectionFromPetition")
                .putExtra(ARG_CHILD_ID, profileCode)
            this.applicationContext.sendLocalBroadcast(intent)
        }else{
            Log.d("Protection petition", "Edit profile failed on Accept Protection Disabled")
        }
    }



    private fun handleAcceptLogout(profileCode: Int) {
        userRepository.acceptLogout(profileCode)
    }

    /**
     * A null intent or an action not listed here matches no branch, so nothing happens.
     */
    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_ACCEPT_RECALIBRATION -> {
                // Because getInt has a default of 0, profile is null only when the whole Bundle is
                // absent. A Bundle without element_id yields 0, and 0 is passed to the handler.
                val profile = intent.getBundleExtra(ARG_BUNDLE_DATA)?.getInt(ARG_PROFILE, 0)
                // cancelOption runs before the null check, so it is called even when no Bundle
                // came with the intent.
                Notifications.cancelOption()
                if (profile != null)
                    handleAcceptRecalibration(profile)
            }
            ACTION_CANCEL_RECALIBRATION -> {
                Notifications.cancelOption()
            }
            ACTION_ACCEPT_LOGOUT -> {
                val profile = intent.getBundleExtra(ARG_BUNDLE_DATA)?.getInt(ARG_PROFILE, 0)
                Notifications.cancelOption()
                if (profile != null)
                    handleAcceptLogout(profile)
            }
            ACTION_CANCEL_LOGOUT -> {
                Notifications.cancelOption()
            }
            ACTION_ACCEPT_PROTECTION -> {
                val profile = intent.getBundleExtra(ARG_BUNDLE_DATA)?.getInt(ARG_PROFILE, 0)
                // Both values come from the same Bundle. If it exists but lacks accountCode,
                // account is 0 and the edit still runs with 0.
                val account = intent.getBundleExtra(ARG_BUNDLE_DATA)?.getInt(ARG_ACCOUNT, 0)
                Notifications.cancelOption()
                if (profile != null && account != null)
                    handleAcceptProtectionEnabled(account, profile)
            }
            ACTION_CANCEL_PROTECTION -> {
                Notifications.cancelOption()
            }
            ACTION_ACCEPT_UNPROTECTION -> {
                val profile = intent.getBundleExtra(ARG_BUNDLE_DATA)?.getInt(ARG_PROFILE, 0)
                val account = intent.getBundleExtra(ARG_BUNDLE_DATA)?.getInt(ARG_ACCOUNT, 0)
                Notifications.cancelOption()
                if (profile != null && account != null)
                    handleAcceptProtectionDisabled(account, profile)
            }
            ACTION_CANCEL_UNPROTECTION -> {
                Notifications.cancelOption()
            }
            // Abrir app
            ACTION_OPEN_APP -> {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context instead of an activity. Without it, startActivity throws.
                val intent = Intent(this.applicationContext, AccessActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }
}
