/*
 * Holds a signed-in account and its profiles, and converts it to an Android Parcel, a server
 * entity or JSON. Parceling is symmetric: CREATOR must read fields in exactly the order
 * writeToParcel writes them, including the profile count before the profiles.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

data class UserAccount(
        val code: Int,
        val userCode: Int,
        val firstname: String,
        val lastname: String,
        val email: String,
        val avatar: String,
        val secret: String,
        val accounts: List<Profile>,
        var isExpired: Boolean = false) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserAccount> {
            // Reads in writeToParcel's order; swapping any two reads shifts every later field.
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                UserAccount(readInt(), readInt(), readString(), readString(),
                        readString(), readString(), readString(),
                        mutableListOf<Profile>().apply {
                            // The count written ahead of the profiles says how many Profile
                            // records follow, each read in place by Profile.CREATOR.
                            val size = readInt()
                            repeat(size) {
                                add(Profile.CREATOR.createFromParcel(parcel))
                            }
                        }, (readInt() != 0))
            }

            override fun newArray(size: Int): Array<UserAccount?> = arrayOfNulls(size)
        }

        const val DEFAULT_CODE = 0
        const val DEFAULT_USER_CODE = 0

        fun empty() = UserAccount(DEFAULT_USER_CODE, DEFAULT_CODE, "", String.empty(), String.empty(),String.empty() , String.empty(), emptyList())
    }

    /**
     * Data-class equality: zero codes, blank strings and no profiles match, but isExpired set to
     * true never counts as empty.
     */
    fun isEmpty() = this == empty()

    fun toEntity(): EntityUserAccount {
        // isExpired is not passed to the entity; each profile converts itself.
        return EntityUserAccount(code, userCode, firstname, lastname, email, avatar, secret, accounts.map { it.toEntity() })
    }

    fun toJson(): String{
        val gson = Gson()
        return gson.toJson(this)
    }

    fun getParentProfile(): Profile? {
        for (profile in accounts) {
            // The first matching profile wins; a profile whose type is null never matches, and
            // null is returned when none match.
            if (profile.type?.id == ProfileType.PARENT.field) {
                return profile
            }
        }
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeInt(code)
        writeInt(userCode)
        writeString(firstname)
        writeString(lastname)
        writeString(email)
        writeString(avatar)
        writeString(secret)
        writeInt(accounts.size)
        accounts.forEach { account -> account.writeToParcel(this, flags) }
        // Stored as 1 or 0; any nonzero value reads back as true.
        writeInt((if (isExpired) 1 else 0))
    }

}
