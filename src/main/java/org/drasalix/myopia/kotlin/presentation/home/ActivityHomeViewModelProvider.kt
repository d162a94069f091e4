/*
 * Function object that supplies ActivityHomeViewModel from Koin, tied to the lifecycle owner
 * passed in.
 */
package org.drasalix.myopia.kotlin.presentation.home

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

// Resolves the ActivityHomeViewModel bound to the given lifecycle owner through Koin.
class ActivityHomeViewModelProvider(private val owner: LifecycleOwner,
                                    private val qualifier: Qualifier?,
                                    private val parameters: (() -> DefinitionParameters)?)
    : () -> ViewModel {
    /**
     * Narrows the declared ViewModel return type to ActivityHomeViewModel, so direct callers need
     * no cast; qualifier and parameters pass through unchanged.
     */
    override fun invoke(): ActivityHomeViewModel {
        return owner.getViewModel(ActivityHomeViewModel::class, qualifier, parameters)
    }
}
