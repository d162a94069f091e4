/*
 * Wraps a lambda as a LiveData Observer, passing each changed value through and discarding the
 * lambda's result.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.Observer

internal class ObserverAdapter(private val function: (p0: Any?) -> Any?): Observer<Any?> {
    override fun onChanged(t: Any?) {
        function.invoke(t)
    }

}
