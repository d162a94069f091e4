/*
 * Turns a lambda into a LifecycleOwner; each getLifecycle call runs the lambda again rather than
 * caching its result.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class LifecycleOwnerAdapter(private val function: () -> Lifecycle): LifecycleOwner {
    override fun getLifecycle(): Lifecycle {
        return function()
    }
}
