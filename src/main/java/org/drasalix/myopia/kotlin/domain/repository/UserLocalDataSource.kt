/*
 * Defines local storage for the user's account, profiles, per-device calibration, contact and
 * archive data, plus pending update state exposed as read-write properties.
 */
package org.drasalix.myopia.kotlin.domain.repository

import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Device
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.UserAccount

interface UserLocalDataSource {
    fun getProfile(profileCode: Int?): Profile?
    fun setProfile(profile: Profile?)
    var pendingUpdateVersion: Long
    /**
     * Looks calibration up by make-and-model text, while setCalibrationOnUserDataAccount writes it
     * by numeric device code with head and ipd values.
     */
    fun getCalibrationFromUserDataAccount(profileCode: Int, deviceMakeAndModel: String): List<Float>
    fun setCalibrationOnUserDataAccount(profileCode: Int, deviceCode: Int, head: Float, ipd: Float)
    fun putCalibrationOnUserDataAccountWithNewDevice(profileCode: Int, newDevice: Device)
    fun addContactDataLocally(profileCode: Int, email: String, phone: String)
    fun getProfileArchiveData(profileCode: Int): ArchiveData?
    fun setProfileArchiveData(profileCode: Int, archiveData: ArchiveData?)
    val currentProfile: Profile?
    var userDataAccount: UserAccount?
    var birthYear: String
    var pendingUpdate: String?
}
