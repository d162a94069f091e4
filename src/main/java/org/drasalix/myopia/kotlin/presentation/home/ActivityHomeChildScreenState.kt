/*
 * Closed set of child-side home screen states; a `when` over it can be exhaustive without an else
 * branch.
 */
package org.drasalix.myopia.kotlin.presentation.home

sealed class ActivityHomeChildScreenState{
    object ShowUserData : ActivityHomeChildScreenState()
    object PetitionCalibrationSent : ActivityHomeChildScreenState()
    object PetitionLogoutSent : ActivityHomeChildScreenState()
    object UpdateUserService : ActivityHomeChildScreenState()
    object LendingEnded : ActivityHomeChildScreenState()
    /**
     * The only case with a payload, so each use builds a new instance that holds whether
     * protection was being turned on.
     */
    class ShowUserProtection(val requestWasToEnableProtection: Boolean) : ActivityHomeChildScreenState()
}
