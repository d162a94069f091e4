/*
 * LifecycleOwner whose lifecycle comes from a lambda, called again on each getLifecycle call.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class VisualAcuityLifecycleOwner(
    private val function: () -> Lifecycle
) : LifecycleOwner {
    override fun getLifecycle() = function.invoke()
}
