/*
 * View model for the access flow: it fetches the user session, walks through terms acceptance,
 * switches to a child profile and decides whether an update screen comes first. Each request runs
 * a use case on coroutineScope, and the result goes through either to handleFailure or to a
 * private handler. Most handlers push a ScreenState into _state, and handleSelectProfile also
 * posts an intent on broadcast. askTermsBeforeHandleUser must run before the terms handlers,
 * because they read uAccount. childUserAccess likewise stores profilecode and deviceInfo for
 * handleChildUserAccess to read later.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.IntentBroadcast
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess

class AccessActivityViewModel(
        selectProfile: SelectProfile,
        userAccess: UserAccess,
        obtainConditions: ObtainConditions,
        acceptTerms: AcceptTerms,
        private val professionalConfiguration: GetProfessionalConfiguration
) : BaseViewModel() {

    /**
     * Set by askTermsBeforeHandleUser and read by handleTerms and handleUser. While it is null,
     * those handlers render nothing.
     */
    var uAccount: UserAccount? = null

    private val _state: MutableLiveData<ScreenState<AccessScreenState>> = MutableLiveData()
    val state: LiveData<ScreenState<AccessScreenState>> get() = _state

    private val _broadcast: MutableLiveData<IntentBroadcast> = MutableLiveData()
    val broadcast: LiveData<IntentBroadcast> get() = _broadcast

    private val selectProfile: SelectProfile = selectProfile
    private val userAccess: UserAccess = userAccess
    private val obtainConditions: ObtainConditions = obtainConditions
    private val acceptTerms: AcceptTerms = acceptTerms

    /**
     * Parent of every use case started through coroutineScope, so cancelling it in onCleared stops
     * all of them at once.
     */
    private val job: CompletableJob = Job()
    val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    /**
     * Cached by childUserAccess for the asynchronous handleChildUserAccess. Until that call they
     * stay at 0 and empty.
     */
    private var profilecode = 0
    private var deviceInfo: String = String.empty()


    /**
     * Plain session fetch: it renders UserSessionObtained with false, while the terms paths pass
     * true.
     */
    fun session() {
        userAccess.execute(
                {
                    it.either(::handleFailure, ::handleSession)
                }
                , UserAccess.Params()
                , coroutineScope
        )
    }

    private fun handleSession(userAccount: UserAccount) {
        this._state.value = ScreenState.Render(AccessScreenState.UserSessionObtained(userAccount, false))
    }

    /**
     * Only writes shared preferences and emits no state. The stored account is later read as the
     * parent in handleChildUserAccess.
     */
    fun setChildAccountFromQR(userAccount: UserAccount) {
        App.sharedPreferencesManager.applicationType = ApplicationType.CHILD
        App.sharedPreferencesManager.userDataAccount = userAccount
    }

    /**
     * The values are stored before the request starts because the handler reads them only when the
     * result arrives. A second call before then overwrites them.
     */
    fun childUserAccess(profileCode: Int, deviceInfo: String) {
        this.profilecode = profileCode
        this.deviceInfo = deviceInfo
        _state.value = ScreenState.Loading
        userAccess.execute(
                {
                    it.either(::handleFailure, ::handleChildUserAccess)
                }
                , UserAccess.Params()
                , coroutineScope
        )
    }

    /**
     * Picks the first profile whose code equals profilecode. For example, with profilecode 7 and
     * account codes [3, 7, 7], the first 7 is chosen.
     */
    private fun handleChildUserAccess(userAccount: UserAccount) {
        val childAccount: Profile? = userAccount.accounts.firstOrNull { account ->
            account.code == profilecode
        }
        val parentAccount = App.sharedPreferencesManager.userDataAccount

        // If no profile matches the stored code, or no parent account is saved, a NullResult
        // failure ends the Loading state set in childUserAccess.
        if(childAccount != null && parentAccount != null){
            _state.value = ScreenState.Loading
            // Sends the parent's code, the matched child profile and the cached deviceInfo, with
            // lending to a disconnected child turned off.
            selectProfile.execute(
                    {
                        it.either(::handleFailure, ::handleSelectProfile)
                    }
                    , SelectProfile.Params(parentAccount.code, childAccount, deviceInfo, lendingToDisconnectedChild = false)
                    , coroutineScope
            )
        } else handleFailure(Failure.NullResult())

    }

    /**
     * returnParams is not read. The change-profile intent is posted on broadcast before the state
     * switches to ChildProfileLoaded.
     */
    private fun handleSelectProfile(returnParams: SelectProfile.ReturnParams) {
        val intent = Intent("broadcast_change_profile")
        _broadcast.value = IntentBroadcast(intent)
        _state.value = ScreenState.Render(AccessScreenState.ChildProfileLoaded)
    }

    /**
     * Only profileCode goes into the request parameters.
     */
    fun configuration(accountCode: Int, profileCode: Int) {
        professionalConfiguration.execute(
                {
                    it.either(::handleFailure, ::handleConfiguration)
                }
                , GetProfessionalConfiguration.Params(profileCode)
                , coroutineScope
        )
    }

    private fun handleConfiguration(configuration: ProfessionalConfiguration) {
        _state.value = ScreenState.Render(AccessScreenState.ShowConfiguration(configuration))
    }

    fun askTermsBeforeHandleUser(userAccount: UserAccount) {
        this.uAccount = userAccount
        // The current locale's language code is sent, with null as the second parameter.
        val currentLang = Localization.gcl().language
        obtainConditions.execute(
                {
                    it.either(::handleFailure, ::handleTerms)
                }
                , ObtainConditions.Params(currentLang, null)
                , coroutineScope
        )
    }

    private fun handleTerms(terms: Terms) {
        // An empty terms list leaves nothing to accept, so the flow goes straight to the session
        // with the flag true.
        if(terms.terms.isEmpty()){
            uAccount?.let {
                _state.value = ScreenState.Render(AccessScreenState.UserSessionObtained(it, true))
            }
        }else {
            _state.value = ScreenState.Render(AccessScreenState.ShowTerms(terms))
        }
    }

    fun handleAcceptTerms(termsList: JSONArray, finalitiesList: JSONArray, promotion: String, userCode: Int) {

        // With an empty termsList no request is made and the state does not change.
        if (termsList.length() > 0) {
            acceptTerms.execute(
                    {
                        it.either(::handleFailure, ::handleUser)
                    }
                    , AcceptTerms.Params(termsList, finalitiesList, promotion, userCode)
                    , coroutineScope
            )
        }
    }

    /**
     * The use case returns Unit, so the stored uAccount supplies the session to render.
     */
    private fun handleUser(nothing: Unit) {
        uAccount?.let {
            _state.value = ScreenState.Render(AccessScreenState.UserSessionObtained(it, true))
        }
    }

    fun checkAppVersion(packageInfo: PackageInfo) {
        // Decide the update screen shortly after start, on the main thread
        Handler(Looper.getMainLooper()).postDelayed({
            val longVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            // For example, a stored pending version of 42 against an installed 40 uses the
            // pendingUpdate string to choose the screen. A stored 40 against an installed 40 takes
            // the else branch.
            if (App.sharedPreferencesManager.pendingUpdateVersion > longVersionCode) {
                when (App.sharedPreferencesManager.pendingUpdate) {
                    "optional_update" -> _state.value = ScreenState.Render(AccessScreenState.OptionalUpdate)
                    "required_update" -> _state.value = ScreenState.Render(AccessScreenState.RequiredUpdate)
                    else -> _state.value = ScreenState.Render(AccessScreenState.NavigateToAccessFragment)
                }
            } else {
                // Once the installed version has caught up, the stored marker is cleared, so later
                // starts go straight to the access fragment.
                App.sharedPreferencesManager.pendingUpdateVersion = 0L
                App.sharedPreferencesManager.pendingUpdate = "no_pending_update"
                _state.value = ScreenState.Render(AccessScreenState.NavigateToAccessFragment)
            }
        }, 500L)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any use case still running for this model.
        job.cancel()
    }

    fun resetStates() {
        // Observers receive null, and a new observer then gets null instead of the last rendered
        // state.
        _state.value = null
    }
}
