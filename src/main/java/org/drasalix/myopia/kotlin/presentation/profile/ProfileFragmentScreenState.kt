/*
 * Lists the results the profile screen can render, each carrying the data that produced it. The
 * view model wraps one of these in ScreenState.Render before posting it to observers.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class ProfileFragmentScreenState {

    class OnTodayHabitsDataReceived(val archiveData: ArchiveData) : ProfileFragmentScreenState()
    class OnProfileEdited(val profile: Profile) : ProfileFragmentScreenState()
    class GetSession(val session: UserAccount) : ProfileFragmentScreenState()
    class CenterUpdated(val center: Center) : ProfileFragmentScreenState()
    /**
     * Holds the three-way position from before a protection update failed.
     */
    class ErrorUpdatingThreeWay(val lastThreeWay: Int) : ProfileFragmentScreenState()
    object ShowNoCenterAssigned:  ProfileFragmentScreenState()
}
