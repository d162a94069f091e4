/*
 * Drives the sign-up screen: each public action first publishes Loading, then passes its
 * parameters and the shared coroutine scope to a use case. The use case's result is split by
 * either into the inherited failure handler or a private handler that publishes a Render state.
 * Observers read states through getState, which exposes the mutable holder only as read-only
 * LiveData. The scope runs on the IO dispatcher and is tied to one job, so cancelling that job in
 * onCleared stops any request still in flight.
 */
package org.drasalix.myopia.kotlin.presentation.signup

import android.accounts.Account
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.user.GoogleSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.SignUp

class SignUpFragmentViewModel(
    private val signUp: SignUp,
    private val obtainConditions: ObtainConditions,
    private val acceptTerms: AcceptTerms,
    private val googleSignInCase: GoogleSignInCase
) : BaseViewModel() {

    private val _state = MutableLiveData<ScreenState<SignUpScreenState>>()
    /**
     * Parent job of coroutineScope; cancelling it cancels every coroutine started through that
     * scope.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    fun getState(): LiveData<ScreenState<SignUpScreenState>> {
        return _state
    }

    fun signUp(firstName: String, lastName: String, email: String, country: String) {
        // Set before execute so observers see Loading before any result state replaces it.
        _state.value = ScreenState.Loading
        signUp.execute(
            { it.either(::handleFailure, ::handleUser) },
            SignUp.Params(firstName, lastName, email, country),
            coroutineScope
        )
    }

    fun googleLogin(account: Account?) {
        _state.value = ScreenState.Loading
        googleSignInCase.execute(
            { it.either(::handleFailure, ::handleUserSignIn) },
            GoogleSignInCase.Params(account = account),
            coroutineScope
        )
    }

    private fun handleUserSignIn(userAccount: UserAccount) {
        _state.value = ScreenState.Render(SignUpScreenState.UserGoogleSignUp(userAccount))
    }

    /**
     * Registration succeeds with no payload, so the Unit parameter exists only to match the type
     * of the either callback.
     */
    private fun handleUser(nothing: Unit) {
        _state.value = ScreenState.Render(SignUpScreenState.UserRegistered)
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    class SignUpFragmentViewModelFactory(
        private val signUp: SignUp,
        private val obtainConditions: ObtainConditions,
        private val acceptTerms: AcceptTerms,
        private val googleSignInCase: GoogleSignInCase,
        private val serverSharedPreferencesManager: ServerSharedPreferencesManager
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * The cast is unchecked because create returns a SignUpFragmentViewModel whatever
         * modelClass asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val viewModel = SignUpFragmentViewModel(signUp, obtainConditions, acceptTerms, googleSignInCase)
            return viewModel as T
        }
    }
}
