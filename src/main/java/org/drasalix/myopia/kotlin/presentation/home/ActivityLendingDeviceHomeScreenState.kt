/*
 * Home screen state for device lending; its one case marks lending as ended.
 */
package org.drasalix.myopia.kotlin.presentation.home

sealed class ActivityLendingDeviceHomeScreenState {
    object LendingEnded : ActivityLendingDeviceHomeScreenState()
}
