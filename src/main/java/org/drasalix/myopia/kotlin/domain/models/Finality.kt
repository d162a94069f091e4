package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One purpose a user can consent to in the terms: its text, whether it is checked and mandatory.
 */
data class Finality(
    val name: String?,
    val text: String?,
    val checked: String?,
    val mandatory: Int,
    val id: Int
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(text)
        parcel.writeString(checked)
        parcel.writeInt(mandatory)
        parcel.writeInt(id)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Finality> = object : Parcelable.Creator<Finality> {
            override fun createFromParcel(parcel: Parcel) = Finality(
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt()
            )

            override fun newArray(size: Int): Array<Finality?> = arrayOfNulls(size)
        }
    }
}
