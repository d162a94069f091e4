/*
 * Holds a professional's device settings as six integers, moves them through Android Parcels, and
 * converts them to EntityProfessionalConfiguration or a Gson JSON string. Both parcel paths follow
 * the declaration order from staffCode to maxDayTime.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import org.drasalix.myopia.kotlin.data.server.EntityProfessionalConfiguration

data class ProfessionalConfiguration(
    val staffCode: Int,
    val centerCode: Int,
    val distanceToDevice: Int,
    val maxLux:Int,
    val minLux:Int,
    val maxDayTime:Int): Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()) {
    }

    companion object {
        /**
         * Preset values; because they are not all zero, default().isEmpty() is false.
         */
        fun default() = ProfessionalConfiguration(0, 0, 275,30000,25,120)
        /**
         * All-zero value used by isEmpty, so a configuration whose six fields are all zero also
         * counts as empty.
         */
        fun empty() = ProfessionalConfiguration(0, 0, 0,0,0,0)

        @JvmField
        val CREATOR: Parcelable.Creator<ProfessionalConfiguration> = object : Parcelable.Creator<ProfessionalConfiguration> {
            override fun createFromParcel(parcel: Parcel): ProfessionalConfiguration {
                return ProfessionalConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<ProfessionalConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun isEmpty() = this == empty()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(staffCode)
        parcel.writeInt(centerCode)
        parcel.writeInt(distanceToDevice)
        parcel.writeInt(maxLux)
        parcel.writeInt(minLux)
        parcel.writeInt(maxDayTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun toEntity() = EntityProfessionalConfiguration(this.staffCode, this.centerCode,this.distanceToDevice, this.maxLux, this.minLux, this.maxDayTime)

    /**
     * Gson builds the JSON keys from the property names by reflection, so renaming a property
     * changes the output.
     */
    fun toJson() : String {
        return Gson().toJson(this)
    }
}
