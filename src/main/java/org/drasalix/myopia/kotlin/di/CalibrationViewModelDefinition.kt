/*
 * Gives Koin a factory that wraps the SetCalibration use case from the resolving scope in a new
 * CalibrationViewModel.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationViewModel

internal object CalibrationViewModelDefinition : Function2<Scope, DefinitionParameters, CalibrationViewModel> {
    override fun invoke(
            scope: Scope,
            parameters: DefinitionParameters
    ) : CalibrationViewModel {
        // Whether calls share one instance depends on how SetCalibration is declared.
        val calibration = scope.get<SetCalibration>()
        return CalibrationViewModel(calibration)
    }
}
