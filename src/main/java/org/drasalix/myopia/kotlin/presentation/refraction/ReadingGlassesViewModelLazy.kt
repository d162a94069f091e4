/*
 * Supplies ReadingGlassesFragmentViewModel as a no-argument function, the shape a lazy initializer
 * takes, resolving it through Koin for the given owner.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ReadingGlassesViewModelLazy(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ReadingGlassesFragmentViewModel> {
    override fun invoke(): ReadingGlassesFragmentViewModel {
        // Every invoke delegates to Koin's getViewModel with the stored owner, qualifier and
        // parameters; this class keeps no instance of its own.
        return owner.getViewModel(ReadingGlassesFragmentViewModel::class, qualifier, parameters)
    }
}
