/*
 * Signs the current user out of the server and, when a Facebook session exists, out of Facebook
 * too, publishing progress through LiveData. The logout method sets Loading, reads identifiers
 * from shared preferences and runs the Logout use case on a background scope. Success broadcasts a
 * logout_requested intent and renders LogoutSuccessful with the captured values, while failure
 * goes to handleFailure.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.facebook.AccessToken
import com.facebook.login.LoginManager

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.user.Logout

class ProfileDetailActivityViewModel(
    val sharedPreferences: ServerSharedPreferencesManager,
    val logout: Logout
) : BaseViewModel(), KoinComponent {

    /**
     * Only this class writes states; observers get the read-only state property below.
     */
    private val _state = MutableLiveData<ScreenState<ProfileDetailActivityScreenState>>()
    val state: LiveData<ScreenState<ProfileDetailActivityScreenState>> get() = _state

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope's other children.
     */
    private var job: CompletableJob = SupervisorJob()
    /**
     * Dispatchers.Default runs the use case off the main thread.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.Default + job)

    fun logout(context: Context) {
        _state.value = ScreenState.Loading
        // Only the application context is kept, so a screen closed mid-request is not held, and
        // the logout still completes and is broadcast.
        val appContext = context.applicationContext
        // Identifiers are captured before execute runs, so the rendered state carries the values
        // read at this point; a missing account or parent profile falls back to 0 or an empty
        // secret.
        val profileId = sharedPreferences.currentProfileCode
        val accountId = sharedPreferences.userDataAccount?.code ?: 0
        val deviceId = sharedPreferences.userDeviceId
        val supervisorId = sharedPreferences.parentProfile?.code ?: 0
        val userCode = sharedPreferences.userDataAccount?.userCode ?: 0
        val userSecret = sharedPreferences.userDataAccount?.secret ?: String.empty()
        // Also end the Facebook session if one is active
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }
        // The Facebook sign-out above has already run, so it stays in effect even if this server
        // call fails.
        logout.execute({
            // Only the success branch broadcasts and renders; a failure leaves the state to
            // handleFailure.
            it.either(::handleFailure) {
                appContext.sendBroadcast(Intent("logout_requested"))
                _state.value = ScreenState.Render(
                    ProfileDetailActivityScreenState.LogoutSuccessful(
                        userCode,
                        userSecret,
                        profileId,
                        accountId,
                        deviceId,
                        supervisorId
                    )
                )
            }
        }, Logout.Params(sharedPreferences.userDeviceId), coroutineScope)
    }
}
