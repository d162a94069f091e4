/*
 * Resolves MyopiaControlFragmentViewModel through Koin each time it is invoked, scoped to the
 * given lifecycle owner and passing the optional qualifier and parameters through unchanged. It
 * fits wherever a () -> ViewModel is expected.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class MyopiaControlViewModelInitializer(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<ViewModel>{
    override fun invoke(): ViewModel {
        return owner.getViewModel(MyopiaControlFragmentViewModel::class, qualifier, parameters)
    }

}
