package org.drasalix.myopia.kotlin.core

/**
 * LiveData content that is handed out once: later observers get null.
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else {
            hasBeenHandled = true
            content
        }
}
