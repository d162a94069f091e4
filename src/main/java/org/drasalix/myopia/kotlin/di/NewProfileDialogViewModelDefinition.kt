/*
 * Supplies a Koin factory for the new-profile dialog's view model. It pulls four dependencies from
 * the scope on each call, covering profile creation, editing, avatar upload and the user Utils,
 * and passes them to a fresh view model.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.UploadAvatar
import org.drasalix.myopia.kotlin.domain.uc.user.Utils
import org.drasalix.myopia.kotlin.presentation.dialogs.NewProfileDialogViewModel

internal object NewProfileDialogViewModelDefinition : Function2<Scope, DefinitionParameters, NewProfileDialogViewModel> {
    override fun invoke(
            scope: Scope,
            parameters: DefinitionParameters
    ): NewProfileDialogViewModel {
        // Lookup is by type. Koin throws if a dependency is not declared, before any view model
        // exists.
        val createProfile = scope.get<CreateProfileV2>()
        val utils = scope.get<Utils>()
        val avatar = scope.get<UploadAvatar>()
        val profile = scope.get<EditProfile>()
        // The constructor takes these arguments by position, in this order.
        return NewProfileDialogViewModel(createProfile, utils, avatar, profile)
    }
}
