/*
 * Runs a social login as a chain of asynchronous use cases. startAuth pulls an OAuth code and
 * state out of a callback string, and GetAccessToken exchanges that pair for a token.
 * SocialSignInCase turns the token into a UserAccount, whose first profile is stored and selected,
 * and then the professional configuration is fetched. Progress is published through state, which
 * starts at "Started Login" and becomes "200"/"Perfect" at the end, while the code/state pair goes
 * out through session and a profile-change intent through broadcast. A failure at any step goes to
 * handleFailure, and every step runs in coroutineScope, whose job is cancelled in onCleared.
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
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.GetAccessToken
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase

class LoginChildViewModel(
    private val getAccessToken: GetAccessToken,
    private val professionalConfiguration: GetProfessionalConfiguration,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager,
    private val selectProfile: SelectProfile,
    private val socialSignInCase: SocialSignInCase
) : BaseViewModel() {

    private val _state = MutableLiveData<ApprenderLoginState>()
    private val _session = MutableLiveData<ApprenderLoginState>()
    private val _tokenEntity = MutableLiveData<ApprenderToken>()
    private val _broadcast = MutableLiveData<IntentBroadcast>()

    private var userAccount: UserAccount? = null

    val state: LiveData<ApprenderLoginState>
        get() = this._state

    val session: LiveData<ApprenderLoginState>
        get() = this._session

    val tokenEntity: LiveData<ApprenderToken>
        get() = this._tokenEntity

    val broadcast: LiveData<IntentBroadcast>
        get() = this._broadcast

    var openURL = Intent(Intent.ACTION_VIEW)

    private val job = Job()
    /**
     * All use cases share this scope, so cancelling the single job stops any step still pending.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    private fun startAuth(indentData: String) {
        // Set UI to login state
        _state.value = ApprenderLoginState("-", "Started Login")
        // Prepare URL enter a callback
        val containingUrl: String = indentData.substring(0, 12)
        val tailUrl: String = indentData.substring(12, indentData.length)
        val uri = Uri.parse("$containingUrl?$tailUrl")

        // Retrieve code and state from URL
        val code: String? = uri.getQueryParameter("oauth_code")
        val state: String? = uri.getQueryParameter("state")

        // Store code and state as session data
        if (code != null && state != null) {
            val apprenderSessionData = ApprenderLoginState(code, state)
            _session.value = apprenderSessionData
        }
    }

    /**
     * Entry point. startAuth sets _session synchronously, so the null check below already sees the
     * new pair, or an older one, before the token request starts.
     */
    fun executeLoginApprender(indentData: String) {
        this.startAuth(indentData)
        if (this.session.value != null)
            this.getAccessToken()
    }

    private fun setUser(userAccount: UserAccount) {
        this.userAccount = userAccount

        // The first profile is used. An account without profiles yet, as for a first social
        // sign-in, has nothing to select.
        val profile: Profile = userAccount.accounts.getOrNull(0) ?: return handleFailure(Failure.NullResult())

        // The account must be stored before selectProfile runs, because selectProfile reads it
        // back from shared preferences.
        this.setAccount(userAccount)
        this.setProfile(profile)
        this.selectProfile(profile, DeviceCharacteristics.load().simpleJSON)
    }

    private fun setAccount(userAccount: UserAccount) {
        App.sharedPreferencesManager.userDataAccount = userAccount
    }

    private fun setProfile(profile: Profile) {
        App.sharedPreferencesManager.currentProfileCode = profile.code

        Utils.Log("Calling updateCurrentProfile from LoginChildViewModel")
        App.updateCurrentProfile(profile)
    }

    private fun selectProfile(profile: Profile, deviceInfo: String) {
        // With no stored account, selection is skipped silently and no failure is reported.
        val account = App.sharedPreferencesManager.userDataAccount ?: return
        val params = SelectProfile.Params(account.code, profile, deviceInfo, false)

        selectProfile.execute(
            {
                it.either(this::handleFailure) {
                    // Configuration is requested only after selection succeeds, so state reaches
                    // "200" only when every earlier step has succeeded.
                    _broadcast.value = IntentBroadcast(Intent("broadcast_change_profile"))
                    this.configuration(profile.code)
                }
            }, params, coroutineScope
        )
    }

    fun configuration(currentProfile: Int) {
        professionalConfiguration.execute(
            {
                // The loaded configuration itself is not kept; handleConfiguration only marks the
                // login as complete.
                it.either(this::handleFailure, ::handleConfiguration)
            },
            GetProfessionalConfiguration.Params(currentProfile),
            coroutineScope
        )
    }

    private fun handleConfiguration(professionalConfiguration: ProfessionalConfiguration) {
        val apprenderSessionData = ApprenderLoginState("200", "Perfect")
        _state.value = apprenderSessionData
    }

    private fun getAccessToken() {
        // Precondition: session must already be set, as executeLoginApprender ensures. Otherwise
        // `!!` throws.
        val code: String = _session.value!!.code
        val state: String = session.value!!.state

        getAccessToken.execute(
            {
                it.either(
                    this::handleFailure,
                    this::handleAccessToken
                )
            },
            GetAccessToken.Params(code, state),
            coroutineScope
        )
    }

    private fun handleAccessToken(token: ApprenderToken) {
        socialSignInCase.execute(
            {
                // The provider name "apprender" is sent together with the access token from the
                // previous step.
                it.either(this::handleFailure) {
                    handleUserObtained(it)
                }
            }, SocialSignInCase.Params("apprender", token.accessToken), coroutineScope
        )
    }

    private fun handleUserObtained(userAccount: UserAccount) {
        this.setUser(userAccount)
    }

    override fun onCleared() {
        super.onCleared()
        // This cancels any use case still running in coroutineScope, so no further LiveData
        // updates come from this cleared model.
        job.cancel()
    }
}
