/*
 * Runs the login flow: a password, Google or Facebook sign-in, then the server's terms, then
 * selecting or creating the parent profile, and finally a navigation event. Each entry point sets
 * Loading and records which social provider was used. It then runs a use case whose success lands
 * in askConditions. That stores the account in uAccount for the terms step, which continues to
 * handleUser. handleUser either selects the existing parent profile or creates one and selects it
 * once created. Every use case runs in coroutineScope, whose parent job is cancelled in onCleared,
 * and failures go to handleFailure.
 */
package org.drasalix.myopia.kotlin.presentation.login

import android.accounts.Account
import android.util.Log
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
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProfileType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfile
import org.drasalix.myopia.kotlin.domain.uc.user.FacebookSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.GoogleSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.RecoverPassword
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.presentation.access.NavigationScreenState

class LoginParentFragmentViewModel(
    private val signIn: SignIn,
    private val recoverPassword: RecoverPassword,
    private val googleSigninCase: GoogleSignInCase,
    private val selectProfile: SelectProfile,
    private val sharedPreferencesManager: ServerSharedPreferencesManager,
    private val obtainConditions: ObtainConditions,
    private val acceptTerms: AcceptTerms,
    private val createProfile: CreateProfile,
    private val facebookSignInCase: FacebookSignInCase
): BaseViewModel(){


    /**
     * Keeps the device JSON from createParentProfile until handleProfileCreated, because the
     * creation result does not carry it.
     */
    private var mDeviceInfo: String = String.empty()

    private val DELAY_CREATION_PROFILE = 4000L
    private val TAG = "LoginParentFragmentVM"
    /**
     * Nullable so that resetStates can clear it.
     */
    private val _state = MutableLiveData<ScreenState<LoginScreenState>?>()
    /**
     * Stays null until createParentProfile copies isSocialLogin into it; both navigation events
     * carry its current value.
     */
    internal var isSocialSignUp: String?=null

    private val _navigation = MutableLiveData<Event<NavigationScreenState>>()

    fun getState():LiveData<ScreenState<LoginScreenState>?>{
        return _state
    }

    fun getNavigation():LiveData<Event<NavigationScreenState>>{
        return _navigation
    }

    /**
     * Observers receive null here and must handle it.
     */
    fun resetStates(){
        _state.value = null
    }

    private val argGoogle = "google"
    private val argFacebook = "facebook"

    /**
     * Holds "google", "facebook" or null, and is set before the matching sign-in use case runs.
     */
    private var isSocialLogin: String?=null
    private var numberTermsAccepted = 0

    // user saved for action ACCEPT_TERMS
    var uAccount: UserAccount? = null
    /**
     * Parent job of coroutineScope; cancelling it in onCleared cancels every use case still
     * running.
     */
    private val job: CompletableJob = Job()
    /**
     * Read once at construction and sent with each conditions request.
     */
    private val lang: String = Locale.getDefault().language
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Shared success callback of all three sign-in paths.
     */
    internal fun askConditions(userAccount: UserAccount) {
        uAccount = userAccount
        obtainConditions.execute({ it.either(::handleFailure, ::handleTerms) }, ObtainConditions.Params(lang,null), coroutineScope)
    }

    /**
     * With an empty termsList no request is made and no state changes.
     */
    fun acceptTerms(termsList: JSONArray, finalitiesList: JSONArray, promotions:String,accountCode:Int) {
        if(termsList.length()>0)
            acceptTerms.execute({ it.either(::handleFailure, ::handleAcceptTerms) }, AcceptTerms.Params(termsList, finalitiesList,promotions,accountCode), coroutineScope)
    }

    internal fun handleAcceptTerms(unit: Unit) {
        Log.i(TAG,"Terms accepted")
    }

    /**
     * Example: if 3 terms were accepted locally and the server returns 3, each is sent with status
     * "1", no finalities and promotions "0". With 2 of 3, or 0 locally accepted, ShowTerms is
     * rendered instead. An empty terms list skips straight to handleUser.
     */
    internal fun handleTerms(terms: Terms) {
        numberTermsAccepted = sharedPreferencesManager.locallyAcceptedTerms
        if(terms.terms.isEmpty()) {
            if(uAccount!=null)
                handleUser(uAccount!!)
        }
        else {
            // every term was already accepted locally: send them as accepted
            if (numberTermsAccepted > 0 && (numberTermsAccepted==terms.terms.size)) {
                val termsArray = JSONArray()
                terms.terms.forEachIndexed { index, it ->
                    termsArray.put(JSONObject().put("id",it.id).put("status","1"))
                }

                // Without a stored account the terms cannot be sent for it, so they are shown to
                // the user.
                if(uAccount!=null)
                    acceptTerms.execute({ it.either(::handleFailure, ::handleAcceptTermsFromLocal) }, AcceptTerms.Params(termsArray, JSONArray(),"0",uAccount!!.code), coroutineScope)
                else
                    _state.value = ScreenState.Render(LoginScreenState.ShowTerms(terms))

            } else {
               _state.value = ScreenState.Render(LoginScreenState.ShowTerms(terms))
            }
        }
    }

    /**
     * After the local acceptance succeeds, the flow resumes exactly as if there had been no terms.
     */
    internal fun handleAcceptTermsFromLocal(unit:Unit){
        if(uAccount!=null)
            handleUser(uAccount!!)
    }

    /**
     * Clears isSocialLogin so that a profile created after this sign-in is not marked as a social
     * sign-up.
     */
    fun login(name: String, password: String) {
        _state.value = ScreenState.Loading
        isSocialLogin = null
        signIn.execute({ it.either(::handleFailure, ::askConditions) }, SignIn.Params(name, password), coroutineScope)
    }

    fun googleLogin(account: Account?) {

        _state.value = ScreenState.Loading
        isSocialLogin = argGoogle
        googleSigninCase.execute({ it.either(::handleFailure,::askConditions) }, GoogleSignInCase.Params(account=account), coroutineScope)

    }

    fun recoverPassword(email: String) {
        _state.value = ScreenState.Loading

        recoverPassword.execute({ it.either(::handleFailure, ::handleRecoverPassword) }, RecoverPassword.Params(email), coroutineScope)
    }

    internal fun handleRecoverPassword(unit: Unit) {
        _state.value = ScreenState.Render(LoginScreenState.PasswordRecovered)
    }

    /**
     * Picks the first account whose type id equals the parent type. If accounts exist but none is
     * a parent, it reports Failure.NullResult. If there are no accounts, it creates a parent
     * profile, and selection then happens in handleProfileCreated.
     */
    fun handleUser(userAccount: UserAccount) {
        val deviceCharacteristics = DeviceCharacteristics.load()
        val deviceInfo = deviceCharacteristics.simpleJSON
        if (!userAccount.accounts.isEmpty()) {
            val onlyParent = userAccount.accounts.firstOrNull { it.type?.id == ProfileType.PARENT.field }
            if(onlyParent!=null)
                selectProfile(userAccount, onlyParent, deviceInfo,false)
            else
                handleFailure(Failure.NullResult())
        }
        else {
            createParentProfile(userAccount, deviceInfo)
        }
    }

    /**
     * Runs only for users with no profiles, and records whether this sign-up came through a social
     * provider.
     */
    private fun createParentProfile(userAccount: UserAccount, deviceInfo: String) {
        mDeviceInfo = deviceInfo
        // googleLogin and facebookLogin set isSocialLogin, and password login clears it.
        isSocialSignUp = isSocialLogin
        // Default birth date, replaced when the stored birthYear is not "0": for example, "1980"
        // gives "1980/01/01".
        var birthDateString = "1995/05/15"
        sharedPreferencesManager.birthYear.also {
            if(it!="0")
                birthDateString = "${it}/01/01"
        }
        createProfile.execute({ it.either(::handleFailure,::handleProfileCreated)}, CreateProfile.Params(userAccount.firstname,birthDateString, Profile.DEFAULT_CREATION_GENDER,userAccount.avatar), coroutineScope)
    }

    /**
     * Checks only the first account of the result. If the result is empty, or that account's type
     * is missing (compared as 0L) or not the parent type, nothing is selected and no navigation is
     * emitted.
     */
    internal fun handleProfileCreated(returnParams: CreateProfile.ReturnParams) {
        if(!returnParams.userAccount.isEmpty()){
            val profile = returnParams.userAccount.accounts[0]
            if(profile.type?.id?:0L == ProfileType.PARENT.field)
                selectProfile(returnParams.userAccount,profile,mDeviceInfo,true)
        }
    }

    /**
     * isNewProfile picks the destination: true comes from handleProfileCreated, false from
     * handleUser.
     */
    private fun selectProfile(
        expectedUserAccount: UserAccount,
        expectedProfile: Profile,
        deviceInfo: String,
        isNewProfile:Boolean
    ) {
        selectProfile.execute({
            // A newly created profile leads to the visual test, and an existing one to the home
            // activity. Both carry isSocialSignUp.
            it.either(::handleFailure) {if(isNewProfile) _navigation.value = Event(NavigationScreenState.NavigateToWowVisualTest(isSocialSignUp))
                else  _navigation.value = Event(NavigationScreenState.NavigateToHomeActivity(expectedUserAccount,isSocialSignUp))
            }
        }, SelectProfile.Params(expectedUserAccount.code, expectedProfile, deviceInfo,false), coroutineScope)
    }

    private fun handleSelectUser(selectedProfile: SelectProfile.ReturnParams){
        val deviceId = selectedProfile.deviceId
    }
    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Marks the login as Facebook before signing in, so that a profile created afterwards records
     * it.
     */
    fun facebookLogin(currentAccessToken: AccessToken) {
        _state.value = ScreenState.Loading
        isSocialLogin = argFacebook
        facebookSignInCase.execute({ it.either(::handleFailure,::askConditions) }, FacebookSignInCase.Params(currentAccessToken), coroutineScope)
    }
}
