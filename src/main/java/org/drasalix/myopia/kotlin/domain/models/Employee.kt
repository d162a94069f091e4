package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A member of a center's staff.
 */
data class Employee(
    val code: Int,
    val userCode: Int,
    val firstname: String,
    val lastname: String,
    val avatar: String,
    val email: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeInt(userCode)
        parcel.writeString(firstname)
        parcel.writeString(lastname)
        parcel.writeString(avatar)
        parcel.writeString(email)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Employee> = object : Parcelable.Creator<Employee> {
            override fun createFromParcel(parcel: Parcel) = Employee(
                parcel.readInt(), parcel.readInt(), parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!
            )

            override fun newArray(size: Int): Array<Employee?> = arrayOfNulls(size)
        }
    }
}
