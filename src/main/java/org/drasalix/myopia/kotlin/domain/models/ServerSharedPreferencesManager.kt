/*
 * Keeps the user account, its profiles and device calibrations, a list of centers and many app
 * flags in one private SharedPreferences file, and copies some of these values into App's static
 * fields. The account and the center list are stored as Gson JSON strings, and every read parses a
 * fresh copy. Changes therefore follow a read, modify, assign-back pattern: read userDataAccount,
 * change the objects, then assign it again so it is re-serialized and App.currentUserAccount is
 * refreshed. Setting currentProfileCode looks the profile up in the stored account, so the account
 * must be written before the profile code, as addContactDataLocally does.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.app.Application
import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.repository.UserLocalDataSource

/**
 * The constructor is public, but getInstance hands out one shared instance per process; a second
 * instance would use the same file but its own editor.
 */
class ServerSharedPreferencesManager(val context: Application): UserLocalDataSource {

    /**
     * Lazy, so the preferences file is opened on first use rather than at construction.
     */
    private val sharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * One Editor is reused by almost every setter; each put is followed by apply, which updates
     * the in-memory values at once and writes to disk in the background.
     */
    private val editor by lazy {
        sharedPreferences.edit()
    }

    /**
     * Updates the head and ipd calibration of the given device in the given profile,
     * if that device exists and is not empty.
     */
    override fun setCalibrationOnUserDataAccount(profileCode: Int, deviceCode: Int, head: Float, ipd: Float) {
        // Uses UserAccount.empty() when nothing is stored, and nothing is saved unless isEmpty()
        // on the account is false.
        val userAccount = userDataAccount ?: UserAccount.empty()
        if (!userAccount.isEmpty()) {
            val profile = userAccount.accounts?.firstOrNull { it.code == profileCode}
            val device = profile?.devices?.firstOrNull {
                it.code == deviceCode
            }
            // An unknown profile or device code changes nothing, but the account is still written
            // back below.
            device?.let {
                if(!it.isEmpty()) {
                    it.head = head
                    it.ipd = ipd
                }
            }
            // The assignment is required because the getter returned a parsed copy, so edits made
            // to it are lost unless it is serialized again.
            userDataAccount = userAccount
        }
    }

    /**
     * Adds newDevice to the profile when no device there has its code; otherwise it updates that
     * device's head and ipd, with null values becoming 1.0. For example, with an existing device 5
     * and a newDevice with code 5, head null and ipd 0.9, the result is head 1.0 and ipd 0.9.
     */
    override fun putCalibrationOnUserDataAccountWithNewDevice(profileCode: Int, newDevice: Device) {
        val userAccount = userDataAccount ?: UserAccount.empty()
        if (!userAccount.isEmpty()) {
            val profile = userAccount.accounts?.firstOrNull { it.code == profileCode }
            val device = profile?.devices?.firstOrNull { it.code == newDevice.code }
            if (device == null) {
                // A new list is built from the old devices plus newDevice and then assigned,
                // instead of appending to the profile's list in place.
                val newList = mutableListOf<Device>()
                profile?.devices?.let {
                    newList.addAll(it)
                }
                newList.add(newDevice)
                // When profileCode matches no profile, profile is null, so this line does nothing
                // and the account is written back unchanged.
                profile?.devices = newList
                userDataAccount = userAccount
            } else {
                setCalibrationOnUserDataAccount(
                    profileCode = profileCode,
                    deviceCode = newDevice.code,
                    head = newDevice.head ?: 1.0F,
                    ipd = newDevice.ipd ?: 1.0F
                )
            }
        }
    }

    /**
     * Matches the device by makeAndModel, not by code, and returns [head, ipd] with 1.0 for
     * anything missing; with no stored account the result is [1.0, 1.0].
     */
    override fun getCalibrationFromUserDataAccount(profileCode: Int, deviceMakeAndModel: String): List<Float> {
        val userAccount = userDataAccount
        val profile = userAccount?.accounts?.firstOrNull { it.code == profileCode }
        val device = profile?.devices?.firstOrNull {
            it.makeAndModel == deviceMakeAndModel
        }
        val result = listOf(
            device?.head ?: 1.0F,
            device?.ipd ?: 1.0F
        )
        return result
    }

    override fun addContactDataLocally(profileCode: Int, email: String, phone: String) {
        val userAccount = userDataAccount ?: UserAccount.empty()
        if (!userAccount.isEmpty()) {
            // Both lookups return the same first profile with this code, so phone and email end up
            // on the same profile.
            userAccount.accounts?.firstOrNull { it.code == profileCode }
                ?.let { profile ->
                    profile.phone = phone
                }
            userAccount.accounts?.firstOrNull { it.code == profileCode }
                ?.let { profile ->
                    profile.email = email
                }
            userDataAccount = userAccount
            // Set after the account is written so that the setter's refresh of App.currentProfile
            // picks up the new contact data.
            currentProfileCode = profileCode
        }
    }

    /**
     * Reads UPDATE_NO_PENDING when the key is absent; writing null removes the key, so it then
     * reads back as UPDATE_NO_PENDING.
     */
    override var pendingUpdate: String?
        get() = sharedPreferences.getString(UPDATE_APP, UPDATE_NO_PENDING)
        set(update) {
            editor.putString(UPDATE_APP, update)
            editor.apply()
        }

    /**
     * Reads 0 when no version has been stored.
     */
    override var pendingUpdateVersion: Long
        get() = sharedPreferences.getLong(NEW_APP_VERSION, 0L)
        set(version) {
            editor.putLong(NEW_APP_VERSION, version)
            editor.apply()
        }

    /**
     * The elvis operator covers getString's nullable return, so "1980" is returned whenever no
     * value is stored.
     */
    override var birthYear: String
        get() = sharedPreferences.getString(KEY_BIRTH_YEAR, "1980") ?: "1980"
        set(birthYear) {
            editor.putString(KEY_BIRTH_YEAR, birthYear).apply()
        }

    /**
     * Clears App.currentCenterList and stores an empty JSON array, so centerList then reads as an
     * empty list.
     */
    fun deleteCenterList() {
        val gson = Gson()
        App.currentCenterList = mutableListOf()
        val toJson = gson.toJson(App.currentCenterList)
        editor.putString(CENTER_LIST, toJson)
        editor.apply()
    }

    /**
     * Stored as JSON of CenterForShared objects and converted to Center on each read, so each read
     * gives new objects.
     */
    var centerList: List<Center>
        get() {
            val gson = Gson()
            // The TypeToken keeps the generic element type, so Gson builds CenterForShared objects
            // instead of untyped maps.
            val listType: Type = object : TypeToken<ArrayList<CenterForShared?>?>() {}.type
            val centerListJSON = sharedPreferences.getString(CENTER_LIST, "")
            val centerListShared: MutableList<CenterForShared> = if (!centerListJSON.isNullOrEmpty()) {
                // Gson returns null for the JSON literal null, and that case also falls back to an
                // empty list.
                gson.fromJson<ArrayList<CenterForShared>>(centerListJSON, listType)
                    ?: arrayListOf()
            } else {
                arrayListOf()
            }
            // centers with code 0 are never kept in the list
            centerListShared.removeIf { it.code == 0 }
            val realList = mutableListOf<Center>()
            for (center in centerListShared) {
                realList.add(center.toCenter())
            }
            return realList
        }
        set(centerList) {
            val gson = Gson()
            // App receives the list as passed, including code-0 centers that are dropped from storage,
            // so App and the next centerList can differ.
            App.currentCenterList = centerList
            val centerListForShared: MutableList<CenterForShared> = mutableListOf()
            for(center in centerList) {
                if(center.code != 0) { // centers with code 0 are not stored
                    centerListForShared.add(center.getCenterForSharedFromCenter())
                }
            }
    
            // Each assignment replaces the whole stored list.
            val toJson = gson.toJson(centerListForShared)
            editor.putString(CENTER_LIST, toJson)
            editor.apply()
        }

    /**
     * Marks the center as connected, which mutates the caller's object, and puts it first; a
     * center whose code is already in the list is added again.
     */
    fun addCenterToList(newCenter: Center) {
        val currentList = this.centerList
        newCenter.apply {
            this.isConnectedWithUser = true
        }
        this.centerList = listOf(newCenter) + currentList
    }

    /**
     * Removes every entry with the same code, not just the first one.
     */
    fun removeCenterFromList(centerToDelete: Center) {
        val currentList = this.centerList.toMutableList()
        currentList.removeIf {
            it.code == centerToDelete.code
        }
        // centers with code 0 are never kept in the list
        currentList.removeIf { it.code == 0 }
        this.centerList = currentList
    }

    /**
     * Parses the stored list on each call and returns Center.empty() when no center has the code.
     */
    fun getCenterFromList(centerCode: Int): Center {
        return this.centerList.firstOrNull { it.code == centerCode } ?: Center.empty()
    }

    var eyeProtectionEnabled: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_EYE_PROTECTION_ENABLED, false)
        }
        set(state) {
            editor.putBoolean(KEY_EYE_PROTECTION_ENABLED, state).apply()
        }

    
    /**
     * Returns null when the key is absent; setting null removes the key.
     */
    var lastKnownCountryCode: String?
        get() {
            return sharedPreferences.getString(COUNTRY, null)
        }
        set(code) {
            editor.putString(COUNTRY, code).apply()
        }

    var researchModeEnabled: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_RESEARCH_MODE_ENABLED, false)
        }
        set(enabled) {
            editor.putBoolean(KEY_RESEARCH_MODE_ENABLED, enabled).apply()
        }

    /**
     * Shares KEY_DEVICE with userDeviceId. A nonzero id reloads DeviceCharacteristics into App,
     * while 0 leaves App's characteristics as they were.
     */
    var currentDeviceId: Int
        get() = sharedPreferences.getInt(KEY_DEVICE, 0)
        set(deviceId) {
        editor.putInt(KEY_DEVICE, deviceId).apply()
        if(deviceId != 0) {
            val customDeviceCharacteristics = DeviceCharacteristics.load()
            App.currentDeviceCharacteristics = customDeviceCharacteristics
        }
    }

    var currentProfileCode: Int
        get() = sharedPreferences.getInt(KEY_CURRENT_PROFILE_ID, 0)
        set(id) {
        editor.putInt(KEY_CURRENT_PROFILE_ID, id).apply()
        // apply has already updated the in-memory value, so currentProfile finds the new id here;
        // an id with no matching profile gives Profile.empty().
        App.currentProfile = currentProfile ?: Profile.empty()
    }

    /**
     * Reads the profile id straight from preferences rather than from App, and returns null when
     * there is no account or no profile with that code.
     */
    override val currentProfile: Profile?
        get() {
            val userData = userDataAccount
            return userData?.accounts?.firstOrNull { it.code == sharedPreferences.getInt(KEY_CURRENT_PROFILE_ID, 0) }
        }

    /**
     * Returns the first profile whose type id equals ProfileType.PARENT.field, or null.
     */
    val parentProfile: Profile?
        get() {
            val userData = userDataAccount
            return userData?.accounts?.firstOrNull { it.type?.id == ProfileType.PARENT.field }
        }

    /**
     * Stores a count under TERMS_LIST; locallyAcceptedTerms reads 0 until it is set.
     */
    fun saveLocallyAcceptedTerms(numberOfTerms: Int) {
        editor.putInt(TERMS_LIST, numberOfTerms).apply()
    }

    val locallyAcceptedTerms: Int
        get() {
            return sharedPreferences.getInt(TERMS_LIST, 0)
        }

    /**
     * Returns null when no account JSON is stored; otherwise each call returns a newly parsed
     * account.
     */
    override var userDataAccount: UserAccount?
        get() {
            val userAccountJSON = sharedPreferences.getString(KEY_USER_ACCOUNT, null)
            return if (userAccountJSON != null) {
                Gson().fromJson(userAccountJSON, UserAccount::class.java)
            } else {
                null
            }
        }
        set(userAccount) {
            val serialFromUser = userAccount?.toJson()
            if (serialFromUser != null) {
                // App gets its own instance parsed from the JSON, so later changes to the argument
                // do not reach App.currentUserAccount.
                App.currentUserAccount = Gson().fromJson(serialFromUser, UserAccount::class.java)
            } else {
                App.currentUserAccount = UserAccount.empty()
            }
            // A null string removes the key, so userDataAccount then returns null while App holds
            // an empty account.
            editor.putString(KEY_USER_ACCOUNT, serialFromUser).apply()
        }

    /**
     * Returns null when there is no account, no profile with that code, or no chart data.
     */
    override fun getProfileArchiveData(profileCode: Int): ArchiveData? {
        return userDataAccount?.accounts?.firstOrNull { it.code == profileCode }?.chartData
    }

    /**
     * With no stored account, this writes null back, which removes the key and resets
     * App.currentUserAccount to an empty account.
     */
    override fun setProfileArchiveData(profileCode: Int, archiveData: ArchiveData?) {
        val userDataAccount = this.userDataAccount
        userDataAccount?.accounts?.firstOrNull { it.code == profileCode }?.chartData = archiveData
        this.userDataAccount = userDataAccount
    }

    val userDeviceId: Int
        get() {
            return sharedPreferences.getInt(KEY_DEVICE, 0)
        }

    /**
     * Replaces the profile with the same code by a copy of the argument. It first sets the
     * argument's devices to the stored ones, so device data always comes from storage. A null
     * profile matches nothing and rewrites the account unchanged, and with no stored account
     * nothing happens.
     */
    override fun setProfile(profile: Profile?) {
        userDataAccount?.let { currentUserData ->
            val account = currentUserData.accounts
            if (account != null) {
                val finalAccounts: List<Profile> = account.map {
                    if (profile?.code == it.code) {
                        profile.devices = it.devices
                        profile.copy()
                    } else {
                        it
                    }
                }
                userDataAccount = currentUserData.copy(accounts = finalAccounts)
            }
        }
    }

    override fun getProfile(profileCode: Int?): Profile? {
        val userAccount = userDataAccount
        return userAccount?.accounts?.firstOrNull { it.code == profileCode }
    }

    /**
     * This setter and urlReferrerSent open a new editor for each write instead of using the shared
     * one.
     */
    var referrerCompleted: Boolean
        get() {
            return sharedPreferences.getBoolean(REFERRED_COMPLETED, false)
        }
        set(isCompleted) {
            sharedPreferences.edit().putBoolean(REFERRED_COMPLETED, isCompleted).apply()
        }

    var urlReferrerSent: Boolean
        get() {
            return sharedPreferences.getBoolean(REFERRER_SENT, false)
        }
        set(sent) {
            sharedPreferences.edit().putBoolean(REFERRER_SENT, sent).apply()
        }

    var urlCampaign: String?
        get() {
            // Returns String.empty() when the key is absent; setting null removes the key.
            return sharedPreferences.getString(KEY_URL_INSTALL_REFERRER, String.empty())
        }
        set(url) {
            editor.putString(KEY_URL_INSTALL_REFERRER, url).apply()
        }

    /**
     * Stored by enum name. Only CHILD, PARENT and YOUNG are recognised, and an absent or unknown
     * name reads as NOT_DEFINED.
     */
    var applicationType: ApplicationType
        get() {
            return when (sharedPreferences.getString(KEY_TYPE_APPLICATION, null)) {
                ApplicationType.CHILD.name -> {
                    ApplicationType.CHILD
                }
                ApplicationType.PARENT.name -> {
                    ApplicationType.PARENT
                }
                ApplicationType.YOUNG.name -> {
                    ApplicationType.YOUNG
                }
                else -> {
                    ApplicationType.NOT_DEFINED
                }
            }
        }
        set(appType) {
            editor.putString(KEY_TYPE_APPLICATION, appType.name).apply()
        }

    var dynamicLinkCenterCode: Int
        get() {
            return sharedPreferences.getInt(KEY_CENTER_DYNAMIC_LINK, 0)
        }
        set(centerCode) {
            editor.putInt(KEY_CENTER_DYNAMIC_LINK, centerCode).apply()
        }

    /**
     * Defaults to true, so an install that never stored this flag counts as completed.
     */
    var onboardingCompleted: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_ONBOARDING_COMPLETED, true)
        }
        set(completed) {
            editor.putBoolean(KEY_ONBOARDING_COMPLETED, completed).apply()
        }

    var onboardingPermissionsShownOnce: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_ONBOARDING_PERMISSIONS_SHOWN, false)
        }
        set(shown) {
            editor.putBoolean(KEY_ONBOARDING_PERMISSIONS_SHOWN, shown).apply()
        }

    /**
     * Reads true until a value is stored.
     */
    var isEyeProtectionEnabledFirstTime: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_EYE_PROTECTION_ENABLED_FIRST_TIME, true)
        }
        set(value) {
            editor.putBoolean(KEY_EYE_PROTECTION_ENABLED_FIRST_TIME, value).apply()
        }

    // Place image advice shown just the first time
    var pickImageAdviceDialogShown: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_PICK_IMAGE_ADVICE_DIALOG_SHOWN, false)
        }
        set(shown) {
            editor.putBoolean(KEY_PICK_IMAGE_ADVICE_DIALOG_SHOWN, shown).apply()
        }

    /**
     * This and the three tutorial flags below default to true, so each tutorial shows until its
     * flag is set to false.
     */
    var showVisualAcuityTutorial: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_SHOW_VA_TUTORIAL, true)
        }
        set(show) {
            editor.putBoolean(KEY_SHOW_VA_TUTORIAL, show).apply()
        }

    var showMyopiaTutorial: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_SHOW_MYOPIA_TUTORIAL, true)
        }
        set(show) {
            editor.putBoolean(KEY_SHOW_MYOPIA_TUTORIAL, show).apply()
        }

    var showReadingGlassesTutorial: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_SHOW_READING_GLASSES_TUTORIAL, true)
        }
        set(show) {
            editor.putBoolean(KEY_SHOW_READING_GLASSES_TUTORIAL, show).apply()
        }

    var showCalibrationTutorial: Boolean
        get() {
            return sharedPreferences.getBoolean(KEY_SHOW_CALIBRATION_TUTORIAL, true)
        }
        set(show) {
            editor.putBoolean(KEY_SHOW_CALIBRATION_TUTORIAL, show).apply()
        }

    /**
     * Gives raw access to any key in the same preferences file, and those keys can overlap the
     * named properties.
     */
    fun writeString(key: String, value: String) {
        editor.putString(key, value).apply()
    }

    /**
     * The elvis operator covers getString's nullable platform return.
     */
    fun readString(key: String, defaultValue: String): String {
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * Removes any key, including those that back the typed properties, which then read their
     * defaults.
     */
    fun remove(key: String) {
        editor.remove(key)
        editor.apply()
    }

    companion object {
        private const val PREF_NAME = "kotlin_preferences"

        private const val KEY_CENTER_DYNAMIC_LINK = "center_code_dynamic_links"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
        private const val KEY_ONBOARDING_PERMISSIONS_SHOWN = "onboarding_permissions_shown"
        private const val KEY_TYPE_APPLICATION = "type_application"
        private const val KEY_URL_INSTALL_REFERRER = "install_referrer_url"
        private const val KEY_USER_ACCOUNT = "user_serial"
        private const val KEY_RESEARCH_MODE_ENABLED = "research_mode_enabled"
        /**
         * Read by both currentDeviceId and userDeviceId.
         */
        private const val KEY_DEVICE = "device_serial"
        private const val REFERRED_COMPLETED = "referred_completed"
        private const val REFERRER_SENT = "referrer_sent"
        private const val KEY_EYE_PROTECTION_ENABLED = "eye_protection_state"
        private const val KEY_BIRTH_YEAR = "birthYear"
        private const val COUNTRY = "country_code"
        private const val CENTER_LIST = "center_list"
        private const val TERMS_LIST = "term_list"
        private const val UPDATE_APP = "update_app"

        private const val KEY_EYE_PROTECTION_ENABLED_FIRST_TIME = "eye_protection_enabled_first_time"

        private const val KEY_PICK_IMAGE_ADVICE_DIALOG_SHOWN = "pick_image_advice_dialog_shown"

        private const val KEY_SHOW_VA_TUTORIAL = "show_va_tutorial"
        private const val KEY_SHOW_MYOPIA_TUTORIAL = "show_myopia_tutorial"
        private const val KEY_SHOW_READING_GLASSES_TUTORIAL = "show_reading_glasses_tutorial"
        private const val KEY_SHOW_CALIBRATION_TUTORIAL = "show_calibration_tutorial"

        /**
         * Public values meant for pendingUpdate; UPDATE_NO_PENDING is also its default.
         */
        const val UPDATE_NO_PENDING = "no_pending_update"
        const val UPDATE_OPTIONAL = "optional_update"
        const val UPDATE_REQUIRED = "required_update"

        const val NEW_APP_VERSION = "new_app_version"
        private const val KEY_CURRENT_PROFILE_ID = "user_profile"

        /**
         * Holds the instance returned by getInstance, created on its first call.
         */
        private var instance: ServerSharedPreferencesManager? = null

        @JvmStatic
        fun getInstance(context: Application): ServerSharedPreferencesManager {
            // Locking on the class object means concurrent first calls create only one instance;
            // the Application passed on later calls is ignored.
            synchronized(ServerSharedPreferencesManager::class.java) {
                if (instance == null) {
                    instance = ServerSharedPreferencesManager(context)
                }
                return instance!!
            }
        }
    }
}
