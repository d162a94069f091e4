/*
 * Closed set of home screen states; the object cases carry no data, while each class case holds
 * the values its handler reads.
 */
package org.drasalix.myopia.kotlin.presentation.home

import android.app.Dialog

import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class ActivityHomeScreenState {
    class Logout(
        val userCode:Int,
        val userSecret:String,
        val profileId:Int,
        val accountId:Int,
        val deviceId:Int,
        val supervisorId:Int
    ) : ActivityHomeScreenState()
    /**
     * The user may be null, so handlers must cope with no current account.
     */
    class ShowCurrentProfile(val user: UserAccount?) : ActivityHomeScreenState()
    class ShowProfileHabitsData(
        val profile: Profile,
        val archiveDataToday: ArchiveData
    ) : ActivityHomeScreenState()
    /**
     * The dialog is nullable and travels with the new child profile and the profile list.
     */
    class OnChildProfileCreated(
        val userAccount:Profile,
        val dialog: Dialog?,
        val profiles:List<Profile>,
        val childProfile:Profile
    ) : ActivityHomeScreenState()
    class OnChildProfileDeleted(val deletedProfileCode:Int) : ActivityHomeScreenState()
    /**
     * The lending duration is in minutes and goes with the profile code it applies to.
     */
    class LendingDeviceStarted(val profileCode: Int,val lendingDurationMinutes: Int) : ActivityHomeScreenState()
    object OnPutProtectionSuccess : ActivityHomeScreenState()
    object OnPutProtectionError : ActivityHomeScreenState()
}
