/*
 * Adapts a lambda into a LifecycleOwner, calling it on every getLifecycle request, so nothing is
 * cached here.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class LifecycleOwnerFunction(private val function: ()-> Lifecycle): LifecycleOwner {
    override fun getLifecycle(): Lifecycle {
        return function()
    }
}
