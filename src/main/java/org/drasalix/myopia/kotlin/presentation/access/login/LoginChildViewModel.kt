/*
 * Runs the login steps and reports progress through LiveData. An incoming link string is split
 * into an OAuth code and state, which are published on session. A signed-in user account is saved
 * with its first profile as the current one, that profile is selected on the server, and then the
 * professional configuration is fetched. The state value becomes "200"/"Perfect" once the
 * configuration arrives. Every use case runs in one coroutine scope, and any failure goes to
 * handleFailure.
 */
package org.drasalix.myopia.kotlin.presentation.access.login

import android.content.Intent
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.domain.models.IntentBroadcast
import org.drasalix.myopia.kotlin.domain.models.LoginState
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase

class LoginChildViewModel(private val professionalConfiguration: GetProfessionalConfiguration,
                          private val  serverSharedPreferencesManager: ServerSharedPreferencesManager,
                          private val selectProfile: SelectProfile, private val socialSignInCase: SocialSignInCase) :

    BaseViewModel() {

    /**
     * Set only by setUser; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var userAccount: UserAccount
    /**
     * Moves from "-"/"Started Login" in startAuth to "200"/"Perfect" in handleConfiguration.
     */
    private val _state =  MutableLiveData<LoginState>()
    val state: LiveData<LoginState> get() = _state

    /**
     * Holds the OAuth code as the first LoginState field and the OAuth state as the second.
     */
    private val _session =  MutableLiveData<LoginState>()
    val session: LiveData<LoginState> get() = _session

    private val _tokenEntity =  MutableLiveData<String>()
    val tokenEntity: LiveData<String> get() = _tokenEntity

    /**
     * Internal rather than private, so other code in the module can post to it.
     */
    internal val _broadcast =  MutableLiveData<IntentBroadcast>()
    val broadcast: LiveData<IntentBroadcast> get() = _broadcast

    /**
     * Only the action is set here; no data Uri is attached in this class.
     */
    var openURL = Intent(Intent.ACTION_VIEW)

    /**
     * Cancelling this job in onCleared stops every use-case call started on coroutineScope.
     */
    private val job: CompletableJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    /**
     * The input must be at least 12 characters long, or substring throws. For example,
     * "0123456789aboauth_code=X&state=Y" becomes "0123456789ab?oauth_code=X&state=Y", which gives
     * code X and state Y.
     */
    private fun startAuth(indentData: String) {
        _state.setValue(LoginState("-", "Started Login"))
        // Insert a '?' after the first 12 characters so the rest parses as a query string
        val first = indentData.substring(0, 12)
        val second = indentData.substring(12, indentData.length)
        val newUri = Uri.parse("$first?$second")

        val code = newUri.getQueryParameter("oauth_code")
        val state = newUri.getQueryParameter("state")

        // If either parameter is missing, nothing reaches session and state stays at "Started
        // Login".
        if (code != null && state != null) {
            _session.setValue(LoginState(code, state))
        }

    }

    private fun setUser(user: UserAccount) {
        userAccount = user
        // Needs a non-empty accounts list whose first entry is a Profile; otherwise the indexing
        // or the cast throws.
        val profile = user.accounts[0] as Profile

        // The account must be stored first, because selectProfile reads it back from preferences
        // and does nothing if it is null.
        setAccount(user)
        setProfile(profile)
        selectProfile(profile, DeviceCharacteristics.load().simpleJSON)
    }

    //*************** Set Account, Profile, ect
    private fun setAccount(userAccount: UserAccount) {
        App.sharedPreferencesManager.userDataAccount = userAccount
    }

    private fun setProfile(profile: Profile) {
        App.sharedPreferencesManager.currentProfileCode = profile.code
        Utils.Log("Calling updateCurrentProfile from LoginChildViewModel")
        App.updateCurrentProfile(profile)
    }

    //********************* Select Profile to Login in Your Account
    private fun selectProfile(profile: Profile, deviceInfo: String) {

        val userAccount = App.sharedPreferencesManager.userDataAccount

        if (userAccount != null) {
            selectProfile.execute({
                // On success, it broadcasts the profile change and then chains on to the
                // configuration fetch.
                it.either(::handleFailure) {
                    _broadcast.value = IntentBroadcast(Intent("broadcast_change_profile"))
                    // Obtain ProfessionalConfiguration
                    configuration(profile.code)
                }
            }, SelectProfile.Params(userAccount.code, profile, deviceInfo, false), coroutineScope)
        }
    }

    //********************** Get Professional Configuration

    fun configuration(currentProfile: Int) {
        professionalConfiguration.execute({
            it.either(::handleFailure, ::handleConfiguration)
        }, GetProfessionalConfiguration.Params(currentProfile), coroutineScope)
    }

    /**
     * The configuration itself is not used; its arrival only marks the login as complete.
     */
    private fun handleConfiguration(professionalConfiguration: ProfessionalConfiguration) {
        _state.setValue(LoginState("200", "Perfect"))
    }

    /**
     * Starts the chain that runs sign-in, then setUser, then selectProfile, then configuration,
     * then handleConfiguration.
     */
    private fun handleAccessToken(token: String){
        socialSignInCase.execute({
            it.either(::handleFailure, ::handleUserObtained)
        }, SocialSignInCase.Params("apprender", token), coroutineScope)
    }

    private fun handleUserObtained(userAccount: UserAccount) {
        setUser(userAccount)
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
