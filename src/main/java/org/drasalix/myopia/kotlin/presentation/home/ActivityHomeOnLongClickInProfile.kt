/*
 * Function object that forwards a long-pressed profile, with no position, to
 * ActivityHome.onLongClickInProfile.
 */
package org.drasalix.myopia.kotlin.presentation.home

import org.drasalix.myopia.kotlin.domain.models.Profile

class ActivityHomeOnLongClickInProfile(private val receiver: ActivityHome) : (Profile) -> Unit {
    override fun invoke(userAccount: Profile) = receiver.onLongClickInProfile(userAccount)
}
