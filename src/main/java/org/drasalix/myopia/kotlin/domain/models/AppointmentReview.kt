/*
 * Holds an optional comment and rating for an appointment and parcels them, encoding the nullable
 * rating with a presence flag.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

import org.drasalix.myopia.kotlin.core.extensions.empty

data class AppointmentReview(val comment: String?, val rating: Int?) : Parcelable {
    companion object {
        fun empty() = AppointmentReview(
            comment = String.empty(),
            rating = 0
        )

        @JvmField
        val CREATOR: Parcelable.Creator<AppointmentReview> = object : Parcelable.Creator<AppointmentReview> {
            override fun createFromParcel(source: Parcel): AppointmentReview = AppointmentReview(
                source.readString(),
                if (source.readInt() == 0) null else source.readInt()
            )
            override fun newArray(size: Int): Array<AppointmentReview?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(comment)
        // A presence flag precedes the rating; a missing rating writes only the flag
        if (rating == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(rating)
        }
    }

    /**
     * empty() has rating 0, not null, so a review with a null rating is not empty.
     */
    fun isEmpty() = this == empty()
}
