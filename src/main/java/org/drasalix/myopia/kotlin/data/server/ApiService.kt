/*
 * Declares the app's HTTP endpoints as a Retrofit interface, from which a client implementation is
 * built at runtime. Each method only describes a request: its verb and relative path come from the
 * companion's constants, braces in a path are filled from @Path arguments, and nothing is sent
 * until the returned Call is executed or enqueued. Most calls return the response body as a String
 * for the caller to parse, while the Call<Unit> ones report only success or failure. The companion
 * keeps every path and placeholder name as a const val so the annotations can use them.
 */
package org.drasalix.myopia.kotlin.data.server

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Resolves to accounts/session relative to the base URL; a caller that omits lang sends
     * lang=en.
     */
    @GET(ACCOUNTS_ENDPOINT + GET_SESSION)
    fun getSession(@Query("lang") lang: String = "en"): Call<String>

    /**
     * The String is sent as the request body as given, so any serialization must happen before the
     * call.
     */
    @POST(ACCOUNTS_ENDPOINT + POST_SIGNUP)
    fun postSignUp(@Body body: String): Call<String>

    /**
     * Each map entry becomes one field of an application/x-www-form-urlencoded body.
     */
    @FormUrlEncoded
    @POST(ACCOUNTS_ENDPOINT + POST_SIGNIN)
    fun postSignin(@FieldMap body: Map<String, String>): Call<String>

    /**
     * The email fills a path segment, so it is percent-encoded into the URL and not sent as a
     * query or body value.
     */
    @GET(ACCOUNTS_ENDPOINT + GET_RECOVERY_PASSWORD)
    fun getRecoveryPassword(@Path("email") email: String): Call<Unit>

    /**
     * A null type leaves the type parameter out of the URL entirely, while lang is always sent.
     */
    @GET(ACCOUNTS_ENDPOINT + GET_TERMS)
    fun getConditions(@Query("lang") lang: String, @Query("type") type: String?): Call<String>

    /**
     * Shares accounts/terms with getConditions; only the verb and the form body tell the two
     * apart.
     */
    @FormUrlEncoded
    @POST(ACCOUNTS_ENDPOINT + GET_TERMS)
    fun postTerms(@FieldMap terms: Map<String, String>): Call<String>

    @FormUrlEncoded
    @POST(PROFILES_ENDPOINT)
    fun postProfileV1(@FieldMap body: Map<String, String>): Call<String>

    @Multipart
    @POST(PROFILES_V2_ENDPOINT)
    fun postProfileV2NoAvatar(@PartMap body: Map<String, @JvmSuppressWildcards RequestBody>?): Call<String>

    /**
     * Same path as postProfileV2NoAvatar plus one raw part; Retrofit skips a null part, so with
     * map null the request matches the no-avatar variant.
     */
    @Multipart
    @POST(PROFILES_V2_ENDPOINT)
    fun postProfileV2WithAvatar(@PartMap body: Map<String, @JvmSuppressWildcards RequestBody>?, @Part map: MultipartBody.Part?): Call<String>

    @Multipart
    @PUT(PUT_USER_EDIT)
    fun putUserEdit(@Path(PARAM_PROFILE_CODE) profileCode: Int, @PartMap body: Map<String, @JvmSuppressWildcards RequestBody>): Call<String>

    /**
     * Same PUT as putUserEdit with an optional raw part; with a null part only the text fields are
     * sent.
     */
    @Multipart
    @PUT(PUT_USER_EDIT)
    fun putUserEditV2(@Path(PARAM_PROFILE_CODE) profileCode: Int, @PartMap body: Map<String, @JvmSuppressWildcards RequestBody>, @Part map: MultipartBody.Part?): Call<String>

    /**
     * Sends only the avatar part to profiles/{profileCode}, so no other profile fields are
     * included in this request.
     */
    @Multipart
    @PUT(PUT_USER_EDIT)
    fun putUploadAvatar(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Part map: MultipartBody.Part): Call<String>

    /**
     * GET, PUT and DELETE on one profile all target PUT_USER_EDIT; for example profileCode 42
     * gives profiles/42.
     */
    @GET(PUT_USER_EDIT)
    fun getProfile(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    @DELETE(PUT_USER_EDIT)
    fun deleteProfile(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    /**
     * Both filters are optional: a null search or location is dropped from the query, so passing
     * both null requests centers/ with no parameters.
     */
    @GET(CENTERS_ENDPOINT)
    fun getCenters(@Query("search") search: String?, @Query("location") location: String?): Call<String>

    @GET(GET_CENTER)
    fun getCenter(@Path(PARAM_CENTER_CODE) center: Int): Call<String>

    @GET(GET_PROFESSIONAL_CONFIGURATION)
    fun getProfessionalConfiguration(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    /**
     * askCenter and deleteCenters address the same profiles/{profileCode}/centers/{centerCode}
     * path and differ only by verb.
     */
    @POST(POST_ASK_CENTER)
    fun askCenter(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Path(PARAM_CENTER_CODE) centerCode: Int): Call<Unit>

    @DELETE(DELETE_CENTER)
    fun deleteCenters(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Path(PARAM_CENTER_CODE) centerCode: Int): Call<String>

    /**
     * GET_DATA has no profiles/ prefix of its own, so the full path profiles/{profileCode}/data
     * comes only from this concatenation; start and end are sent as given, with no format checked
     * here.
     */
    @GET(PROFILES_ENDPOINT + GET_DATA)
    fun getData(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Query("start") start: String, @Query("end") end: String): Call<String>

    /**
     * The map's headers are added to this request only, and the body String is sent as given; the
     * Unit result keeps only the status.
     */
    @POST(POST_DATA)
    fun postData(@HeaderMap headers: Map<String, String>, @Path(PARAM_PROFILE_CODE) profileCode: Int, @Path(PARAM_DEVICE_CODE) deviceCode: Int, @Body body: String): Call<Unit>

    @POST(POST_LOGOUT_PETITION)
    fun postLogoutPetition(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    @POST(POST_RECALIBRATION_PETITION)
    fun postRecalibrationPetition(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    /**
     * The device, calibration, acuity, refraction, reading-glasses and appointment-list paths
     * start with profile/ (singular), a different prefix from profiles/, so each must be kept as
     * written.
     */
    @PUT(PUT_DEVICE)
    fun putDevice(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Path(PARAM_DEVICE_CODE) deviceCode: Int, @Body body: String): Call<String>

    @POST(POST_DEVICE)
    fun postDeviceCharacteristics(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Body body: String): Call<String>

    @POST(POST_ACCEPT_RECALIBRATION)
    fun postAcceptRecalibration(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    @POST(POST_ACCEPT_LOGOUT)
    fun postAcceptLogout(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    @GET(GET_CALIBRATION)
    fun getDeviceCalibration(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Path(PARAM_DEVICE_CODE) deviceCode: Int): Call<String>

    /**
     * Writes go to profile/{profileCode}/VisualAcuity, while reads use a different path ending in
     * VisualAcuitys.
     */
    @POST(POST_VISUAL_ACUITY)
    fun postVisualAcuity(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Body body: String): Call<String>

    @GET(GET_VISUAL_ACUITY)
    fun getVisualAcuity(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    @POST(POST_REFRACTION)
    fun postRefraction(@Path(PARAM_PROFILE_CODE) profileCode: Int, @Body body: String): Call<String>

    /**
     * Reads from the path postRefraction writes to. page is sent unchanged as offset and
     * numberOfChecks as size; for example page 2 and numberOfChecks 10 give
     * ?category=c&type=t&offset=2&size=10.
     */
    @GET(GET_REFRACTION_TABLE)
    fun getFromRefractionTable(
        @Path(PARAM_PROFILE_CODE) profileCode: Int,
        @Query(PARAM_CHECK_CATEGORY) category: String,
        @Query(PARAM_CHECK_TYPE) type: String,
        @Query(PARAM_CHECK_OFFSET) page: Int,
        @Query(PARAM_CHECK_SIZE) numberOfChecks: Int
    ): Call<String>

    @GET(GET_REFRACTION)
    fun getRefractions(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    @GET(GET_READING_GLASSES)
    fun getReadingGlasses(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    /**
     * All four values are path segments, not query parameters, so each must be supplied; finalDate
     * fills the placeholder named by PARAM_FINAL_DATE.
     */
    @GET(AVAILABLE_HOURS_TWO_DATES)
    fun getHoursBetweenTwoDates(
        @Path(PARAM_CENTER_CODE) centerCode: Int,
        @Path(PARAM_PURPOSE) purpose: String,
        @Path(PARAM_INITIAL_DATE) initialDate: String,
        @Path(PARAM_FINAL_DATE) finalDate: String
    ): Call<String>

    @GET(GET_AVAILABLE_SERVICES)
    fun getAvailableServices(@Path(PARAM_CENTER_CODE) centerCode: Int): Call<String>

    @GET(GET_APPOINTMENTS)
    fun getAppointments(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<String>

    /**
     * An appointment is created by center, but edited, reviewed and deleted by appointment code
     * alone.
     */
    @POST(CREATE_APPOINTMENT)
    fun createAppointment(@Path(PARAM_CENTER_CODE) centerCode: Int, @Body body: String): Call<String>

    @PUT(PUT_APPOINTMENT_EDIT)
    fun putAppointment(@Path(PARAM_APPOINTMENT_CODE) appointmentCode: Int, @Body body: String): Call<String>

    @PUT(PUT_APPOINTMENT_REVIEW)
    fun putAppointmentReview(@Path(PARAM_APPOINTMENT_CODE) appointmentCode: Int, @Body body: String): Call<String>

    /**
     * Shares appointment/{appointmentCode} with putAppointment; only the verb differs.
     */
    @DELETE(DELETE_APPOINTMENT)
    fun deleteAppointment(@Path(PARAM_APPOINTMENT_CODE) appointmentCode: Int): Call<String>

    @POST(POST_CAMPAIGN)
    fun postCampaign(@Body body: String): Call<Unit>

    /**
     * Account-level center links use accounts/{accountCode}/Center/{centerCode}, with a capital C,
     * separate from the profile-level paths used by askCenter.
     */
    @POST(POST_ASK_CENTER_ACCOUNT)
    fun addCenterToAccount(@Path(PARAM_ACCOUNT_CODE) accountCode: Int, @Path(PARAM_CENTER_CODE) centerCode: Int): Call<String>

    @DELETE(DELETE_CENTER_ACCOUNT)
    fun deleteCentersFromAccount(@Path(PARAM_ACCOUNT_CODE) accountCode: Int, @Path(PARAM_CENTER_CODE) centerCode: Int): Call<String>

    /**
     * The only path written inline and not through a companion constant.
     */
    @GET("utils/configuration")
    fun getUtils(): Call<String>

    /**
     * Resolves to profiles/supervisors/ and sends the map as form fields.
     */
    @FormUrlEncoded
    @POST(PROFILES_ENDPOINT + SUPERVISORS_ENDPOINT)
    fun postSupervisor(@FieldMap body: Map<String, String>): Call<String>

    /**
     * code has a default but the state after it does not, so a Kotlin caller must pass state by
     * name to keep the default, which is oauth_ followed by PARAM_PARENT_TOKEN_MANUAL.
     */
    @GET(GET_LOGIN_RESPONSE)
    fun getLoginResponse(@Query("t") code: String = "oauth_" + PARAM_PARENT_TOKEN_MANUAL, @Query("state") state: String):  Call<String>

    /**
     * code and state are required; manual defaults to PARAM_CHILD_TOKEN_MANUAL, and the return
     * query key defaults to access_token.
     */
    @GET(GET_TOKEN)
    fun getToken(@Query("code") code: String, @Query("state") state: String, @Query("manual") manual: String = PARAM_CHILD_TOKEN_MANUAL, @Query("return") demand: String = "access_token"):  Call<String>

    /**
     * Both protection calls extend the same base: off gives
     * profiles/{profileCode}/protection/request/off and on gives
     * profiles/{profileCode}/protection/request/on, though the base constant's name mentions only
     * off.
     */
    @POST(POST_PROTECTION_OFF_PETITION + PROTECTION_OFF_ENDPOINT)
    fun postProtectionOff(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<Unit>

    @POST(POST_PROTECTION_OFF_PETITION + PROTECTION_ON_ENDPOINT)
    fun postProtectionOn(@Path(PARAM_PROFILE_CODE) profileCode: Int): Call<Unit>


    companion object Factory {
        const val GET_SESSION = "session"
        const val POST_SIGNUP = "signup"
        const val POST_SIGNIN = "login"
        const val GET_SIGNIN = "signin"

        const val GET_RECOVERY_PASSWORD = "recoveryPassword/{email}"

        const val GET_TERMS = "terms"

        const val USERS_ENDPOINT = "users/"
        const val PROFILES_ENDPOINT = "profiles/"
        const val PARAM_PROFILE_CODE = "profileCode"
        // It expands to "profiles/{profileCode}" and also backs getProfile, deleteProfile and
        // putUploadAvatar.
        const val PUT_USER_EDIT = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}"
        const val GET_PROFESSIONAL_CONFIGURATION = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/configuration"

        const val PROFILES_V2_ENDPOINT = "profiles/v2"

        const val CENTERS_ENDPOINT = "centers/"
        const val PARAM_CENTER_CODE = "centerCode"
        const val GET_CENTER = "centers/{$PARAM_CENTER_CODE}"
        const val POST_ASK_CENTER = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/centers/{$PARAM_CENTER_CODE}"
        const val DELETE_CENTER = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/centers/{$PARAM_CENTER_CODE}"

        const val PARAM_DEVICE_CODE = "deviceCode"

        const val GET_DATA = "{$PARAM_PROFILE_CODE}/data"
        const val POST_DATA = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/devices/{$PARAM_DEVICE_CODE}/data"

        const val POST_LOGOUT_PETITION = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/logout/request"

        const val POST_RECALIBRATION_PETITION = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/recalibration/request"
        const val POST_ACCEPT_RECALIBRATION = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/recalibration/accept"
        const val POST_ACCEPT_LOGOUT = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/logout/accept"

        const val PUT_DEVICE = "profile/{$PARAM_PROFILE_CODE}/device/{$PARAM_DEVICE_CODE}"
        const val PARAM_DEVICE_ID = "deviceId"
        const val POST_DEVICE = "profile/{$PARAM_PROFILE_CODE}/device"

        const val GET_CALIBRATION = "profile/{$PARAM_PROFILE_CODE}/device/{$PARAM_DEVICE_CODE}/calibration"

        const val POST_VISUAL_ACUITY = "profile/{$PARAM_PROFILE_CODE}/VisualAcuity"
        const val GET_VISUAL_ACUITY = "profile/{$PARAM_PROFILE_CODE}/VisualAcuitys"

        const val POST_REFRACTION = "profile/{$PARAM_PROFILE_CODE}/refractiontable"
        const val GET_REFRACTION = "profile/{$PARAM_PROFILE_CODE}/refractions"
        const val GET_REFRACTION_TABLE = "profile/{$PARAM_PROFILE_CODE}/refractiontable"

        const val POST_PRESBICIA = "profile/{$PARAM_PROFILE_CODE}/presbicia"
        const val GET_READING_GLASSES = "profile/{$PARAM_PROFILE_CODE}/presbicias"


        const val PARAM_PURPOSE = "purpose"
        const val PARAM_INITIAL_DATE = "initial_date"
        const val PARAM_FINAL_DATE = "end_date"
        // Expands to centers/{centerCode}/availability/{purpose}/{initial_date}/{end_date}, so the
        // date placeholders are initial_date and end_date.
        const val AVAILABLE_HOURS_TWO_DATES = "centers/{$PARAM_CENTER_CODE}/availability/{$PARAM_PURPOSE}/{$PARAM_INITIAL_DATE}/{$PARAM_FINAL_DATE}"
        const val GET_AVAILABLE_SERVICES = "centers/{$PARAM_CENTER_CODE}/availability/services"
        const val GET_APPOINTMENTS = "profile/{$PARAM_PROFILE_CODE}/appointment"
        const val CREATE_APPOINTMENT = "centers/{$PARAM_CENTER_CODE}/appointment"
        const val PARAM_APPOINTMENT_CODE = "appointmentCode"
        const val PUT_APPOINTMENT_EDIT = "appointment/{$PARAM_APPOINTMENT_CODE}"
        const val PUT_APPOINTMENT_REVIEW = "appointment/{$PARAM_APPOINTMENT_CODE}/review"

        const val DELETE_APPOINTMENT = "appointment/{$PARAM_APPOINTMENT_CODE}"

        const val POST_CAMPAIGN = "campaigns"

        // The accounts constants are joined at the use site; for example ACCOUNTS_ENDPOINT +
        // POST_SIGNIN gives accounts/login.
        const val ACCOUNTS_ENDPOINT = "accounts/"
        const val PARAM_ACCOUNT_ID = "accountId"
        const val POST_ACCOUNT = "accounts"
        const val PARAM_ACCOUNT_CODE = "accountCode"
        const val POST_ASK_CENTER_ACCOUNT = ACCOUNTS_ENDPOINT + "{$PARAM_ACCOUNT_CODE}/Center/{$PARAM_CENTER_CODE}"
        const val DELETE_CENTER_ACCOUNT = ACCOUNTS_ENDPOINT + "{$PARAM_ACCOUNT_CODE}/Center/{$PARAM_CENTER_CODE}"


        const val SUPERVISORS_ENDPOINT = "supervisors/"

        // These suffixes begin with a slash because POST_PROTECTION_OFF_PETITION does not end with
        // one.
        const val PROTECTION_ON_ENDPOINT = "/on"
        const val PROTECTION_OFF_ENDPOINT = "/off"
        const val POST_PROTECTION_OFF_PETITION = PROFILES_ENDPOINT + "{$PARAM_PROFILE_CODE}/protection/request"

        const val GET_LOGIN_RESPONSE = "get_login_response.php"
        const val PARAM_CHILD_TOKEN_MANUAL = "CHILD_TOKEN_MANUAL_PLACEHOLDER"
        const val PARAM_PARENT_TOKEN_MANUAL = "PARENT_TOKEN_MANUAL_PLACEHOLDER"
        const val GET_TOKEN = "oauth.php"

        // Query keys for getFromRefractionTable.
        const val PARAM_CHECK_CATEGORY = "category"
        const val PARAM_CHECK_TYPE = "type"
        const val PARAM_CHECK_OFFSET = "offset"
        const val PARAM_CHECK_SIZE = "size"


    }

}
