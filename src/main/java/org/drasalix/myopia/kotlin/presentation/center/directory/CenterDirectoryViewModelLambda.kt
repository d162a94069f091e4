/*
 * Wraps a Koin getViewModel lookup as a zero-argument function, so the
 * CenterDirectoryFragmentViewModel for this owner, qualifier and parameters is fetched only when
 * invoked.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import kotlin.jvm.internal.Lambda
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lambda(0) gives the function an arity of zero, matching Function0.
 */
class CenterDirectoryViewModelLambda(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : Lambda<ViewModel>(0), kotlin.jvm.functions.Function0<ViewModel> {
    override fun invoke(): ViewModel {
        return owner.getViewModel(CenterDirectoryFragmentViewModel::class, qualifier, function)
    }
}
