/*
 * Gives each view model one failure LiveData. handleFailure sets it with setValue, so call it on
 * the main thread.
 */
package org.drasalix.myopia.kotlin.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {
    private val _failure = MutableLiveData<Failure>()
    val failure: LiveData<Failure> = _failure

    fun handleFailure(failure: Failure) {
        _failure.value = failure
    }
}
