package org.drasalix.myopia.kotlin.data.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.getCalendarList
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.log
import org.drasalix.myopia.kotlin.data.MeasurementArchive
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.service.DrasaLixService

/**
 *  This worker uploads measurement data to the server through the UserRepository.
 *  It collects at max 7 days worth of data from the archive files and sends it, one stream per calendar day.
 *
 */
class UploadUserDataWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams), KoinComponent {

    private val userRepository: UserRepository = getKoin().rootScope.get()
    private val serverSharedPreferences: ServerSharedPreferencesManager = getKoin().rootScope.get()
    /**
     * Zero and empty mean "not passed"; doWork fills these from shared preferences where it can.
     */
    private var userSecret: String = String.empty()
    private var userCode: Int = 0
    private var userAccountCode: Int = 0
    private var profileCode: Int = 0
    private var parentProfileCode: Int = 0
    private var deviceId: Int = 0
    // this flag indicates the lending submission mode
    // when true, the single stored stream for profileCode is submitted without changing the stream
    private var useLendingStream: Boolean = false
    /**
     * Set only inside the account/profile guard in doWork, so both upload paths must be called
     * only from there.
     */
    private lateinit var archive: MeasurementArchive

    override fun doWork(): Result {
        userSecret = inputData.getString(ARG_USER_SECRET) ?: String.empty()
        userCode = inputData.getInt(ARG_USER_CODE, 0)
        userAccountCode = inputData.getInt(ARG_USER_ACCOUNT, 0)
        profileCode = inputData.getInt(ARG_CURRENT_PROFILE, 0)
        parentProfileCode = inputData.getInt(ARG_PARENT_PROFILE, 0)
        deviceId = inputData.getInt(ARG_DEVICE_ID, 0)
        useLendingStream = inputData.getBoolean(ARG_LENDING_STREAM, false)

        // The worker fills gaps here and does not trust the enqueuer; userAccountCode has no
        // fallback, so a missing account skips the upload.
        if (deviceId == 0) // not passed as argument, so we load it from sharedPrefs
            deviceId = serverSharedPreferences.userDeviceId

        if (profileCode == 0)
            profileCode = serverSharedPreferences.currentProfileCode

        if (userCode == 0)
            userCode = serverSharedPreferences.userDataAccount?.userCode ?: 0

        if (userSecret.isEmpty())
            userSecret = serverSharedPreferences.userDataAccount?.secret ?: ""

        // check if we got the necessary data to proceed (parentProfile may be 0, it's not used during submission anyway)
        if (userAccountCode != 0 && profileCode != 0) {
            archive = MeasurementArchive(profileCode)
            // Exceptions are logged and swallowed, and the work still reports success below.
            try {
                if(useLendingStream) {
                    uploadLendingData()
                }
                else {
                    uploadData()
                }
            } catch (e: Exception) {
                App.log("UploadWorker exception: ${e.message}")
            }
        }
        // Always success, even when skipped or failed, so WorkManager never retries. Streams that
        // did not upload stay in the archive for the next run.
        return Result.success()
    }

    /**
     * Uploads data from the archive streams of the last 7 calendar days.
     * */
    private fun uploadData() {
        val  calendars = getCalendarList(7)

        // at most one stream per calendar day is uploaded
        for(calendar in calendars) {
            val streams = archive.getMeasurementStreamListByCalendar(calendar)

            if(streams.isEmpty()) {
                continue
            }

            // Only the first stream of a day is sent; the others stay in the archive.
            if(streams.size > 1) {
                App.log("Warning: UploadUserDataWorker detected more than one stream for: ${calendar}")
            }

            // everything going forward is for one stream per calendar day

            val stream = streams.first()
            // An empty upload stream for the day sends nothing and removes nothing.
            var splitStream = stream.getMeasurementStreamForUpload()

            // send stream json to server
            // not sending duplicate fields
            if (!splitStream.isEmpty()) {
                App.log("UploadWorker sendData for: ${splitStream.timestamp}")
                // The session cookie value is "userCode.userSecret", e.g. userCode 42 and secret
                // "abc" give SESSION-GI=42.abc.
                val result = userRepository.sendData(
                        headers = mapOf(GI_SESSION_PREFIX to "$userCode.$userSecret"),
                        accountCode = userAccountCode, profileCode = profileCode, deviceCode = deviceId,
                        data = splitStream.getJSON(recomputeHistograms = false)
                )

                // for now, assuming one upload for each calendar day
                when(result) {
                    is Either.Right -> {
                        App.log("UploadWorker sendData completed")
                        // if streams are not split, the stream is fully uploaded at this point, so on success we delete it locally
                        // note: if split streams, the sample Id is updated to exclude the samples uploaded in this stream
                        if (!DrasaLixService.updateStreamSampleIdToUploadFrom(stream)) {
                            // Removal runs only on success, so on Left the stream stays local and
                            // is retried by a later run.
                            archive.removeStreamAndSave(stream)

                            stream.remove()

                            // Save the archive to commit the removed stream
                            DrasaLixService.updateArchive(archive)
                        }
                    }
                    is Either.Left -> App.log("UploadUserDataWorker sendData() for profile ${profileCode} failed.")
                }

            }
        }
    }

    /**
     * Lending data uploader, sends the stored stream of the profile without changing it.
     * */
    private fun uploadLendingData() {
        // This path never removes or changes the stream, so every lending run sends it again in
        // full.
        val stream: MeasurementStream = MeasurementStream.load(profileCode, streamType = 1)

        if (!stream.isEmpty()) {

            // The user profile comes from the loaded stream rather than profileCode. getJSON uses
            // its default for duplicate fields, unlike the archive path.
            val result = userRepository.sendData(
                    headers = mapOf(GI_SESSION_PREFIX to "$userCode.$userSecret"),
                    accountCode = userAccountCode, profileCode = stream.profileCode, deviceCode = deviceId,
                    data = stream.getJSON()
            )

            when(result) {
                is Either.Right -> App.log("UploadUserDataWorker sendData() (lending mode) for profile ${stream.profileCode} was successful.")
                is Either.Left -> App.log("UploadUserDataWorker sendData() (lending mode) for profile ${stream.profileCode} failed.")
            }
        }
    }

    companion object {
        /**
         * This one name is shared by every enqueue, so a new request replaces the queued one.
         */
        const val UNIQUE_WORK_NAME = "uniqueWork"

        /**
         * WorkerDataManager writes these keys as string literals, so the values must stay equal to
         * them.
         */
        const val ARG_USER_SECRET = "argUserSecret"
        const val ARG_USER_CODE = "argUserCode"
        const val ARG_USER_ACCOUNT = "argUserAccount"
        const val ARG_CURRENT_PROFILE = "argCurrentProfile"
        const val ARG_PARENT_PROFILE = "argSupervisorProfile"
        const val ARG_DEVICE_ID = "argDeviceId"
        const val ARG_LENDING_STREAM = "argLendingStream"

        const val GI_SESSION_PREFIX = "SESSION-GI"
    }
}
