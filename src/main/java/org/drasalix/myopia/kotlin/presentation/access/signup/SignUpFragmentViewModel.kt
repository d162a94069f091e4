/*
 * Runs the sign-up screen's registration and Google sign-in use cases on an IO-dispatched
 * coroutine scope and publishes each outcome as a ScreenState through LiveData. Each public action
 * first posts Loading, then passes its parameters and the shared scope to a use case. The use
 * case's result callback routes failures to the inherited handleFailure and successes to a Render
 * state. All launched work hangs off one job that is cancelled when the ViewModel is cleared.
 */
package org.drasalix.myopia.kotlin.presentation.access.signup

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
    private val googleSignInCase: GoogleSignInCase,
) : BaseViewModel() {

    /**
     * Only this class writes the state; observers read it through the read-only state property.
     */
    private val _state = MutableLiveData<ScreenState<SignUpScreenState>>()

    val state: LiveData<ScreenState<SignUpScreenState>>
        get() = _state

    /**
     * This single parent job is shared by every use-case call, so one cancel stops them all.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)

    fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        country: String,
    ) {
        // Loading is set synchronously before the use case starts, so observers see it before any
        // result.
        _state.value = ScreenState.Loading
        // A successful sign-up carries only Unit, so handleUser renders the fixed UserRegistered
        // state.
        signUp.execute(
            { it.either(::handleFailure, ::handleUser) },
            SignUp.Params(firstName, lastName, email, country),
            coroutineScope
        )
    }

    fun googleLogin(
        account: Account?
    ) {
        _state.value = ScreenState.Loading
        // The account is passed as given, null included.
        googleSignInCase.execute(
            { it.either(::handleFailure, ::handleUserSignIn) },
            GoogleSignInCase.Params(account = account),
            coroutineScope
        )
    }

    private fun handleUserSignIn(
        userAccount: UserAccount
    ) {
        _state.value = ScreenState.Render(SignUpScreenState.UserGoogleSignUp(userAccount))
    }

    private fun handleUser(
        nothing: Unit
    ) {
        _state.value = ScreenState.Render(SignUpScreenState.UserRegistered)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job stops coroutines that are still running.
        job.cancel()
    }

    @Suppress("UNCHECKED_CAST")
    class SignUpFragmentViewModelFactory(
        private val signUp: SignUp,
        private val obtainConditions: ObtainConditions,
        private val acceptTerms: AcceptTerms,
        private val googleSignInCase: GoogleSignInCase,
        private val serverSharedPreferencesManager: ServerSharedPreferencesManager
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * modelClass is ignored, so the unchecked cast holds only when SignUpFragmentViewModel is
         * the class requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SignUpFragmentViewModel(
                signUp, obtainConditions, acceptTerms, googleSignInCase
            ) as T
        }
    }
}
