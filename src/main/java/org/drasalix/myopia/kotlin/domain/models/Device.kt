package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.data.server.EntityCalibration
import org.drasalix.myopia.kotlin.data.server.EntityDevice

/**
 * A device that a profile uses, with the calibration coefficients measured on it.
 */
data class Device(
    val code: Int,
    val makeAndModel: String,
    val deviceIsTablet: Boolean,
    var active: Boolean,
    var head: Float,
    var ipd: Float,
    val stepSensor: Boolean,
    val lightSensor: Boolean,
    val proximitySensor: Boolean
) : Parcelable {

    fun isEmpty() = this == empty()

    fun toEntity() = EntityDevice(code, makeAndModel, deviceIsTablet, active, EntityCalibration(head, ipd), stepSensor, lightSensor, proximitySensor)

    /**
     * Keep this order in step with CREATOR. Booleans go in as 1 or 0 ints.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(makeAndModel)
        parcel.writeInt(if (deviceIsTablet) 1 else 0)
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeFloat(head)
        parcel.writeFloat(ipd)
        parcel.writeInt(if (stepSensor) 1 else 0)
        parcel.writeInt(if (lightSensor) 1 else 0)
        parcel.writeInt(if (proximitySensor) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        fun empty() = EntityDevice.empty().toDomain()

        @JvmField
        val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
            override fun createFromParcel(parcel: Parcel) = Device(
                parcel.readInt(), parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0,
                parcel.readFloat(), parcel.readFloat(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
        }
    }
}
