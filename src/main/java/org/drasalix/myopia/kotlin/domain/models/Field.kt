package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.data.server.EntityField
import org.drasalix.myopia.kotlin.core.extensions.defaultLong
import org.drasalix.myopia.kotlin.core.extensions.empty

/**
 * One option of a server list (gender, survey, ethnicity, protection, profile type): its id and name.
 */
data class Field(val id: Long, val name: String? = null) : Parcelable {

    fun isEmpty(): Boolean = this == empty()

    fun toEntity() = EntityField(id, name)

    override fun toString(): String = name ?: String.empty()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object {
        fun empty() = Field(Long.defaultLong(), String.empty())

        @JvmField
        val CREATOR: Parcelable.Creator<Field> = object : Parcelable.Creator<Field> {
            override fun createFromParcel(parcel: Parcel) = Field(parcel.readLong(), parcel.readString())

            override fun newArray(size: Int): Array<Field?> = arrayOfNulls(size)
        }
    }
}
