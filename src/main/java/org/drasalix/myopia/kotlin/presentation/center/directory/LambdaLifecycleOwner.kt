/*
 * Adapts a function that returns a Lifecycle into a LifecycleOwner, calling the function again on
 * every getLifecycle request.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class LambdaLifecycleOwner(
    private val function: () -> Lifecycle
) : LifecycleOwner {
    override fun getLifecycle(): Lifecycle {
        return function.invoke()
    }
}
