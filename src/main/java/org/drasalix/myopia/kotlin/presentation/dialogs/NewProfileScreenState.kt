/*
 * Results the new-profile dialog can receive inside ScreenState.Render; NewProfileDialogViewModel
 * here produces ChildProfileCreated and ShowUserUtils.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class NewProfileScreenState {
    class ImageUploaded(
        val userAccount: UserAccount,
        val avatar: String
    ) : NewProfileScreenState()
    class ChildProfileCreated(val newChildProfile: Profile) : NewProfileScreenState()
    class ShowUserUtils(val serverUtils: ServerUtils) : NewProfileScreenState()
    class EditedProfile(val profile: Profile) : NewProfileScreenState()
}
