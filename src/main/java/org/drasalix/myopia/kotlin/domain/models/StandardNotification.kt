/*
 * Holds a notification's optional title and body and moves them through a Parcel as two strings.
 * createFromParcel reads them in the same order writeToParcel writes them, title first.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

data class StandardNotification(
    val title: String?,
    val body: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StandardNotification> = object : Parcelable.Creator<StandardNotification> {
            override fun createFromParcel(parcel: Parcel): StandardNotification {
                return StandardNotification(
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<StandardNotification?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(body)
    }
}
