/*
 * Function object that forwards a profile click and its list position to
 * ActivityHome.onClickInProfile.
 */
package org.drasalix.myopia.kotlin.presentation.home

import org.drasalix.myopia.kotlin.domain.models.Profile

class ActivityHomeOnClickInProfile(private val receiver: ActivityHome) : (Profile, Int) -> Unit {
    override fun invoke(profile: Profile, position: Int) = receiver.onClickInProfile(profile, position)
}
