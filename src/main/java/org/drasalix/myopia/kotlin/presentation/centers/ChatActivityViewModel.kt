/*
 * Holds the chat screen's state for observers as LiveData of ScreenState wrapping a
 * ChatBotScreenState.
 */
package org.drasalix.myopia.kotlin.presentation.centers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState

class ChatActivityViewModel: BaseViewModel() {

        private val _screenState: MutableLiveData<ScreenState<ChatBotScreenState>> = MutableLiveData()

        /**
         * Read-only view of the private field, so only this class can set values.
         */
        val screenState: LiveData<ScreenState<ChatBotScreenState>> = _screenState
}
