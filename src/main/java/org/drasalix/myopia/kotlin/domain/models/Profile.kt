/*
 * Models a user profile that Android components can pass to each other as a Parcelable, and that
 * can be turned into an EntityProfile. Most derived limits (time, distance, light) use the last
 * ProfessionalConfiguration when the profile is not empty and has one. Otherwise they fall back to
 * age-based formulas fed by getAgeFromDateOfBirth. A profile counts as empty only when its code
 * equals DEFAULT_CODE, which is what empty() builds. The habit score methods turn measured screen
 * time, distance and light into scores from 0 to 1 and combine them into a weighted total.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.data.server.EntityProfile

data class Profile(
    val code: Int,
    val accountId: Int,
    val name: String,
    var alias: String,
    var phone: String,
    var email: String,
    val image: String?,
    val configurations: MutableList<ProfessionalConfiguration>,
    val assignments: String? = null,
    var timeLimit: String? = null,
    val ownDevice: Boolean = true,
    var protection: Field? = null,
    val licenses: List<License>,
    var devices: List<Device>,
    val birthday: String? = null,
    val gender: Field? = null,
    val survey: Field? = null,
    val ethnicity: Field? = null,
    val hash: String? = null,
    val type: Field? = null,
    val myopiaControlEnabled: Boolean = false
) : Parcelable {

    /**
     * Declared in the class body rather than the constructor, so equals, hashCode, copy and the
     * parcel all leave it out; it is lost when the profile is parcelled.
     */
    var chartData: ArchiveData? = null

    val profileCode: Int get() {
        return code
    }

    /**
     * Returns the stored string as it is, with no reformatting; only a null birthday becomes an
     * empty string.
     */
    val formattedBirthday: String get() {
        return birthday ?: String.empty()
    }

    /**
     * A null protection or an id that matches none of the three codes reads as NONE; setting it
     * replaces protection with a new Field built from the enum's code and name.
     */
    var protectionType: ProtectionType
        get() = protection?.let {
            when (it.id) {
                ProtectionType.FULL.code -> ProtectionType.FULL
                ProtectionType.TIME.code -> ProtectionType.TIME
                ProtectionType.SILENT.code -> ProtectionType.SILENT
                else -> ProtectionType.NONE
            }
        } ?: ProtectionType.NONE
        set(protectionType) {
        protection = Field(protectionType.code, protectionType.name)
    }

    /**
     * FULL and SILENT both give 2, TIME gives 3, and any other id or a null protection gives 1.
     */
    val ongoingNotificationType: Int get() {
        val displayType = protection?.id?.let {
            when (it) {
                ProtectionType.FULL.code -> 2
                ProtectionType.SILENT.code -> 2
                ProtectionType.TIME.code -> 3
                else -> 1
            }
        } ?: 1

        return displayType
    }

    val dailyScreenTimeLimit: Int get() {
        val timeLimit = this.timeLimit

        // An explicit timeLimit string wins over everything else; toInt throws
        // NumberFormatException if the string is not a whole number.
        return if (timeLimit != null && timeLimit.isNotEmpty()) {
            timeLimit.toInt()
        } else if (!this.isEmpty() && this.configurations.isNotEmpty()) {
            this.configurations.last().maxDayTime
        } else {
            // recommendedTimeLimit repeats the same empty and no-configuration check, so on this
            // path it always takes its age formula.
            recommendedTimeLimit
        }
    }

    val interventionMinDistance: Int get() {
        return try {
            // The two placeholder birthdays skip the age lookup and give 220.
            if (birthday == DEFAULT_CREATION_BIRTHDAY || birthday == DEFAULT_BIRTHDAY) 220
            else {
                // No configurations, or one configuration whose distance is 330, counts as unset
                // and uses age instead, e.g. age 10 gives 200 + 7*5 = 235, reaching the 275 cap at
                // age 18. Unlike its sibling getters, this does not check isEmpty.
                if (this.configurations.isEmpty() || (this.configurations.size == 1 && this.configurations.last().distanceToDevice == 330)) {
                    val years = getAgeFromDateOfBirth()
                    if (years >= 3) kotlin.math.min(275, 200 + ((years - 3) * 5)) else 200
                } else this.configurations.last().distanceToDevice
            }
        } catch (e: Exception) {
            // Any exception on this path is logged and the upper value 275 is used.
            Utils.Log("INTERVENTION DISTANCE EXCEPTION: " + e.message)
            275
        }
    }

    fun getInterventionMinLight(): Int {
        // minLux is clamped to the range 0..500, e.g. 800 becomes 500; with no configuration the
        // default is 25.
        return if (this.isEmpty() || this.configurations.isEmpty()) 25 else this.configurations.last().minLux.coerceAtLeast(
            0
        ).coerceAtMost(500)
    }

    fun getAgeFromDateOfBirth(): Int {
        var parsedDate: Date? = null

        birthday?.let {
            try {
                // A ParseException is swallowed, so parsedDate stays null and the method ends with
                // DEFAULT_AGE.
                parsedDate = Localization.DATE_API.parse(birthday)
            } catch (e: ParseException) {
            }
        }

        parsedDate?.let { date ->
            val today = Calendar.getInstance()
            val birth = Calendar.getInstance()
            birth.time = date

            val age = today[Calendar.YEAR] - birth[Calendar.YEAR]

            // Age drops by one when the birth month is later in the year than the current month,
            // or it is the current month and the birth day is later than today.
            return if (today[Calendar.MONTH] - birth[Calendar.MONTH] < 0 ||
                (today[Calendar.MONTH] == birth[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] < birth[Calendar.DAY_OF_MONTH])) age - 1 else age
        }

        // Reached when birthday is null or could not be parsed, giving 6.
        return DEFAULT_AGE
    }

    val recommendedTimeLimit: Int get() {
        return if (this.isEmpty() || this.configurations.isEmpty()) {
            val years = getAgeFromDateOfBirth()
            // Under 3 gives 0; otherwise the limit grows by 5 per year from 60 at age 3, e.g. age
            // 10 gives 60 + 35 = 95, and it caps at 180 from age 27.
            if (years < 3) 0 else kotlin.math.min(180, 60 + ((years - 3) * 5))
        } else this.configurations.last().maxDayTime
    }

    val recommendedDistance: Int get() {
        return if (this.isEmpty() || this.configurations.isEmpty()) {
            val years = getAgeFromDateOfBirth()
            // Grows by 4 per year from 200 at age 3, e.g. age 10 gives 228; age 16 would give 252,
            // so the cap of 250 applies from there.
            if (years >= 3) kotlin.math.min(250, 200 + ((years - 3) * 4)) else 200
        } else this.configurations.last().distanceToDevice
    }

    val recommendedLight: Int get() {
        return if (this.isEmpty() || this.configurations.isEmpty()) 100 else this.configurations.last().minLux
    }

    /**
     * Only the code is checked, so a profile with other fields filled but code 0 is still empty.
     */
    fun isEmpty(): Boolean {
        return code == DEFAULT_CODE
    }

    /**
     * Builds the entity by position from code through devices, mapping each nested list item
     * through its own toEntity.
     */
    fun toEntity(): EntityProfile {
        return EntityProfile(
            code,
            accountId,
            name,
            alias,
            phone,
            email,
            image,
            configurations.map { it.toEntity() }.toMutableList(),
            assignments,
            timeLimit,
            ownDevice,
            protection?.toEntity(),
            licenses.map { it.toEntity() },
            devices.map { it.toEntity() }.toMutableList()
        )
    }

    val isProtectionEnabled: Boolean get() {
        // A null protection counts as disabled; any id other than NONE's code counts as enabled,
        // even ids that protectionType would read as NONE.
        return this.protection?.let { it.id != ProtectionType.NONE.code } ?: false
    }

    val isParentProfile: Boolean get() {
        return this.type?.id == ProfileType.PARENT.field
    }

    fun getNameOrAlias(defaultValue: String = ""): String {
        // prefers a usable alias ("false" counts as missing), then the name, then defaultValue
        if (this.alias.isNotEmpty() && this.alias != "false")
            return this.alias

        if (this.name.isNotEmpty()) return this.name

        return defaultValue
    }

    fun hasOwnDeviceConnected(): Boolean {
        // The isNotEmpty check only short-circuits, since anyMatch on an empty stream is already
        // false.
        return this.devices.isNotEmpty() && this.devices.stream().anyMatch { it.active }
    }

    fun getRewardType(countryCode: String) =
        if (countryCode == "ES") Profile.REWARD_TYPE_CONNECTION else Profile.REWARD_TYPE_FREE_APP

    companion object {
        const val DEFAULT_CODE = 0
        const val DEFAULT_AGE = 6
        const val DEFAULT_CREATION_BIRTHDAY = "1980/01/01"
        const val DEFAULT_CREATION_BIRTHDAY_YEAR = "1980"
        const val DEFAULT_BIRTHDAY = "1995/05/15"
        const val REWARD_TYPE_FREE_APP = 1
        const val REWARD_TYPE_CONNECTION = 0

        val DEFAULT_CREATION_GENDER = Field(GenreType.MALE.code, "male")

        val DEFAULT_CREATION_SURVEY = Field(SurveyType.NONE.code, "none")

        const val MIN_TIME_LIMIT = 15
        const val MIN_AGE = 3

        @JvmField
        val CREATOR: Parcelable.Creator<Profile> = object : Parcelable.Creator<Profile> {
            override fun createFromParcel(parcel: Parcel): Profile {
                return Profile(parcel)
            }

            override fun newArray(size: Int): Array<Profile?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Placeholders are empty strings and Field.empty() rather than nulls, and code
         * DEFAULT_CODE makes isEmpty return true.
         */
        fun empty(): Profile {
            return Profile(
                code = DEFAULT_CODE,
                accountId = 0,
                name = String.empty(),
                alias = String.empty(),
                phone = String.empty(),
                email = String.empty(),
                image = String.empty(),
                configurations = mutableListOf<ProfessionalConfiguration>(),
                assignments = String.empty(),
                timeLimit = String.empty(),
                ownDevice = true,
                protection = Field.empty(),
                licenses = listOf(),
                devices = listOf(),
                birthday = String.empty(),
                gender = Field.empty(),
                survey = Field.empty(),
                ethnicity = Field.empty(),
                hash = String.empty(),
                type = Field.empty(),
                myopiaControlEnabled = false
            )
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other. The !! calls rely on those four strings having been written from
     * non-null properties.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        mutableListOf<ProfessionalConfiguration>().apply {
            // Each list is read as a count followed by that many items built by the item type's
            // own CREATOR, matching the direct writeToParcel calls on the writing side.
            repeat(parcel.readInt()) {
                add(ProfessionalConfiguration.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readParcelable(Profile::class.java.classLoader),
        mutableListOf<License>().apply {
            repeat(parcel.readInt()) {
                add(License.CREATOR.createFromParcel(parcel))
            }
        },
        mutableListOf<Device>().apply {
            repeat(parcel.readInt()) {
                add(Device.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        parcel.readParcelable(Profile::class.java.classLoader),
        parcel.readParcelable(Profile::class.java.classLoader),
        parcel.readParcelable(Profile::class.java.classLoader),
        parcel.readString(),
        parcel.readParcelable(Profile::class.java.classLoader),
        parcel.readInt() != 0,
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeInt(accountId)
        parcel.writeString(name)
        parcel.writeString(alias)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(image)
        // The size prefix is what lets the reading constructor know how many items to read back.
        parcel.writeInt(configurations.size)
        configurations.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(assignments)
        parcel.writeString(timeLimit)
        parcel.writeInt(if (ownDevice) 1 else 0)
        // writeParcelable records the class along with the value, so null Field values survive and
        // are read back through readParcelable.
        parcel.writeParcelable(protection, flags)
        parcel.writeInt(licenses.size)
        licenses.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(devices.size)
        devices.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(birthday)
        parcel.writeParcelable(gender, flags)
        parcel.writeParcelable(survey, flags)
        parcel.writeParcelable(ethnicity, flags)
        parcel.writeString(hash)
        parcel.writeParcelable(type, flags)
        parcel.writeInt(if (myopiaControlEnabled) 1 else 0)
    }

    /**
     * A time of exactly 0 means no data and scores 0. At or below the recommended limit the score
     * is 1; above it, each unit over costs 0.05, with a floor of 0.01. With a limit of 95, a time
     * of 105 scores 0.5 and 115 scores 0.01.
     */
    fun getScreenTimeHabitsScore(time: Float): Float {
        if (time == 0f)
            return 0f

        val maxValue = recommendedTimeLimit.toFloat()

        return if (time <= maxValue) {
            1f
        } else {
            max(
                0.01f,
                1f - 0.05f * (time - maxValue)
            )
        }
    }

    fun getDistanceHabitsScore(distance: Float): Float {
        if (distance == 0f)
            return 0f

        // Distance is inverted, so larger distances give smaller values. Anything at or beyond
        // about 333.3 stays at or under 3 and scores 1, while 250 gives 4, which scores 1 - 0.33 =
        // 0.67.
        val finalMeanDistance = 1000f / distance
        val minValue = 3f

        return if (finalMeanDistance <= minValue) {
            1f
        } else {
            max(
                0.01f,
                1 - 0.33f * (finalMeanDistance - minValue)
            )
        }
    }

    fun getLightHabitsScore(light: Float): Float {
        if (light == 0f)
            return 0f

        val minValue = 300f

        // Strictly above 300 scores 1; below that the score is proportional, e.g. 150 gives 0.5,
        // with a floor of 0.01 so small positive readings never reach 0.
        return if (light > minValue) {
            1f
        } else {
            max(
                0.01f,
                light / minValue
            )
        }
    }

    fun getTotalHabitsScore(
        screenTime: Float,
        meanDistance: Float,
        meanLight: Float
    ): Float {
        val screenTimeScore = getScreenTimeHabitsScore(screenTime)
        val distanceScore = getDistanceHabitsScore(meanDistance)
        val lightScore = getLightHabitsScore(meanLight)

        // An input of exactly 0 makes its sub-score 0 and the total 0. Otherwise the weights add
        // up to 1, e.g. sub-scores of 1, 0.67 and 0.5 give 0.4 + 0.268 + 0.1 = 0.768.
        return if (screenTimeScore == 0f || distanceScore == 0f || lightScore == 0f) 0f
        else 0.4f * screenTimeScore + 0.4f * distanceScore + 0.2f * lightScore
    }
}
