/*
 * Holds the splash screen's navigation state as LiveData. Calling checkAppVersion makes observers
 * receive a Render state telling them to navigate to the access screen 1500 ms later.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.presentation.splash.SplashScreenState

class SplashViewModel : BaseViewModel(), KoinComponent {

    private var job: CompletableJob = Job()

    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)

    private val _state = MutableLiveData<ScreenState<SplashScreenState>>()

    fun checkAppVersion(){
            // Posting to the main looper allows setting _state.value directly, since LiveData
            // requires setValue on the main thread, and each call schedules another emission.
            Handler(Looper.getMainLooper()).postDelayed({
                _state.value = ScreenState.Render(SplashScreenState.NavigateToAccess)
            },1500)
    }

    /**
     * Observers receive a read-only LiveData view of the mutable state.
     */
    fun getState() : LiveData<ScreenState<SplashScreenState>> = _state



}
