/*
 * Runs the email sign-in flow for the login screen. A successful sign-in fetches the terms for the
 * device language, then either accepts them automatically, shows them to the user, or moves on to
 * profile handling. Profile handling selects the existing parent profile, or creates one and then
 * selects it, and finally posts a navigation event that differs for new and existing profiles.
 * Every use case runs in one IO scope bound to a single job, and results reach the UI through the
 * state and navigation LiveData. Password recovery is a separate path that goes from Loading to
 * Render.
 */
package org.drasalix.myopia.kotlin.presentation.access.login

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Event
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProfileType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfile
import org.drasalix.myopia.kotlin.domain.uc.user.RecoverPassword
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.presentation.access.NavigationScreenState
import java.util.Locale

class EmailLoginFragmentViewModel(
    private val signIn: SignIn,
    private val recoverPassword: RecoverPassword,
    private val selectProfile: SelectProfile,
    private val sharedPreferencesManager: ServerSharedPreferencesManager,
    private val obtainConditions: ObtainConditions,
    private val acceptTerms: AcceptTerms,
    private val createProfile: CreateProfile
) : BaseViewModel() {
    /**
     * Holds the signed-in account from askConditions so later terms and profile steps can continue
     * with it; it stays null until sign-in succeeds.
     */
    var uAccount: UserAccount? = null
    private val DELAY_CREATION_PROFILE: Long = 4000
    private val TAG = "LoginParentFragmentVM"
    private val _state = MutableLiveData<ScreenState<LoginScreenState>>()
    private val _navigation = MutableLiveData<Event<NavigationScreenState>>()
    private var job: CompletableJob = Job()
    /**
     * Every use case shares this job, so cancelling it in onCleared stops all pending calls
     * together.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Carries the device JSON from createParentProfile to handleProfileCreated, because the
     * creation callback does not receive it.
     */
    private var mDeviceInfo = String.empty()
    private var numberTermsAccepted = 0
    /**
     * Read once at construction, so a later locale change does not alter the terms language
     * requested.
     */
    private val lang = Locale.getDefault().language

    val state: LiveData<ScreenState<LoginScreenState>>
        get() = _state

    val navigation: LiveData<Event<NavigationScreenState>>
        get() = _navigation

    fun resetStates() {
        // Observers receive null after this call and must handle it.
        _state.value = null
    }

    private fun askConditions(userAccount: UserAccount) {
        uAccount = userAccount
        // The second parameter is always null in this flow.
        obtainConditions.execute(
            { it.either(::handleFailure, ::handleTerms) },
            ObtainConditions.Params(lang, null), coroutineScope
        )
    }

    fun acceptTerms(termsList: JSONArray, finalitiesList: JSONArray, promotions: String, accountCode:Int) {
         // An empty terms array sends no request and changes no state.
         if (termsList.length()>0) {
            acceptTerms.execute(
                { it.either(::handleFailure, ::handleAcceptTerms) },
                AcceptTerms.Params(termsList, finalitiesList, promotions, accountCode), coroutineScope
            )
        }
    }

    private fun handleAcceptTerms(nothing: Unit) {
        // Only logs the result; it triggers no state or navigation change.
        Log.i(TAG, "Terms accepted")
    }

    private fun handleTerms(terms: Terms) {
        numberTermsAccepted = sharedPreferencesManager.locallyAcceptedTerms
        // There are three cases. With no terms, the flow goes straight to profile handling. If the
        // locally stored count is positive and equals the server count, every term is accepted
        // with status "1", no finalities and promotions "0". Otherwise the terms are shown. For
        // example, with 3 terms and 3 stored the terms are accepted automatically; with 3 terms
        // and 2 stored, ShowTerms is rendered.
        if (terms.terms.isEmpty()) {
            uAccount?.let { handleUser(it) }
        } else if (numberTermsAccepted > 0 && numberTermsAccepted == terms.terms.size) {
            val termsList = JSONArray()
            terms.terms.map {
                termsList.put(JSONObject().put("id", it.id).put("status", "1"))
            }
            // Without a stored account the auto-accept has no account code, so the terms are shown
            // instead.
            if (uAccount != null) {
                acceptTerms.execute(
                    { it.either(::handleFailure, ::handleAcceptTermsFromLocal) },
                    AcceptTerms.Params(termsList, JSONArray(), "0", uAccount!!.code), coroutineScope
                )
            } else {
                _state.value = ScreenState.Render(LoginScreenState.ShowTerms(terms))
            }
        } else {
            _state.value = ScreenState.Render(LoginScreenState.ShowTerms(terms))
        }
    }

    private fun handleAcceptTermsFromLocal(nothing: Unit) {
        // Continues to profile handling only after the server has confirmed the automatic
        // acceptance.
        uAccount?.let { handleUser(it) }
    }

    fun login(name: String, password: String) {
        // Loading is posted before the request. On failure, handleFailure runs; on success,
        // askConditions runs.
        _state.value = ScreenState.Loading
        signIn.execute({ it.either(::handleFailure, ::askConditions) }, SignIn.Params(name, password), coroutineScope)
    }

    fun recoverPassword(email: String) {
        _state.value = ScreenState.Loading
        recoverPassword.execute({ it.either(::handleFailure, ::handleRecoverPassword) }, RecoverPassword.Params(email), coroutineScope)
    }

    private fun handleRecoverPassword(nothing: Unit) {
        _state.value = ScreenState.Render(LoginScreenState.PasswordRecovered)
    }

    /**
     * Selects the first account whose type id matches the parent field. If accounts exist but none
     * is a parent, a NullResult failure is raised. If the list is empty, a parent profile is
     * created.
     */
    fun handleUser(userAccount: UserAccount) {

        val deviceCharacteristics = DeviceCharacteristics.load().getSimpleJSON()

        if (userAccount.accounts.isNotEmpty()) {
            userAccount.accounts.firstOrNull { it.type?.id == ProfileType.PARENT.field }
                ?.let { selectProfile(userAccount, it, deviceCharacteristics, false) } ?: run {
                handleFailure(Failure.NullResult())
            }
        } else {
            createParentProfile(userAccount, deviceCharacteristics)
        }
    }

    private fun createParentProfile(userAccount: UserAccount, deviceInfo: String) {
        mDeviceInfo = deviceInfo
        val birthYear = sharedPreferencesManager.birthYear
        // A stored year of "0" falls back to a fixed date. Any other value becomes January 1st of
        // that year, so "2010" becomes "2010/01/01".
        val birthText = if (birthYear == "0") {
            "1995/05/15"
        } else {
            "$birthYear/01/01"
        }

        this.createProfile.execute(
            { it.either(::handleFailure, ::handleProfileCreated) },
            CreateProfile.Params(
                userAccount.firstname,
                birthText,
                Profile.DEFAULT_CREATION_GENDER,
                userAccount.avatar
            ),
            coroutineScope
        )
    }

    private fun handleProfileCreated(returnValue: CreateProfile.ReturnParams){
        // Only the first returned account is checked. A null type counts as 0L, and a non-parent
        // type ends the flow silently with no state change.
        if (!returnValue.userAccount.isEmpty()) {
            val profile = returnValue.userAccount.accounts[0] as Profile
            if (profile.type?.id ?: 0L == ProfileType.PARENT.field) {
                selectProfile(returnValue.userAccount, profile, mDeviceInfo, true)
            }
        }
    }

    private fun selectProfile(
        userAccount: UserAccount,
        profile: Profile,
        deviceCharacteristics: String,
        onRegister: Boolean
    ) {
        selectProfile.execute(
            {
                // A newly created profile (onRegister true) leads to the visual test. An existing
                // profile leads to the home activity with the account. Both events carry "email".
                it.either(::handleFailure) {
                    if (onRegister) {
                        _navigation.value = Event(NavigationScreenState.NavigateToWowVisualTest("email"))
                    } else {
                        _navigation.value = Event(
                            NavigationScreenState.NavigateToHomeActivity(userAccount, "email")
                        )
                    }
                }
            }, SelectProfile.Params(userAccount.code, profile, deviceCharacteristics, false),
            coroutineScope
        )

    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job also cancels the scope used by every pending use case.
        job.cancel()
    }
}
