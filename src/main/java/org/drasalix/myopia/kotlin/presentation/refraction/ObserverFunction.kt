/*
 * Wraps a lambda as a LiveData Observer, handing it each changed value and discarding its result.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.Observer

internal class ObserverFunction(private val function: (Any?)-> Any): Observer<Any> {
    override fun onChanged(t: Any?) {
        function(t)
    }
}
