/*
 * Supplies a Koin factory for the access screen's view model. Its invoke matches Koin's definition
 * shape of a Scope plus DefinitionParameters, so a module can register this object directly, and
 * every call gets its dependencies from that scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityViewModel

/**
 * Builds a new AccessActivityViewModel on each call from five use cases resolved in the given
 * scope.
 */
internal object AccessActivityViewModelDefinition : Function2<Scope, DefinitionParameters, AccessActivityViewModel> {
    override fun invoke(
            scope: Scope,
            parameters: DefinitionParameters
    ): AccessActivityViewModel {
        // Each use case is looked up by type alone. Koin throws here if any of the five has no
        // definition reachable from this scope, so the view model is not built.
        val profile = scope.get<SelectProfile>()
        val access = scope.get<UserAccess>()
        val conditions = scope.get<ObtainConditions>()
        val terms = scope.get<AcceptTerms>()
        val configuration = scope.get<GetProfessionalConfiguration>()
        // Arguments are passed by position, so they must follow the constructor's parameter order.
        return AccessActivityViewModel(profile, access, conditions, terms, configuration)
    }

}
