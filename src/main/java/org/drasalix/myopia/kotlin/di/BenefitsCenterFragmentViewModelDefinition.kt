/*
 * Builds a BenefitsCenterFragmentViewModel for Koin from four use cases resolved in the passed
 * scope: listing centers, adding a center, accepting terms and fetching one center's details.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.center.AddCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenters
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.presentation.dialogs.benefits.BenefitsCenterFragmentViewModel

object BenefitsCenterFragmentViewModelDefinition : Function2<Scope, DefinitionParameters, BenefitsCenterFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BenefitsCenterFragmentViewModel {
        val obtainCenters: ObtainCenters = scope.get()
        val addCenter: AddCenter = scope.get()
        val acceptTerms: AcceptTerms = scope.get()
        // The ObtainCenter binding is held under the local name obtainCenterDetail and passed
        // fourth, after AcceptTerms, to match the constructor order.
        val obtainCenterDetail: ObtainCenter = scope.get()
        return BenefitsCenterFragmentViewModel(
            obtainCenters,
            addCenter,
            acceptTerms,
            obtainCenterDetail
        )
    }
}
