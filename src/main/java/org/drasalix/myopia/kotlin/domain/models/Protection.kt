/*
 * Pairs a protection Field with a time limit and parcels both. It also offers an empty value and
 * an analytics event for protection-type changes. The companion object is itself the
 * Parcelable.Creator named CREATOR, so empty() and the event helper live on it.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.defaultInt

data class Protection(val protection: Field, val timeLimit: Int) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Field::class.java.classLoader) ?: Field.empty(),
        parcel.readInt()
    )

    companion object CREATOR : Parcelable.Creator<Protection> {

        override fun createFromParcel(parcel: Parcel): Protection {
            return Protection(parcel)
        }

        override fun newArray(size: Int): Array<Protection?> {
            return arrayOfNulls(size)
        }
        fun empty() = Protection(Field.empty(), Int.defaultInt())
        fun sendProtectionChangedGaEvent(type: ProtectionType){
            // When firebaseAnalytics is null, the safe call skips the event without error.
            App.Companion.firebaseAnalytics?.logEvent("protection_type_changed", Bundle().apply {
                putString("protection_type", type.name)
            })
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(protection, flags)
        parcel.writeInt(timeLimit)
    }
}
