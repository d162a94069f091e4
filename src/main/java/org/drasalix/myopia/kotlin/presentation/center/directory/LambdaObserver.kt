/*
 * Adapts a Kotlin function into a LiveData Observer, passing each value, null included, straight
 * through.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import androidx.lifecycle.Observer

class LambdaObserver<T>(
    private val function: (T?) -> Unit
) : Observer<T?> {
    override fun onChanged(value: T?) {
        function.invoke(value)
    }
}
