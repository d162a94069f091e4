/*
 * Backs the home screen: it runs account, profile and lending use cases and turns their results
 * into screen states on three LiveData streams (home state, profile list and QR payload). Every
 * use case gets the same coroutineScope, which rests on one SupervisorJob that onCleared cancels,
 * so no work outlives the ViewModel. Results come back through either callbacks that go to
 * handleFailure or to a handler that sets the matching ActivityHomeScreenState. Per-profile
 * archive data is fetched concurrently and then posted one profile at a time on the main
 * dispatcher.
 */
package org.drasalix.myopia.kotlin.presentation.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.parse.ParsePush

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProfileType
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.profile.DeleteProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileDataSync
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceStart
import org.drasalix.myopia.kotlin.domain.uc.user.Logout
import org.drasalix.myopia.kotlin.domain.uc.user.SendUrlCampaign
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.presentation.qr.QRState

class ActivityHomeViewModel(private val logout: Logout,
                            private val userAccess: UserAccess,
                            private val userData: GetProfileDataSync,
                            private val deleteProfile: DeleteProfile,
                            private val profileEdit: EditProfile,
                            private val sendUrlCampaign: SendUrlCampaign,
                            private val lendDeviceToChild: LendDeviceStart
): BaseViewModel(), KoinComponent{

    /**
     * Holds the accounts exactly as stored, in their original order; the reordered list is used
     * only to request archive data.
     */
    private val _profilesList = MutableLiveData<List<Profile>>()
    private val _stateHome = MutableLiveData<ScreenState<ActivityHomeScreenState>>()
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings, so one failed
     * profile fetch does not stop the others.
     */
    private var job = SupervisorJob()
    private var coroutineScope = CoroutineScope(Dispatchers.Default + job)

    private val _hash = MutableLiveData<ScreenState<QRState>>()

    /**
     * The flag is set only in handleUrlCampaign, after a successful send, so a failed or skipped
     * send is attempted again the next time this ViewModel is created.
     */
    init {
        if(!App.sharedPreferencesManager.urlReferrerSent)
            sendUrlCampaign()
    }

    /**
     * Returns the mutable stream itself, so callers can also write to it.
     */
    fun getProfilesList(): MutableLiveData<List<Profile>> {
        return _profilesList
    }

    fun getStateHome() : LiveData<ScreenState<ActivityHomeScreenState>> {
        return _stateHome
    }

    fun getHash(): LiveData<ScreenState<QRState>> {return _hash}

    /**
     * Does nothing if there is no stored account or its accounts list is null.
     */
    fun updateProfileListWithData(){
        App.sharedPreferencesManager.userDataAccount?.let {
            it.accounts?.let {
                accounts ->
                _profilesList.value = accounts
                getArchiveData(reorderProfilesForDisplay(accounts))
            }
        }
    }

    /**
     * Skipped when no campaign URL is stored; the event name sent with it is fixed.
     */
    private fun sendUrlCampaign() {
        App.sharedPreferencesManager.urlCampaign?.let {
            val params = SendUrlCampaign.Params("CREATE_ACCOUNT", it)
            sendUrlCampaign.execute({ result -> result.either(::handleFailure, ::handleUrlCampaign) }, params, coroutineScope)
        }
    }

    private fun handleUrlCampaign(it: Unit) {
        App.sharedPreferencesManager.urlReferrerSent = true
    }

    /**
     * Retries only once: a second network failure, or any other failure on the first try, goes to
     * handleFailure.
     */
    fun session(){
        userAccess.execute({ result ->
            result.either({ failure ->
                // A network failure gets one more attempt
                if (failure is Failure.NetworkConnection)
                    userAccess.execute({ retry -> retry.either(::handleFailure, ::handleSession) }, UserAccess.Params(), coroutineScope)
                else
                    handleFailure(failure)
            }, ::handleSession)
        }, UserAccess.Params(), coroutineScope)
    }

    private fun handleSession(userAccount: UserAccount){
        _stateHome.value = ScreenState.Render(ActivityHomeScreenState.ShowCurrentProfile(userAccount))
    }

    /**
     * Each profile gives exactly one update, since a result is either Left or Right; updates
     * follow the input profile order because awaitAll keeps the order of its list.
     * timeDataConstant defaults to 0 and is passed unchanged into each request.
     */
    private fun getArchiveData(profiles: List<Profile>, timeDataConstant:Int = 0) {

        coroutineScope.launch {
            getProfileDataAsync(profiles, timeDataConstant).forEach {
                when (it.first) {
                    is Either.Left -> {
                        // The LiveData value is set here, so the work switches to the main
                        // dispatcher before writing.
                        withContext(Dispatchers.Main) {
                            handleFailure((it.first as Either.Left).a)
                        }
                    }
                    else -> {}
                }
                when (it.first) {
                    is Either.Right -> {
                        withContext(Dispatchers.Main) {
                            _stateHome.value = ScreenState.Render(ActivityHomeScreenState.ShowProfileHabitsData(it.second, (it.first as Either.Right).b))
                        }
                    }
                    else -> {}
                }

            }
        }
    }

    /**
     * withContext does not return until every async started inside it has finished, so the calls
     * run concurrently but all are complete before awaitAll, which only collects them in order. If
     * one async throws, withContext fails and its siblings are cancelled.
     */
    private suspend fun getProfileDataAsync(
        profiles: List<Profile>,
        timeDataConstant: Int
    ): List<Pair<Either<Failure, ArchiveData>, Profile>> {
        val l = mutableListOf<Deferred<Pair<Either<Failure, ArchiveData>, Profile>>>()
        withContext(Dispatchers.Default){
            profiles.forEach {l.add(async { Pair(userData.execute(GetProfileDataSync.Params(it.code,timeDataConstant)), it) }) }

        }
        return l.awaitAll()
    }

    /**
     * Only parent profiles subscribe. The "d" channel name is built from a fresh random UUID, so
     * each call subscribes to a different channel. The "u" channel is added only when a stored
     * account exists. Success is logged and nothing is done on failure.
     */
    fun subscribeMyAccount() {
        if (App.currentProfile.isParentProfile) {

            ParsePush.subscribeInBackground("drasalix").onSuccess {
                Log.i("Subscribe to drasalix", "SUCCESS")
            }

            val pUUID = UUID.randomUUID().toString()
            ParsePush.subscribeInBackground("d$pUUID").onSuccess {
                Log.i("Subscribe to d$pUUID", "SUCCESS")
            }

            App.sharedPreferencesManager.userDataAccount?.let { userAcc ->
                ParsePush.subscribeInBackground("u${userAcc.code}").onSuccess {
                    Log.i("Subscribe to u${userAcc.code}", "SUCCESS")
                }
            }
        }
    }

    /**
     * Loading is shown first. Until the use case answers, the only other change comes from
     * handleFailure.
     */
    fun logout(context: Context){
        _stateHome.value = ScreenState.Loading
        // Values read up front for the Logout screen state
        val currentProfileCode = App.sharedPreferencesManager.currentProfileCode
        // Missing account data defaults to 0, or to an empty secret, so the Logout state always
        // gets non-null values.
        val userAccountCode = App.sharedPreferencesManager.userDataAccount?.code ?:0
        val userDeviceId = App.sharedPreferencesManager.userDeviceId
        val supervisorId = App.sharedPreferencesManager.parentProfile?.code ?:0
        val userCode = App.sharedPreferencesManager.userDataAccount?.userCode ?:0
        val userSecret = App.sharedPreferencesManager.userDataAccount?.secret ?: String.empty()

        // The Facebook session is logged out only if a token exists, and this happens before the
        // server-side logout, whatever its outcome.
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut()

        // On success, the analytics event, the "logout_requested" broadcast and then the Logout
        // render happen in that order; the render carries the values captured above.
        logout.execute({ result -> result.either(::handleFailure,
               { App.firebaseAnalytics?.logEvent("logout", Bundle())
                 context.sendBroadcast(Intent("logout_requested"))
                 _stateHome.value = ScreenState.Render(ActivityHomeScreenState.Logout(
                                                                                userCode,
                                                                                userSecret,
                                                                                currentProfileCode,
                                                                                userAccountCode,
                                                                                userDeviceId,
                                                                                supervisorId))}) }
                , Logout.Params(userDeviceId), coroutineScope)
    }

    /**
     * Cancelling the job stops every coroutine launched through coroutineScope, including use case
     * calls still running.
     */
    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Fields are joined with dots in a different order from the parameters: userCode 12, secret
     * "s", start 100, end 200 and profile 3 give "12.s.3.100.200". The string is put into the QR
     * state as is.
     */
    fun buildChildHash(userCode: Int, userSecret: String, timeStart: Long, timeEnd: Long, profileCode: Int) {
        val hash = "$userCode.$userSecret.$profileCode.$timeStart.$timeEnd"
        _hash.value = ScreenState.Render(QRState.ShowQRChild(hash))
    }

    /**
     * The Render on success carries the code returned by the use case, not the code read from
     * mProfile.
     */
    fun deleteChild(mProfile: Profile){
        _stateHome.value = ScreenState.Loading
        deleteProfile.execute({ result -> result.either(::handleFailure, ::handleProfileDeleted) }, DeleteProfile.Params(mProfile.code), coroutineScope)
    }

    /**
     * Parents come first, then children, each group keeping its input order. Profiles with a null
     * type or any other type id are dropped, so [C1, P1, X, C2] becomes [P1, C1, C2].
     */
    fun reorderProfilesForDisplay(listProfiles: List<Profile>): List<Profile> {
        val orderedListProfiles: MutableList<Profile> = mutableListOf()
        //First add all Parent Profiles
        val parentsProfiles = mutableListOf<Profile>()
        listProfiles.forEach{
            if(it.type?.id == ProfileType.PARENT.field)
                parentsProfiles.add(it)
        }
        orderedListProfiles.addAll(parentsProfiles)

        //Secondly add all Child Profiles
        val childrenProfiles = mutableListOf<Profile>()
        listProfiles.forEach{
            if(it.type?.id == ProfileType.CHILD.field)
                childrenProfiles.add(it)
        }
        orderedListProfiles.addAll(childrenProfiles)

        return orderedListProfiles
    }

    /**
     * Defaults to the current profile and does nothing when the profile is null. Only the
     * protection field is filled in the edit params. A failure renders OnPutProtectionError
     * instead of going through handleFailure.
     */
    fun putProtection(protectionType: ProtectionType, profile: Profile? = App.currentProfile) {
        if(profile != null) {
            profileEdit.execute({ result ->
                result.either({
                                _stateHome.value =
                                    ScreenState.Render(ActivityHomeScreenState.OnPutProtectionError)
                            },
                            {
                                _stateHome.value =
                                    ScreenState.Render(ActivityHomeScreenState.OnPutProtectionSuccess)
                            }) }, EditProfile.Params(
                    App.currentUserAccount.userCode,
                    profile,
                    null,
                    null,
                    null,
                    null,
                    Field(protectionType.code),
                    null,
                    null,
                    null,
                    null
                ), coroutineScope
            )
            // Loading is set after execute is called, so it relies on the result arriving later to
            // replace it.
            _stateHome.value = ScreenState.Loading
        }
    }

    private fun handleProfileDeleted(profileDeletedCode: Int) {
        _stateHome.value = ScreenState.Render(ActivityHomeScreenState.OnChildProfileDeleted(profileDeletedCode))
    }

    fun lendDeviceToChild(childProfile: Profile, lendingTimeMinutes: Int) {
        // Sends the device characteristics JSON along with the child profile and the lending time
        // in minutes.
        lendDeviceToChild.execute({ result -> result.either(::handleFailure, ::handleDeviceLending) }, LendDeviceStart.Params(childProfile, lendingTimeMinutes, DeviceCharacteristics.load().simpleJSON), coroutineScope)
        _stateHome.value = ScreenState.Loading
    }

    /**
     * The duration shown comes from the use case result, not from the lendingTimeMinutes that was
     * requested.
     */
    private fun handleDeviceLending(returnParams : LendDeviceStart.ReturnParams) {
        _stateHome.value = ScreenState.Render(ActivityHomeScreenState.LendingDeviceStarted(returnParams.profileCode, returnParams.lendingDurationMinutes))
    }
}
