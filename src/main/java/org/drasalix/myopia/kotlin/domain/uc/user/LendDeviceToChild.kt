/*
 * Lends the device to a child profile for a fixed number of minutes. It records in shared
 * preferences whether the child already had an active device and the time limit, then broadcasts a
 * save of the parent's data. Next it switches to the child through SelectProfile. On success it
 * stores the finish time and schedules an exact "lendingFinished" alarm for that moment. It then
 * broadcasts the switch to the lending notification and returns the child code, duration and
 * finish timestamp.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.parse.Parse
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class LendDeviceToChild(
    private val selectProfile: SelectProfile
) : UseCase<LendDeviceToChild.ReturnParams, LendDeviceToChild.Params>() {

    suspend override fun run(params: LendDeviceToChild.Params): Either<Failure, LendDeviceToChild.ReturnParams> {

        // True when at least one of the child's devices is marked active.
        val wasChildConnected = params.childProfile.devices.isNotEmpty() && params.childProfile.devices.stream().anyMatch { it.active }
        // These are written before the profile switch, so they are kept even when the switch
        // fails.
        App.sharedPreferencesManager.wasChildConnected = wasChildConnected
        App.sharedPreferencesManager.lendingTimeLimitMinutes = params.timeLimitMinutes

        // Sends the current profile, which is the one being left, so its data is saved before the
        // switch.
        sendSaveDataBroadcast(App.currentProfile.code)
        val result = selectProfile.run(
            SelectProfile.Params(
                App.currentUserAccount.userCode,
                params.childProfile,
                params.deviceInfo,
                wasChildConnected
            )
        )
        var timeStamp:Long = 0
        if (result is Either.Left) {
            return Either.Left(Failure.LendingDeviceFailure)
        } else if (result is Either.Right) {
            // Converts minutes to milliseconds and adds them to the wall-clock time; for example,
            // 30 minutes adds 1,800,000 ms.
            timeStamp = (System.currentTimeMillis() + params.timeLimitMinutes * 60 * 1000)
            App.sharedPreferencesManager.lendingFinishTimestampMillis = timeStamp
            // Schedule the broadcast that ends the lending session
            val alarmManager: AlarmManager = Parse.getApplicationContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent("lendingFinished")
            // Request code 0 with an equal intent yields the same PendingIntent, so a newer
            // lending alarm replaces any earlier one.
            val pendingIntent = PendingIntent.getBroadcast(Parse.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeStamp, pendingIntent)
            Parse.getApplicationContext().sendBroadcast(Intent("change_to_lending_notification"))
        }
        // On success, timeStamp holds the scheduled finish time.
        return Either.Right(
            ReturnParams(
                params.childProfile.code,
                params.timeLimitMinutes,
                timeStamp
            )
        )
    }

    private fun sendSaveDataBroadcast(parentProfileId: Int) {
        Parse.getApplicationContext().sendBroadcast(
            Intent("save_user_data").putExtra(
                "arg_lending_parent_profile",
                parentProfileId
            )
        )
    }

    class Params(val childProfile: Profile, val timeLimitMinutes: Int, val deviceInfo: String)

    class ReturnParams(val profileCode: Int, val lendingDurationMinutes: Int, val lendingFinishTimestampMillis: Long)

}
