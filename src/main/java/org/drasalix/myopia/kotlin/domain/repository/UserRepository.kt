/*
 * Declares the user, profile, device and measurement operations of the app's backend, each
 * returning Either with a Failure on the left or a domain value on the right. The nested Network
 * class implements them against ApiService. Most methods first check NetworkHandler.isConnected
 * and return Failure.NetworkConnection when offline. Otherwise they build a JSON string, a string
 * map or multipart form parts, and hand the service call to the inherited request helper with a
 * lambda that turns the response text into domain models through ServerResponseMapper. Archive
 * data, edited profiles and social sign-in accounts are also written into UserLocalDataSource
 * before being returned.
 */
package org.drasalix.myopia.kotlin.domain.repository

import android.webkit.MimeTypeMap

import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.drasalix.myopia.kotlin.core.BaseRepository
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.formatCalendarDateAndTime
import org.drasalix.myopia.kotlin.data.MeasurementStreamExtra
import org.drasalix.myopia.kotlin.data.server.ApiService
import org.drasalix.myopia.kotlin.data.server.EntityProfessionalConfiguration
import org.drasalix.myopia.kotlin.data.server.EntityProfile
import org.drasalix.myopia.kotlin.data.server.EntityRefraction
import org.drasalix.myopia.kotlin.data.server.EntityServerUtils
import org.drasalix.myopia.kotlin.data.server.EntityTerms
import org.drasalix.myopia.kotlin.data.server.EntityUserAccount
import org.drasalix.myopia.kotlin.data.server.NetworkHandler
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.Either

/**
 * Contract used by the domain layer; every call is synchronous and reports errors as a Failure
 * value rather than by throwing.
 */
interface UserRepository {
    fun signinSocial(
        social: String, token: String
    ): Either<Failure, UserAccount>

    fun recoveryPassword(email: String): Either<Failure, Unit>
    /**
     * Fetches the account bound to the current server session; Network passes no credentials here.
     */
    fun session(): Either<Failure, UserAccount>
    fun signin(email: String, password: String): Either<Failure, UserAccount>
    /**
     * The petition and accept pairs for recalibration and logout each call their own service
     * endpoint keyed by a profile code and return Unit on success.
     */
    fun petitionRecalibration(profileCode: Int): Either<Failure, Unit>
    fun acceptRecalibration(profileCode: Int): Either<Failure, Unit>
    fun petitionLogout(code: Int): Either<Failure, Unit>
    fun acceptLogout(profileCode: Int): Either<Failure, Unit>
    fun assignSupervisor(childHash: String): Either<Failure, Unit>
    /**
     * Signs in through the same sign-in endpoint as signin and signinSocial, with the social field
     * fixed to "apprender".
     */
    fun signInApprender(username: String, password: String): Either<Failure, UserAccount>
    /**
     * The flag picks between the protection-on and protection-off endpoints for the profile.
     */
    fun petitionProtection(profileCode: Int, b: Boolean): Either<Failure, Unit>
    fun postCampaign(type: String, url: String): Either<Failure, Unit>
    /**
     * The two arrays are sent as their JSON text inside a form map, next to the promotions string
     * and the account code.
     */
    fun setTerms(
        terms: JSONArray,
        finalities: JSONArray,
        promotions: String,
        accountcode: Int
    ): Either<Failure, Unit>

    /**
     * type may be null; Network forwards it unchanged to ApiService.getConditions.
     */
    fun getConditions(lang: String, type: String?): Either<Failure, Terms>
    fun utils(): Either<Failure, ServerUtils>
    /**
     * Simple profile creation that sends only name and birthday; createProfileV2 adds optional
     * fields and an avatar upload.
     */
    fun createProfile(name: String, birthday: String): Either<Failure, UserAccount>
    /**
     * Only parentProfileCode and name are always sent; each nullable argument is omitted from the
     * form when null.
     */
    fun createProfileV2(
        parentProfileCode: Int,
        name: String,
        avatar: String?,
        birthday: String?,
        genre: Long?,
        survey: Long?,
        protection: Long?,
        ownDevice: Boolean?,
        ethnicity: Long?,
        alias: String?
    ): Either<Failure, UserAccount>

    fun deleteProfile(profileCode: Int): Either<Failure, UserAccount>
    /**
     * The defaults let callers change a single field, for example editProfile(acc, code, alias =
     * "x"); unset fields stay out of the form except isChild, which is always sent.
     */
    fun editProfile(
        accountcode: Int,
        profileCode: Int,
        avatar: String? = null,
        birthday: String? = null,
        genre: Long? = null,
        survey: Long? = null,
        protection: Long? = null,
        timeLimit: String? = null,
        ownDevice: Boolean? = null,
        ethnicity: Long? = null,
        alias: String? = null,
        isChildEditing: Boolean? = false

    ): Either<Failure, Profile>

    fun signup(firstname: String, lastname: String, email: String, country: String): Either<Failure, Unit>
    /**
     * avatar is a local file path; the file must resolve to a JPEG MIME type or the call fails
     * with Failure.ImageExtensionType before any upload.
     */
    fun uploadAvatar(accountcode: Int, avatar: String): Either<Failure, Profile>
    /**
     * numberOfChecks limits how many rows the server returns for the given category and type.
     */
    fun getRefractionTable(
        profileCode: Int,
        category: String,
        type: String,
        numberOfChecks: Int
    ): Either<Failure, List<Refraction>>
    fun getBlinkChecks(
        profileCode: Int,
        type: String?,
        numberOfChecks: Int
    ): Either<Failure, List<MeasurementStreamExtra>>
    fun postBlinkStream(
        profileCode: Int,
        blinkStream: MeasurementStreamExtra
    ): Either<Failure, List<MeasurementStreamExtra>>
    /**
     * A null refraction still posts a record, filled with the fallback type, category and eye
     * values chosen in Network.postRefraction.
     */
    fun postRefraction(profileCode: Int, refraction: Refraction?): Either<Failure, Unit>
    fun getReadingGlasses(profileCode: Int): Either<Failure, List<Refraction>>

    fun getConfiguration(profileCode: Int): Either<Failure, ProfessionalConfiguration>

    /**
     * On success the right side holds the device id parsed from the server response.
     */
    fun postDeviceCharacteristics(
        accountId: Int,
        profileCode: Int,
        deviceInfo: String
    ): Either<Failure, Int>
    /**
     * The flag is sent as 1 for true and 0 for false in the JSON "active" field.
     */
    fun putDeviceIsActive(profileCode: Int, deviceCode: Int, b: Boolean): Either<Failure, Unit>
    /**
     * active defaults to 1, so a calibration update also marks the device active unless the caller
     * passes another value.
     */
    fun putDeviceCalibration(
        profileCode: Int,
        deviceCode: Int,
        head: Float,
        idp: Float,
        active: Int? = 1
    ): Either<Failure, Unit>

    /**
     * The returned list holds head then ipd when the server sends a calibration factor, and is
     * empty otherwise.
     */
    fun getDeviceCalibration(
        profileId: Int,
        deviceCode: Int
    ): Either<Failure, List<Float>>
    /**
     * headers are passed straight to ApiService.postData together with the raw data string.
     */
    fun sendData(
        headers: Map<String, String>,
        accountCode: Int,
        profileCode: Int,
        deviceCode: Int,
        data: String
    ): Either<Failure, Unit>
    /**
     * timeDataConstant 0 asks for the current day; any other value asks for the last seven days
     * ending with today.
     */
    fun getData(
        profileCode: Int,
        timeDataConstant: Int
    ): Either<Failure, ArchiveData>

    /**
     * SERVER_TIMEZONE_GMT is the server's offset from GMT in whole hours; getData subtracts it
     * from the device offset to align day boundaries.
     */
    companion object {
        const val SERVER_TIMEZONE_GMT: Int = 0
    }


    /**
     * Network-backed implementation; request comes from BaseRepository and receives the service
     * call, a lambda that maps the response text, and a third argument.
     */
    class Network(
        private val networkHandler: NetworkHandler,
        val service: ApiService,
        private val serverMapper: ServerResponseMapper,
        private val userDataSource: UserLocalDataSource
    ) : BaseRepository(), UserRepository {

        /**
         * Reads the professional configuration list and keeps only its last entry.
         */
        override fun getConfiguration(profileCode: Int): Either<Failure, ProfessionalConfiguration> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getProfessionalConfiguration(profileCode),
                    {
                        // When the array is empty or its last entry maps to null,
                        // ProfessionalConfiguration.default() is returned instead of a failure.
                        serverMapper.parseArrayResponse<EntityProfessionalConfiguration>(it).lastOrNull()?.toDomain()
                            ?: ProfessionalConfiguration.default()
                    },
                    String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The response body is ignored; success maps to Unit.
         */
        override fun sendData(
            headers: Map<String, String>,
            accountCode: Int,
            profileCode: Int,
            deviceCode: Int,
            data: String
        ): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postData(headers, profileCode, deviceCode, data),
                    { Unit },
                    Unit
                )

                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Reuses the same putDevice endpoint as putDeviceCalibration, but with a body that carries
         * only the active flag.
         */
        override fun putDeviceIsActive(
            profileCode: Int,
            deviceCode: Int,
            b: Boolean
        ): Either<Failure, Unit> {
            val json = JSONObject()
            // Encodes the flag numerically: true gives {"active":1} and false gives {"active":0}.
            json.put("active", if (b) 1 else 0)
            return when (networkHandler.isConnected) {
                true -> request(
                    service.putDevice(
                        profileCode,
                        deviceCode, json.toString()
                    ), { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Builds a body such as {"active":1,"calibrationFactor":{"head":1.5,"ipd":62.0}} and sends
         * it to putDevice.
         */
        override fun putDeviceCalibration(
            profileCode: Int,
            deviceCode: Int,
            head: Float,
            idp: Float,
            active: Int?
        ): Either<Failure, Unit> {
            val json = JSONObject()
            val jsonCalibration = JSONObject()
            jsonCalibration.put("head", head)
            // The idp parameter is written under the JSON key "ipd", which is the key
            // getDeviceCalibration reads back.
            jsonCalibration.put("ipd", idp)
            // With org.json, putting a null value removes the key, so a null active leaves
            // "active" out of the body altogether.
            json.put("active", active)
            json.put("calibrationFactor", jsonCalibration)

            return when (networkHandler.isConnected) {
                true -> request(
                    service.putDevice(profileCode, deviceCode, json.toString()), { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Parses the device JSON and returns the stored calibration factor as floats.
         */
        override fun getDeviceCalibration(
            profileId: Int,
            deviceCode: Int
        ): Either<Failure, List<Float>> {
            var lastActive : Int? = null
            var active : Boolean? = null
            val calibrationList = mutableListOf<Float>()
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getDeviceCalibration(profileId, deviceCode),
                    { response: String ->
                        val json = JSONObject(response)
                        lastActive = json.optInt("active")
                        active = lastActive == 1
                        // Head is added before ipd, so callers can read index 0 as head and index
                        // 1 as ipd. optDouble returns NaN for a missing key, so an absent field
                        // becomes Float.NaN instead of being skipped.
                        json.optJSONObject("calibrationFactor")?.let {
                            calibrationList.add(it.optDouble("head").toFloat())
                            calibrationList.add(it.optDouble("ipd").toFloat())
                        }
                        calibrationList
                    }, String.empty()

                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Builds a date window aligned to the server's clock, fetches archive data for it, and
         * caches the result locally before returning it.
         */
        override fun getData(
            profileCode: Int,
            timeDataConstant: Int
        ): Either<Failure, ArchiveData> {
            val c = Calendar.getInstance()
            // Converts the raw zone offset (daylight saving excluded) from milliseconds to whole
            // hours, then subtracts the server's offset. For example, UTC+2 gives 7,200,000 ms,
            // which is 2 hours, minus 0, so 2. TimeUnit truncates, so UTC+5:30 becomes 5.
            val timezoneOffset =
                TimeUnit.HOURS.convert(
                    c.timeZone.rawOffset.toLong(),
                    TimeUnit.MILLISECONDS
                )
                    .toInt() - UserRepository.SERVER_TIMEZONE_GMT

            // Truncates the calendar to local midnight of today before any shifting.
            c[Calendar.HOUR_OF_DAY] = 0
            c[Calendar.MINUTE] = 0
            c[Calendar.SECOND] = 0
            c[Calendar.MILLISECOND] = 0

            // Moves local midnight back by the offset so the window starts at the server's
            // midnight. With offset 2 the fields read 22:00 of the previous day; with offset -3
            // they read 03:00 of today.
            if (timezoneOffset != 0)
                c.add(Calendar.HOUR_OF_DAY, -timezoneOffset) //server local timezone
            val dateFrom: String
            val dateTo: String

                // Zero gives a one-day window from the start of today to the start of tomorrow.
                // Any other value moves back six days and then forward seven, so for day D the
                // window runs from D-6 to D+1, which covers seven full days.
                if (timeDataConstant == 0) {
                    dateFrom = c.formatCalendarDateAndTime()
                    c.add(Calendar.DAY_OF_YEAR, 1)
                    dateTo = c.formatCalendarDateAndTime()
                } else {
                    c.add(Calendar.DAY_OF_YEAR, -6)
                    dateFrom = c.formatCalendarDateAndTime()
                    c.add(Calendar.DAY_OF_YEAR, 7)
                    dateTo = c.formatCalendarDateAndTime()
                }

            return when (networkHandler.isConnected) {
                true -> request(
                    service.getData(
                        profileCode,
                        dateFrom,
                        dateTo
                    ), { dataString: String ->
                        val data = ServerResponseMapper.parseEntityArchiveData(dataString).toDomain()
                        // The archive data is cached for the profile before being returned, so the
                        // local copy reflects the last successful fetch.
                        userDataSource.setProfileArchiveData(profileCode, data)
                        data
                    },
                    String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The fixed 0 is sent just before numberOfChecks in the service call.
         */
        override fun getRefractionTable(
            profileCode: Int,
            category: String,
            type: String,
            numberOfChecks: Int
        ): Either<Failure, List<Refraction>> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getFromRefractionTable(
                        profileCode,
                        category,
                        type,
                        0,
                        numberOfChecks
                    ),
                    {
                        serverMapper.parseArrayResponse<EntityRefraction>(it).mapNotNull { it.toDomain() }
                    },
                    String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Same parsing as getRefractionTable, but reads from the reading-glasses endpoint for the
         * profile.
         */
        override fun getReadingGlasses(profileCode: Int): Either<Failure, List<Refraction>> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getReadingGlasses(profileCode),
                    {
                        serverMapper.parseArrayResponse<EntityRefraction>(it).mapNotNull { it.toDomain() }
                    },
                    String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }


        override fun getBlinkChecks(
            profileCode: Int,
            type: String?,
            numberOfChecks: Int
        ): Either<Failure, List<MeasurementStreamExtra>> {
            return Either.Left(Failure.NetworkConnection)
        }

        override fun postBlinkStream(
            profileCode: Int,
            blinkStream: MeasurementStreamExtra
        ): Either<Failure, List<MeasurementStreamExtra>> {
            return Either.Left(Failure.NetworkConnection)
        }

        /**
         * The device characteristics string is posted for the profile, and the new device id is
         * read from the reply with parseDeviceId.
         */
        override fun postDeviceCharacteristics(
            accountId: Int,
            profileCode: Int,
            deviceInfo: String
        ): Either<Failure, Int> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postDeviceCharacteristics(profileCode, deviceInfo),
                    { serverMapper.parseDeviceId(it) },
                    "0"
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Only the "profile" member of the response object is parsed; everything else in the reply
         * is ignored.
         */
        override fun utils(): Either<Failure, ServerUtils> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getUtils(),
                    {
                        // The member is turned back into JSON text because the mapper works on
                        // strings, not on JSONObject values.
                        val jsonProfile = JSONObject(it).get("profile").toString()
                        serverMapper.parseObjectResponse<EntityServerUtils>(jsonProfile)?.toDomain()
                            ?: ServerUtils.empty()
                    },
                    "0"
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }


        /**
         * Sends name and birthday as a plain string map; the reply is parsed as the updated user
         * account.
         */
        override fun createProfile(name: String, birthday: String): Either<Failure, UserAccount> {
            val options = mapOf(
                "name" to name,
                "birthday" to birthday
            )
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postProfileV1(options), {
                        serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                    }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Assembles a multipart form from the non-null fields and posts it to one of two
         * endpoints, depending on whether an avatar path is given.
         */
        override fun createProfileV2(
            parentProfileCode: Int,
            name: String,
            avatar: String?,
            birthday: String?,
            genre: Long?,
            survey: Long?,
            protection: Long?,
            ownDevice: Boolean?,
            ethnicity: Long?,
            alias: String?
        ): Either<Failure, UserAccount> {

            // Each text field becomes a multipart/form-data part; numbers are sent as their
            // decimal string.
            val optionsparentProfileCode =
                RequestBody.create(
                    MultipartBody.FORM,
                    parentProfileCode.toString()
                )
            val optionsname =
                RequestBody.create(
                    MultipartBody.FORM,
                    name
                )
            // Mutable so the optional parts below can be added only when their values are present.
            val mapOptions = mutableMapOf(
                "parentProfileCode" to optionsparentProfileCode,
                "name" to optionsname
            )
            if (birthday != null) {
                val optionsBirthday =
                    RequestBody.create(
                        MultipartBody.FORM,
                        birthday
                    )
                mapOptions["birthday"] = optionsBirthday
            }

            if (genre != null) {
                val optionsGenre =
                    RequestBody.create(
                        MultipartBody.FORM,
                        genre.toString()
                    )
                // The genre argument is sent under the form key "gender".
                mapOptions["gender"] = optionsGenre
            }
            if (survey != null) {
                val optionsSurvey =
                    RequestBody.create(
                        MultipartBody.FORM,
                        survey.toString()
                    )
                mapOptions["survey"] = optionsSurvey
            }
            if (protection != null) {
                val optionsProtection =
                    RequestBody.create(
                        MultipartBody.FORM,
                        protection.toString()
                    )
                mapOptions["protection"] = optionsProtection
            }
            if (ownDevice != null) {
                // Boolean.compareTo(false) turns true into "1" and false into "0".
                val optionsOwnDevice =
                    RequestBody.create(
                        MultipartBody.FORM,
                        ownDevice.compareTo(false).toString()
                    )
                mapOptions["ownDevice"] = optionsOwnDevice
            }
            if (ethnicity != null) {
                val optionsEthnicity =
                    RequestBody.create(
                        MultipartBody.FORM,
                        ethnicity.toString()
                    )
                // The ethnicity argument is sent under the form key "eth".
                mapOptions["eth"] = optionsEthnicity
            }

            if (alias != null) {
                val optionsAlias =
                    RequestBody.create(
                        MultipartBody.FORM,
                        alias
                    )
                mapOptions["alias"] = optionsAlias
            }

            return when (networkHandler.isConnected) {
                true -> {
                    // Both null and an empty path go to the no-avatar endpoint, so no File is
                    // created for an empty string.
                    if (avatar != null && avatar != "") {
                        val photoFile = File(avatar)
                        // The MIME check runs before anything is uploaded; a non-JPEG extension
                        // returns its Failure and no request is made.
                        when (val mimeType = photoFile.absolutePath.getMimeType()) {
                            is Either.Left -> Either.Left(mimeType.a)
                            is Either.Right -> {
                                val surveyBody = RequestBody.create(
                                    MediaType.parse(mimeType.b),
                                    photoFile
                                )
                                // The image is attached as the "document_file" part under the
                                // file's own name.
                                val avatarFile =
                                    MultipartBody.Part.createFormData(
                                        "document_file",
                                        photoFile.name,
                                        surveyBody
                                    )
                                request(
                                    service.postProfileV2WithAvatar(
                                        mapOptions, avatarFile
                                    ), {
                                        serverMapper.parseObjectResponse<EntityUserAccount>(it)
                                            ?.toDomain()
                                    }, String.empty()
                                )
                            }
                        }

                    } else {
                        request(
                            service.postProfileV2NoAvatar(
                                mapOptions
                            ), {
                                serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                            }, String.empty()
                        )
                    }
                }
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The reply to a deletion is parsed as the updated user account, not as the deleted
         * profile.
         */
        override fun deleteProfile(profileCode: Int): Either<Failure, UserAccount> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.deleteProfile(profileCode), {
                        serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                    }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Updates a profile with a multipart form built only from the non-null fields, with or
         * without a new avatar, and caches the returned profile locally.
         */
        override fun editProfile(
            accountcode: Int,
            profileCode: Int,
            avatar: String?,
            birthday: String?,
            genre: Long?,
            survey: Long?,
            protection: Long?,
            timeLimit: String?,
            ownDevice: Boolean?,
            ethnicity: Long?,
            alias: String?,
            isChildEditing: Boolean?
        ): Either<Failure, Profile> {
            // Starts empty; this form carries no parentProfileCode or name, unlike
            // createProfileV2.
            val mapOptions = mutableMapOf<String, RequestBody>()
            if (birthday != null) {
                val optionsBirthday =
                    RequestBody.create(
                        MultipartBody.FORM,
                        birthday
                    )
                mapOptions["birthday"] = optionsBirthday
            }

            if (genre != null) {
                val optionsGenre =
                    RequestBody.create(
                        MultipartBody.FORM,
                        genre.toString()
                    )
                mapOptions["gender"] = optionsGenre
            }
            if (survey != null) {
                val optionsSurvey =
                    RequestBody.create(
                        MultipartBody.FORM,
                        survey.toString()
                    )
                mapOptions["survey"] = optionsSurvey
            }
            if (protection != null) {
                val optionsProtection =
                    RequestBody.create(
                        MultipartBody.FORM,
                        protection.toString()
                    )
                mapOptions["protection"] = optionsProtection
            }
            if (timeLimit != null) {
                val optionsTimeLimit =
                    RequestBody.create(
                        MultipartBody.FORM,
                        timeLimit
                    )
                mapOptions["timeLimit"] = optionsTimeLimit
            }
            if (ownDevice != null) {
                val optionsOwnDevice =
                    RequestBody.create(
                        MultipartBody.FORM,
                        ownDevice.compareTo(false).toString()
                    )
                mapOptions["ownDevice"] = optionsOwnDevice
            }
            if (ethnicity != null) {
                val optionsEthnicity =
                    RequestBody.create(
                        MultipartBody.FORM,
                        ethnicity.toString()
                    )
                mapOptions["eth"] = optionsEthnicity
            }

            if (alias != null) {
                val optionsAlias =
                    RequestBody.create(
                        MultipartBody.FORM,
                        alias
                    )
                mapOptions["alias"] = optionsAlias
            }
            // isChild is added to every edit request, whatever fields are set.
            val optionsIsChild =
                RequestBody.create(
                    MultipartBody.FORM,
                    isChildEditing.toString()
                )
            mapOptions["isChild"] = optionsIsChild
            return when (networkHandler.isConnected) {
                true -> {
                    // Unlike createProfileV2, only null selects the no-avatar branch here; an
                    // empty path still goes through the MIME check.
                    if (avatar != null) {
                        val photoFile = File(avatar)
                        when (val mimeType = photoFile.absolutePath.getMimeType()) {
                            is Either.Left -> Either.Left(mimeType.a)
                            is Either.Right -> {
                                val surveyBody = RequestBody.create(
                                    MediaType.parse(mimeType.b),
                                    photoFile
                                )
                                val avatarFile =
                                    MultipartBody.Part.createFormData(
                                        "document_file",
                                        photoFile.name,
                                        surveyBody
                                    )
                                // With an avatar the V2 edit endpoint is used, and the parsed
                                // profile is saved to userDataSource before being returned.
                                request(service.putUserEditV2(profileCode, mapOptions, avatarFile), { response: String ->
                                            val dataEntity = serverMapper.parseObjectResponse<EntityProfile>(response)?.toDomain()
                                            userDataSource.setProfile(dataEntity)
                                            dataEntity
                                        },
                                        String.empty())
                            }
                        }

                    } else {
                        // An empty reply yields null and leaves the cached profile untouched;
                        // otherwise the parsed profile is cached and returned.
                        request(service.putUserEdit(profileCode, mapOptions), { response: String ->
                                    when (response.isEmpty()) {
                                        true -> null
                                        false -> {
                                            val dataEntity = serverMapper.parseObjectResponse<EntityProfile>(response)?.toDomain()
                                            userDataSource.setProfile(dataEntity)
                                            dataEntity
                                        }
                                    }
                                },String.empty())
                    }
                }
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Validates the image type before checking connectivity, so an unsupported file fails with
         * ImageExtensionType even when offline.
         */
        override fun uploadAvatar(accountcode: Int, avatar: String): Either<Failure, Profile> {
            val photoFile = File(avatar)
            // The Left case carries the MIME failure through unchanged, with the right-hand type
            // widened to Profile.
            return when (val mimeType = photoFile.absolutePath.getMimeType()) {
                is Either.Left -> Either.Left(mimeType.a)
                is Either.Right -> {

                    val surveyBody = RequestBody.create(
                        MediaType.parse(
                            mimeType.b
                        ), photoFile
                    )
                    val avatarFile =
                        MultipartBody.Part.createFormData("document_file", photoFile.name, surveyBody)
                    // Connectivity is checked only after the multipart part has been built.
                    when (networkHandler.isConnected) {
                        true -> request(
                            service.putUploadAvatar(
                                accountcode,
                                avatarFile
                            ), {
                                serverMapper.parseObjectResponse<EntityProfile>(it)?.toDomain()
                            }, String.empty()
                        )
                        false -> Either.Left(Failure.NetworkConnection)
                    }
                }
            }
        }

        /**
         * Derives a MIME type from the path's extension and accepts only JPEG. For example,
         * "/x/a.jpg" resolves through MimeTypeMap to a JPEG type and gives Right, while "/x/a.png"
         * resolves to "image/png" and gives Left(ImageExtensionType).
         */
        private fun String.getMimeType(): Either<Failure, String> {
            // The extension is taken from the path text, not from the file contents.
            return when (val fileExtension = MimeTypeMap.getFileExtensionFromUrl(this)) {
                null -> Either.Left(Failure.ImageExtensionType)
                else -> {
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                    // Only these two strings pass; an unknown extension, which gives a null MIME
                    // type, fails in the same way as a non-JPEG type.
                    when (mimeType) {
                        null -> Either.Left(Failure.ImageExtensionType)
                        "image/jpeg" -> Either.Right(mimeType)
                        "image/jpg" -> Either.Right(mimeType)
                        else -> Either.Left(Failure.ImageExtensionType)
                    }
                }
            }
        }

        /**
         * Posts the four fields as a single JSON object; the reply body is ignored.
         */
        override fun signup(
            firstname: String,
            lastname: String,
            email: String,
            country: String
        ): Either<Failure, Unit> {
            val json = JSONObject()
            json.put("firstname", firstname)
            json.put("lastname", lastname)
            json.put("email", email)
            json.put("country", country)
            return when (networkHandler.isConnected) {
                true -> {
                    request(
                        service.postSignUp(json.toString()),
                        { Unit }, String.empty()
                    )
                }
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The reply is parsed as a JSON object and passed on as text, so a body that is not a JSON
         * object cannot be mapped into Terms.
         */
        override fun getConditions(lang: String, type: String?): Either<Failure, Terms> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getConditions(lang, type),
                    {
                        serverMapper.parseObjectResponse<EntityTerms>(JSONObject(it).toString())?.toDomain()
                            ?: Terms.empty()
                    },
                    String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Sends the terms and finalities arrays as JSON text inside a form map, along with the
         * promotions string.
         */
        override fun setTerms(
            terms: JSONArray,
            finalities: JSONArray,
            promotions: String,
            accountcode: Int
        ): Either<Failure, Unit> {
            // The account code is sent under the camel-case key "accountCode".
            val options = mapOf(
                "terms" to terms.toString(),
                "finalities" to finalities.toString(),
                "promotions" to promotions,
                "accountCode" to accountcode.toString()
            )
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postTerms(options),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }


        /**
         * Posts type and url as a JSON object; success maps to Unit whatever the reply holds.
         */
        override fun postCampaign(type: String, url: String): Either<Failure, Unit> {
            val jsonObj = JSONObject()
            jsonObj.put("type", type)
            jsonObj.put("url", url)

            return when (networkHandler.isConnected) {
                true -> {
                    request(
                        service.postCampaign(jsonObj.toString()),
                        { Unit }, Unit
                    )
                }
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Shares the sign-in endpoint with signin and signinSocial; the result is not stored in
         * userDataSource.
         */
        override fun signInApprender(
            username: String,
            password: String
        ): Either<Failure, UserAccount> {
            val options = mapOf(
                "social" to "apprender",
                "username" to username,
                "password" to password
            )
            return when (networkHandler.isConnected) {
                true -> request(service.postSignin(options), {
                    serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                }, String.empty())
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The child hash is sent under the form key "hash".
         */
        override fun assignSupervisor(childHash: String): Either<Failure, Unit> {
            val options = mapOf(
                "hash" to childHash
            )
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postSupervisor(options),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Success maps to Unit whatever the reply contains.
         */
        override fun petitionRecalibration(profileCode: Int): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postRecalibrationPetition(profileCode),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The code argument is passed as given to postLogoutPetition.
         */
        override fun petitionLogout(code: Int): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postLogoutPetition(code),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Returns Unit on success in either direction.
         */
        override fun petitionProtection(profileCode: Int, b: Boolean): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                // true calls postProtectionOn and false calls postProtectionOff; there is no
                // single endpoint with a flag.
                true -> if (b)
                    request(
                        service.postProtectionOn(profileCode),
                        { Unit }, Unit
                    )
                else
                    request(
                        service.postProtectionOff(profileCode),
                        { Unit }, Unit
                    )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Success maps to Unit whatever the reply contains.
         */
        override fun acceptLogout(profileCode: Int): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postAcceptLogout(profileCode),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Completes the recalibration started by petitionRecalibration on its own endpoint;
         * success maps to Unit.
         */
        override fun acceptRecalibration(profileCode: Int): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.postAcceptRecalibration(profileCode),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Serializes the refraction as a JSON object whose numeric fields are written as strings,
         * and posts it for the profile.
         */
        override fun postRefraction(profileCode: Int, refraction: Refraction?): Either<Failure, Unit> {
            val json = JSONObject()
            // With no refraction the record gets timestamp "0" and the defaults "home_alone",
            // "myopia" and "OX" for type, category and eye.
            json.put("timestamp", if (refraction == null) "0" else refraction.timestamp)
            json.put("type", refraction?.type ?: "home_alone")
            json.put("category", refraction?.category ?: "myopia")
            json.put("eye", refraction?.eye ?: "OX")
            json.put("sphere", refraction?.sphere.toString())
            json.put("cylinder", refraction?.cylinder.toString())
            json.put("axis", refraction?.axis.toString())
            json.put("duration", refraction?.duration.toString())
            json.put("correction", refraction?.correction.toString())
            json.put("visualAcuity", refraction?.visualAcuity.toString())
            json.put("distance", refraction?.distance.toString())
            json.put("stimulus_type", refraction?.stimulusType)
            json.put("stimulus_color", refraction?.stimulusColor)
            json.put("observation", refraction?.observation)

            return when (networkHandler.isConnected) {
                true -> request(
                    service.postRefraction(profileCode, json.toString()),
                    { Unit }, String.empty()
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Email and password go as a form map to the shared sign-in endpoint; the reply is parsed
         * as the user account.
         */
        override fun signin(
            email: String,
            password: String
        ): Either<Failure, UserAccount> {
            val options = mapOf(
                "email" to email,
                "password" to password
            )
            return when (networkHandler.isConnected) {
                true -> request(service.postSignin(options), {
                    serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                }, String.empty())
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * No arguments are sent; the reply is parsed as the user account for the current session.
         */
        override fun session(): Either<Failure, UserAccount> {
            return when (networkHandler.isConnected) {
                true -> request(service.getSession(), {
                    serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                }, String.empty())
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * Signs in with a social provider name and token through the shared sign-in endpoint.
         */
        override fun signinSocial(
            social: String,
            token: String
        ): Either<Failure, UserAccount> {
            val options = mapOf(
                "social" to social,
                "token" to token
            )
            return when (networkHandler.isConnected) {
                true -> request(service.postSignin(options), {
                    val data = serverMapper.parseObjectResponse<EntityUserAccount>(it)?.toDomain()
                    // Of the sign-in methods in this class, only this one saves the parsed account
                    // into userDataSource, and it does so before the value is returned.
                    userDataSource.userDataAccount = data
                    data
                }, String.empty())
                false -> Either.Left(Failure.NetworkConnection)
            }
        }

        /**
         * The email is passed to getRecoveryPassword; success maps to Unit whatever the reply
         * holds.
         */
        override fun recoveryPassword(email: String): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                true -> request(
                    service.getRecoveryPassword(email),
                    { Unit },
                    Unit
                )
                false -> Either.Left(Failure.NetworkConnection)
            }
        }
    }
}
