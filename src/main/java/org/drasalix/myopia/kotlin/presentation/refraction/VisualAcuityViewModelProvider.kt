/*
 * Supplies VisualAcuityFragmentViewModel on demand through Koin, tied to the given LifecycleOwner,
 * with an optional qualifier and parameters.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

internal class VisualAcuityViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> ViewModel {
    /**
     * Each call goes back to Koin, and the result is typed only as ViewModel, so callers must cast
     * it.
     */
    override fun invoke(): ViewModel {
        return owner.getViewModel(VisualAcuityFragmentViewModel::class, qualifier, parameters)
    }
}
