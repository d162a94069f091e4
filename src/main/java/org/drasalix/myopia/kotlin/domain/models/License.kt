/*
 * Holds a license as three integer ids, moves it through Android Parcels and converts it to the
 * server-side EntityLicense. Parcel reads and writes go field by field in the order code,
 * profileId, centerId, so the Parcel constructor and writeToParcel must stay in step.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.data.server.EntityLicense

    data class License(val code: Int, val profileId: Int,val centerId:Int): Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    companion object {
        /**
         * All-zero value that isEmpty compares against using data-class equality.
         */
        fun empty() = License(0, 0,0)

        @JvmField
        val CREATOR: Parcelable.Creator<License> = object : Parcelable.Creator<License> {
            override fun createFromParcel(parcel: Parcel): License {
                return License(parcel)
            }

            override fun newArray(size: Int): Array<License?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun isEmpty() = this == empty()

    fun toEntity() = EntityLicense(this.code, this.profileId,this.centerId)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeInt(profileId)
        parcel.writeInt(centerId)
    }

    override fun describeContents(): Int {
        return 0
    }
}
