/*
 * Holds the chat screen's state stream as private MutableLiveData, exposed read-only through
 * screenState.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState

class ChatActivityViewModel() : BaseViewModel() {

    private val _screenState = MutableLiveData<ScreenState<ChatBotScreenState>>()
    /**
     * Exposes the same object typed as LiveData, so observers cannot set values through it.
     */
    val screenState: LiveData<ScreenState<ChatBotScreenState>>
        get() = _screenState


}
