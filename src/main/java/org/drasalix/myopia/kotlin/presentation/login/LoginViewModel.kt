/*
 * Drives a social sign-in from an incoming login string through to a selected profile and its
 * loaded professional configuration. Each step is an asynchronous use case whose success handler
 * starts the next step: parse the string into a code and state, exchange them for a token, sign
 * in, store and select the first profile, then fetch its configuration. Every failure goes to
 * handleFailure. Progress is exposed through the state, session and broadcast LiveData, and all
 * use cases share one coroutine scope that is cancelled in onCleared.
 */
package org.drasalix.myopia.kotlin.presentation.login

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
import org.drasalix.myopia.kotlin.domain.models.ApprenderLoginState
import org.drasalix.myopia.kotlin.domain.models.ApprenderToken
import org.drasalix.myopia.kotlin.domain.models.IntentBroadcast
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.GetAccessToken
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase

class LoginViewModel(
        private val getAccessToken: GetAccessToken,
        private val professionalConfiguration: GetProfessionalConfiguration,
        private val serverSharedPreferencesManager: ServerSharedPreferencesManager,
        private val selectProfile: SelectProfile,
        private val socialSignInCase: SocialSignInCase
) : BaseViewModel() {

    /**
     * Reports progress: "Started Login" when parsing begins, and a "200"/"Perfect" pair once the
     * configuration has loaded.
     */
    private val _state       = MutableLiveData<ApprenderLoginState>()
    /**
     * Holds the parsed oauth_code and state. getAccessToken reads both values from it, so it must
     * be set first.
     */
    private val _session      = MutableLiveData<ApprenderLoginState>()
    private val _tokenEntity      = MutableLiveData<ApprenderToken>()

    private val _broadcast          = MutableLiveData<IntentBroadcast>()
    val state: LiveData<ApprenderLoginState>
        get() = _state

    val session: LiveData<ApprenderLoginState>
        get() = _session

    val tokenEntity: LiveData<ApprenderToken>
        get() = _tokenEntity

    val broadcast: LiveData<IntentBroadcast>
        get() = _broadcast

    private fun startAuth(indentData: String){
        _state.value = ApprenderLoginState("-","Started Login")

        // split after the 12-character scheme prefix
        val authPart = indentData.substring(0, 12)
        // Example: if the first 12 characters are followed by "oauth_code=abc&state=xyz", the
        // rebuilt URI yields code "abc" and state "xyz". Input shorter than 12 characters makes
        // substring throw.
        val finalPart = indentData.substring(12, indentData.length)
        val uri = Uri.parse( "$authPart?$finalPart")
        val code: String? = uri.getQueryParameter("oauth_code")
        val state: String? = uri.getQueryParameter("state")
                // Session is set only when both parameters are present; otherwise it keeps
                // whatever value it already had.
                if(code != null && state !=null)
                    _session.value = ApprenderLoginState(code,state)

    }

    private var terms: Terms? = null

    private lateinit var userAccount: UserAccount
    var openURL : Intent = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)

    private val job = Job()
    /**
     * Runs the use cases on the Default dispatcher, with job as the parent so that onCleared can
     * cancel all of them at once.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)


    /**
     * Entry point of the chain. LiveData's value setter updates _session immediately, so the null
     * check below sees what startAuth stored during this same call.
     */
    fun executeLoginApprender(indentData: String){
        startAuth(indentData)
        if(_session.value!=null)  getAccessToken()
    }

    private fun setUser(user: UserAccount) {
        userAccount = user
        // An account without profiles yet, as for a first social sign-in, has nothing to select.
        val profile: Profile = user.accounts.getOrNull(0) ?: return handleFailure(Failure.NullResult())
        // setAccount must run before selectProfile, because selectProfile reads the account back
        // from serverSharedPreferencesManager and does nothing if it is null.
        setAccount(user)
        setProfile(profile)

        val deviceCharacteristics: DeviceCharacteristics = DeviceCharacteristics.load()
        val deviceInfo: String = deviceCharacteristics.simpleJSON
        selectProfile(profile, deviceInfo)
    }
    private fun setAccount(userAccount: UserAccount) {
        serverSharedPreferencesManager.userDataAccount= userAccount
    }

    private  fun setProfile(profileEntity: Profile) {
        serverSharedPreferencesManager.currentProfileCode = profileEntity.code
        Utils.Log("Calling updateCurrentProfile from LoginViewModel")
        App.updateCurrentProfile(profileEntity)
    }
    private fun selectProfile(profile: Profile, deviceInfo: String) {
        // Sends the stored account's code, the chosen profile and the device JSON; a successful
        // result goes to handleSelectProfile.
        serverSharedPreferencesManager.userDataAccount?.let { userAccount->
            selectProfile.execute({ it.either(::handleFailure, ::handleSelectProfile) },
                    SelectProfile.Params(userAccount.code, profile, deviceInfo,false), coroutineScope)
        }

    }

    fun configuration(currentProfile: Int) {
        professionalConfiguration.execute({ it.either(::handleFailure, ::handleConfiguration) },
            GetProfessionalConfiguration.Params(currentProfile), coroutineScope)
    }
    private fun handleConfiguration(professionalConfiguration: ProfessionalConfiguration) {
        _state.value = ApprenderLoginState("200","Perfect")
    }
    fun launchThermsAndConditions() {
    }

    /**
     * Announces the profile change by broadcast, then loads the configuration for the same first
     * profile that setUser picked; an empty profile list skips this step.
     */
    private fun handleSelectProfile(returnParams: SelectProfile.ReturnParams) {
        _broadcast.value= IntentBroadcast(Intent("broadcast_change_profile"))
        val code = userAccount.accounts.getOrNull(0)?.code

        if(code != null){ configuration(code)}
    }

    /**
     * The !! assertions rely on this being called only from executeLoginApprender, after _session
     * has a value.
     */
    private fun getAccessToken(){
        val code = _session.value!!.code
        val state = session.value!!.state

        getAccessToken.execute({ it.either(::handleFailure, ::handleAccessToken) },
            GetAccessToken.Params(code,state), coroutineScope)
    }

    /**
     * Exchanges the access token for a user account, signing in with the provider name
     * "apprender".
     */
    private fun handleAccessToken(token: ApprenderToken) {
        socialSignInCase.execute({ it.either(::handleFailure, ::handleUserObtained) },
            SocialSignInCase.Params("apprender",token.accessToken),coroutineScope)
    }

    private fun handleUserObtained(userAccount: UserAccount){
        setUser(userAccount)
    }

    /**
     * Cancelling job stops any use case still running in coroutineScope, so no handler fires after
     * the view model is gone.
     */
    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

}
