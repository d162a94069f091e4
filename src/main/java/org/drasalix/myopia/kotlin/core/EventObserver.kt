/*
 * Unwraps Event values so the callback runs once per event. Null or already handled events are
 * skipped.
 */
package org.drasalix.myopia.kotlin.core

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let {
            onEventUnhandledContent(it)
        }
    }
}
