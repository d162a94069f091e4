/*
 * Drives the sign-in screen. A Google or Facebook login runs its use case in an IO coroutine
 * scope, then fetches the terms for the device language. The terms are then shown, accepted
 * automatically from the locally stored count, or skipped when there are none, before moving on to
 * profile handling. Profile handling selects the account's parent profile, creating one first when
 * the account has no profiles, and posts a navigation event. Fields such as uAccount,
 * isSocialLogin and isSocialSignUp carry data between these asynchronous callbacks, and every use
 * case shares one job that onCleared cancels.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.accounts.Account
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.AccessToken
import java.util.Locale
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
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProfileType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.Term
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2
import org.drasalix.myopia.kotlin.domain.uc.user.FacebookSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.GoogleSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile

class AccessFragmentViewModel(private val googleSigninCase: GoogleSignInCase,
                              private val facebookSignInCase: FacebookSignInCase,
                              private val acceptTerms: AcceptTerms,
                              private val obtainConditions: ObtainConditions,
                              private val createProfile: CreateProfileV2,
                              private val selectProfile: SelectProfile,
                              private val sharedPreferencesManager: ServerSharedPreferencesManager

): BaseViewModel() {
    private var termsArrayList: ArrayList<Term>? = null

    var tokenState: String? = null

    private var termsAccepted: Boolean = false


    /**
     * Only this view model writes screen states; observers get the read-only state below.
     */
    private val _state: MutableLiveData<ScreenState<AccessFragmentScreenState>> =
            MutableLiveData()
    val state: LiveData<ScreenState<AccessFragmentScreenState>>
        get() = _state

    /**
     * Navigation targets are wrapped in Event and kept apart from screen state.
     */
    private val _navigation: MutableLiveData<Event<NavigationScreenState>> =
            MutableLiveData()
    val navigation: LiveData<Event<NavigationScreenState>>
        get() = _navigation

    var uAccount: UserAccount? = null
    var oauthCode: String? = null
    /**
     * Holds "google" or "facebook" from the login call, or "none" when profile handling starts
     * without either. It goes with the home navigation.
     */
    private var isSocialLogin: String? = null
    /**
     * Copied from isSocialLogin only when a parent profile is created or the first profile's
     * birthday is empty. It goes with the visual-test navigation.
     */
    private var isSocialSignUp: String? = null
    var facebookUtilsInitialized = false
    /**
     * Rebuilt from scratch on each automatic acceptance, so terms from an earlier call are never
     * sent again.
     */
    private var termsJsonArray: JSONArray = JSONArray()

    /**
     * Every use case gets coroutineScope, so cancelling this job in onCleared cancels their
     * pending work.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Read once at construction, so a later locale change does not alter the language of requested
     * terms.
     */
    private val lang: String = Locale.getDefault().language

    /**
     * Stores the count that userCheckTerms compares against the server's term list.
     */
    fun saveNumberOfTerms(numberOfTerms: Int){
        sharedPreferencesManager.saveLocallyAcceptedTerms(numberOfTerms)
    }

    /**
     * Loading is posted before the call. A successful sign-in continues in askConditions with the
     * returned account.
     */
    fun googleLogin(account: Account?) {
        _state.value = ScreenState.Loading
        isSocialLogin = "google"
        googleSigninCase.execute({ it.either(::handleFailure, ::askConditions) },
                GoogleSignInCase.Params(account = account), coroutineScope)

    }


    fun facebookLogin(token: AccessToken) {
        _state.value = ScreenState.Loading
        isSocialLogin = "facebook"
        facebookSignInCase.execute({ it.either(::handleFailure, ::askConditions) },
                FacebookSignInCase.Params(token = token), coroutineScope)
    }

    /**
     * Only renders the terms. Unlike askConditions, it stores no account and leads to no profile
     * step.
     */
    fun showTerms() {
        obtainConditions.execute({ it.either(::handleFailure, ::handleTerms) },
                ObtainConditions.Params(lang, null), coroutineScope)
    }

    /**
     * The account must be stored before the fetch, because userCheckTerms and
     * handleAcceptTermsFromLocal read it later.
     */
    internal fun askConditions(userAccount: UserAccount) {
        uAccount = userAccount
        obtainConditions.execute({ it.either(::handleFailure, ::userCheckTerms) },
                ObtainConditions.Params(lang, null), coroutineScope)
    }

    /**
     * Example: with 5 terms accepted locally, a list of 4 terms is sent as accepted, while a list
     * of 6 is shown to the user. A stored count of 0 always shows a non-empty list.
     */
    internal fun userCheckTerms(terms: Terms) {
        val numberOfLocallyTerms = sharedPreferencesManager.locallyAcceptedTerms

        if (terms.terms.isEmpty()){
            uAccount?.let { handleUser(it) }
        } else if (numberOfLocallyTerms > 0 && terms.terms.size <= numberOfLocallyTerms){
            // Terms already accepted on this device are sent as accepted without asking again
            termsJsonArray = JSONArray()
            // map is used only to append each term to termsJsonArray.
            terms.terms.map { it -> termsJsonArray.put(JSONObject()
                    .put("id",it.id)
                    .put("status","1")) }

            // Acceptance needs the account code, so without an account the terms are shown
            // instead.
            if (uAccount != null){
                acceptTerms.execute({ it.either(::handleFailure, ::handleAcceptTermsFromLocal)},
                        AcceptTerms.Params(
                                terms = termsJsonArray,
                                finalities = JSONArray(),
                                promotions = "0",
                                accountCode = uAccount!!.code
                        ), coroutineScope)
            } else {
                _state.value = ScreenState.Render(AccessFragmentScreenState.ShowTerms(terms))
            }
        } else {
            _state.value = ScreenState.Render(AccessFragmentScreenState.ShowTerms(terms))
        }
    }

    /**
     * After automatic acceptance succeeds, the flow continues exactly as if there had been no
     * terms.
     */
    internal fun handleAcceptTermsFromLocal(unit: Unit){
        uAccount?.let { handleUser(it) }
    }

    internal fun handleTerms(terms: Terms) {
        _state.value = ScreenState.Render(AccessFragmentScreenState.ShowTerms(terms))
    }

    internal fun handleAcceptTerms(unit: Unit) {

    }

    /**
     * An empty termsList sends no request at all.
     */
    fun acceptTerms(termsList : JSONArray, finalitiesList : JSONArray, promotion : String, userCode: Int){
        if (termsList.length() > 0) {
            acceptTerms.execute({ it.either(::handleFailure, ::handleAcceptTerms) },
                    AcceptTerms.Params(termsList,
                            finalitiesList,
                            promotion,
                            userCode)
                    , coroutineScope)
        }
    }

    /**
     * Creates a profile with fixed defaults, then selects the created account's first parent-type
     * profile with onRegister true. If the result has no parent profile, nothing further happens.
     */
    private fun createParentProfile(userAccount: UserAccount, deviceInfo: String) {
        createProfile.execute({
            it.either(::handleFailure) { createdAccount ->
                isSocialSignUp = isSocialLogin
                val profile = createdAccount.accounts.firstOrNull {
                    it.type?.id == ProfileType.PARENT.field
                }
                profile?.let {
                    selectProfile(createdAccount, profile, deviceInfo, true)
                } ?: Unit
            }
        }, CreateProfileV2.Params(
                name = userAccount.firstname,
                genre = Profile.DEFAULT_CREATION_GENDER,
                birthday = "1980/01/01",
                parentsSurvey = Profile.DEFAULT_CREATION_SURVEY
        ), coroutineScope)
    }

    /**
     * The home destination gets isSocialLogin, and the visual-test destination gets
     * isSocialSignUp.
     */
    internal fun selectProfile(userAccount: UserAccount, profile: Profile, device: String, onRegister:Boolean) {

        selectProfile.execute({
            it.either(::handleFailure) {

                // The onRegister flag alone picks the destination. The request itself always sends
                // lendingToDisconnectedChild = false.
                if (onRegister) {
                    _navigation.value = Event(NavigationScreenState.NavigateToWowVisualTest(
                            isSocialSignUp = isSocialSignUp
                    ))
                } else {
                    _navigation.value = Event(NavigationScreenState.NavigateToHomeActivity(
                            account = userAccount,
                            isSocialSignUp = isSocialLogin
                    ))
                }
            }
        }, SelectProfile.Params(
                accountCode = userAccount.code,
                profile = profile,
                deviceInfo = device,
                lendingToDisconnectedChild = false
        ), coroutineScope)
    }

    /**
     * An empty (not null) birthday on the first profile counts as an unfinished registration. For
     * example, "" leads to the visual test, while "2010/05/02" leads home. The profile selected is
     * the first parent-type one, which need not be that first profile.
     */
    fun handleUser(userAccount: UserAccount) {
        val deviceInfo = DeviceCharacteristics.load().simpleJSON
        if (userAccount.accounts.isNotEmpty()) {
            var onRegister = false
            val bDay = userAccount.accounts.first().birthday
            if (bDay != null && bDay.isEmpty()){
                // Keeps a "google" or "facebook" value and only fills a missing one.
                isSocialLogin = isSocialLogin ?: "none"
                isSocialSignUp = isSocialLogin
                onRegister = true
            }

            userAccount.accounts.firstOrNull {
                it.type?.id == ProfileType.PARENT.field
            }.let {
                // An account with profiles but none of parent type ends in a NullResult failure.
                if (it != null)
                    selectProfile(userAccount, it, deviceInfo, onRegister)
                else
                    handleFailure(Failure.NullResult())
            }
        } else {
            // An account with no profiles gets a new parent profile, which createParentProfile
            // then selects.
            isSocialLogin = isSocialLogin ?: "none"
            createParentProfile(userAccount, deviceInfo)
        }
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
