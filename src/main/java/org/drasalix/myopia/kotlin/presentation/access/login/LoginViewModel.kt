/*
 * Holds the login flow's state for the screen and drives a chain of use cases. An access token
 * goes to the social sign-in case, the returned account is stored in the shared-preferences
 * manager and the app, and its first profile is selected. After that the professional
 * configuration is requested, ending with state "200". Failures at any step go to handleFailure.
 * The userAccount field carries the signed-in account from setUser to handleSelectProfile, and
 * every use case runs on one coroutine scope that onCleared cancels.
 */
package org.drasalix.myopia.kotlin.presentation.access.login

import android.content.Intent
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.IntentBroadcast
import org.drasalix.myopia.kotlin.domain.models.LoginState
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase

class LoginViewModel constructor(
    private val professionalConfiguration: GetProfessionalConfiguration,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager,
    private val selectProfile: SelectProfile,
    private val socialSignInCase: SocialSignInCase
) : BaseViewModel() {

    /**
     * _state reports progress: "-" when a login starts and "200" once the configuration is loaded.
     */
    private val _state: MutableLiveData<LoginState> = MutableLiveData()
    /**
     * _session only ever holds the oauth_code and state pair parsed in startAuth.
     */
    private val _session: MutableLiveData<LoginState> = MutableLiveData()
    private val _tokenEntity: MutableLiveData<String> = MutableLiveData()
    private val _broadcast: MutableLiveData<IntentBroadcast> = MutableLiveData()

    private var terms: Terms? = null
    /**
     * Assigned in setUser; handleSelectProfile reads it, which is only reached after setUser has
     * run.
     */
    private lateinit var userAccount: UserAccount


    /**
     * A browsable VIEW intent with no data set here, so callers must set a URI before starting it.
     */
    var openURL: Intent = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)

    val state : LiveData<LoginState>
        get() = _state

    val session : LiveData<LoginState>
        get() = _session

    val tokenEntity : LiveData<String>
        get() = _tokenEntity

    val broadcast : LiveData<IntentBroadcast>
        get() = _broadcast

    /**
     * The parent of every coroutine the use cases launch in coroutineScope, so cancelling it stops
     * them all.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)


    private fun startAuth(indentData : String){
        _state.value = LoginState("-", "Started Login")
        // The first 12 characters are the base and the rest is the query, e.g.
        // "abcdefghijklstate=s&oauth_code=c" becomes "abcdefghijkl?state=s&oauth_code=c"; input
        // shorter than 12 characters makes substring throw.
        val url = indentData.substring(0,12)
        val params = indentData.substring(12, indentData.length)

        val parsedData = "$url?$params"
        val uri = Uri.parse(parsedData)
        val oauthCode = uri.getQueryParameter("oauth_code")
        val state = uri.getQueryParameter("state")
        // The session is only emitted when both parameters are present; otherwise only the
        // "Started Login" state is left.
        if(oauthCode != null && state != null) {
            _session.value = LoginState(oauthCode, state)
        }
    }

    fun launchThermsAndConditions(){
    }

    private fun setUser(user: UserAccount){
        // Assigned before the early return so the field is set even when the account has no
        // profiles.
        this.userAccount = user
        // An account without profiles yet, as for a first social sign-in, has nothing to select.
        val profile : Profile = user.accounts.getOrNull(0) ?: return handleFailure(Failure.NullResult())
        this.setAccount(user)
        this.setProfile(profile)
        val simpleJSON : String = DeviceCharacteristics.load().simpleJSON
        this.selectProfile(profile, simpleJSON)
    }

    private fun setAccount(userAccount : UserAccount){
        this.serverSharedPreferencesManager.userDataAccount = userAccount
    }

    private fun setProfile(profile: Profile){
        this.serverSharedPreferencesManager.currentProfileCode = profile.code
        Utils.Log("Calling updateCurrentProfile from LoginViewModel")
        App.updateCurrentProfile(profile)
    }

    private fun selectProfile(profile: Profile, deviceInfo : String){
        // Reads back the account that setAccount just stored; if the manager returns null, no
        // request is made and nothing further is emitted.
        val userAccount = serverSharedPreferencesManager.userDataAccount
        if (userAccount != null) {
            this.selectProfile.execute({
                it.either(::handleFailure, ::handleSelectProfile)
            }, SelectProfile.Params(userAccount.code , profile, deviceInfo, false), coroutineScope)
        }
    }

    fun configuration(currentProfile : Int){
        professionalConfiguration.execute({
            it.either(::handleFailure, ::handleConfiguration)
        }, GetProfessionalConfiguration.Params(currentProfile), coroutineScope)
    }

    private fun handleConfiguration(professionalConfiguration: ProfessionalConfiguration){
        _state.value = LoginState("200", "Perfect")
    }

    private fun handleSelectProfile(returnParams : SelectProfile.ReturnParams){
        _broadcast.value = IntentBroadcast(Intent("broadcast_change_profile"))
        // Uses the code of the account's first profile; if the list is empty, the broadcast is
        // still sent but no configuration is loaded.
        configuration(userAccount.accounts.getOrNull(0)?.code ?: return)
    }

    private fun handleAccessToken(token : String){
        socialSignInCase.execute({
            it.either(::handleFailure, ::handleUserObtained)
        }, SocialSignInCase.Params("apprender", token), coroutineScope)
    }

    private fun handleUserObtained(userAccount : UserAccount){
        this.setUser(userAccount)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels pending use-case work so no callbacks reach this view model after it is cleared.
        job.cancel()
    }
}
