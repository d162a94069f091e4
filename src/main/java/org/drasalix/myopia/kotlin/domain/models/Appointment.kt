/*
 * Holds one booked appointment and moves it between Android components as a Parcel. writeToParcel
 * writes the scalar fields and the nested Center and AppointmentReview in one fixed sequence, and
 * CREATOR reads them back in that same sequence, so both sides must change together. The companion
 * also supplies an empty placeholder whose codes and timestamps are zero and whose strings come
 * from String.empty().
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

import org.drasalix.myopia.kotlin.core.extensions.empty

data class Appointment(
    var code: Int,
    var profileCode: Int,
    var center: Center,
    var email: String,
    var name: String,
    var phone: String?,
    var comment: String,
    var centerService: String,
    var startTimestamp: Long,
    var finishTimestamp: Long,
    var status: String,
    var creationTimestamp: Long,
    var review: AppointmentReview
) : Parcelable {
    companion object {
        fun empty() = Appointment(
            code = DEFAULT_CODE,
            profileCode = DEFAULT_CODE,
            center = Center.empty(),
            email = String.empty(),
            name = String.empty(),
            phone = String.empty(),
            comment = String.empty(),
            centerService = String.empty(),
            startTimestamp = DEFAULT_CODE.toLong(),
            finishTimestamp = DEFAULT_CODE.toLong(),
            status = String.empty(),
            creationTimestamp = DEFAULT_CODE.toLong(),
            review = AppointmentReview.empty()
        )

        @JvmField
        val CREATOR: Parcelable.Creator<Appointment> = object : Parcelable.Creator<Appointment> {
            // Reads must mirror writeToParcel field for field, and the nested Center and
            // AppointmentReview each consume their own slice of the parcel through their creators.
            // The !! calls assume the writer never stored null for those non-null strings; phone
            // is the only nullable string and is read without it.
            override fun createFromParcel(source: Parcel): Appointment = Appointment(
                source.readInt(),
                source.readInt(),
                Center.CREATOR.createFromParcel(source),
                source.readString()!!,
                source.readString()!!,
                source.readString(),
                source.readString()!!,
                source.readString()!!,
                source.readLong(),
                source.readLong(),
                source.readString()!!,
                source.readLong(),
                AppointmentReview.CREATOR.createFromParcel(source)
            )
            override fun newArray(size: Int): Array<Appointment?> = arrayOfNulls(size)
        }

        const val DEFAULT_CODE = 0
        const val DEFAULT_DURATION_MIN = 30
        const val SCHEDULE_AHEAD_MONTHS_LIMIT = 6

        /**
         * status is a plain String, so nothing here restricts it to these four values.
         */
        object STATUS {
            const val PENDING = "pending"
            const val APPROVED = "approved"
            const val COMPLETED = "completed"
            const val CANCELED = "canceled"
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(code)
        writeInt(profileCode)
        center.writeToParcel(this, flags)
        writeString(email)
        writeString(name)
        writeString(phone)
        writeString(comment)
        writeString(centerService)
        writeLong(startTimestamp)
        writeLong(finishTimestamp)
        writeString(status)
        writeLong(creationTimestamp)
        review.writeToParcel(this, flags)
    }

    /**
     * Any appointment whose code is DEFAULT_CODE counts as empty, even when its other fields are
     * filled.
     */
    fun isEmpty() = this == empty() || this.code == DEFAULT_CODE
}
