/*
 * Lists the states the profile edit screen can render: the loaded session, server utilities, an
 * edited profile, and a finished image upload or child deletion.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class ProfileEditFragmentScreenState {
    class GetSession(val session: UserAccount) : ProfileEditFragmentScreenState()
    class ShowUserUtils(val serverUtils: ServerUtils) : ProfileEditFragmentScreenState()
    class ProfileEditedSuccess(val profile: Profile) : ProfileEditFragmentScreenState()
    /**
     * Objects, because these outcomes carry no data.
     */
    object ImageUploaded : ProfileEditFragmentScreenState()
    object ChildDeleted : ProfileEditFragmentScreenState()
}
