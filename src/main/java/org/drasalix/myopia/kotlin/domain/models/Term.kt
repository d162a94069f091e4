/*
 * Holds one term entry and moves it across Android parcels, writing the four nullable strings and
 * then the id in a fixed order that the creator reads back in the same order.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.core.extensions.empty

data class Term(
    val name: String?,
    val terms: String?,
    val type: String?,
    val mandatory: String?,
    val id: Int
) : Parcelable {

    /**
     * Uses data-class equality, so a term counts as empty only when every field matches the
     * companion's empty() value, including id 0.
     */
    fun isEmpty(): Boolean = this == empty()

    /**
     * Only the exact string "1" marks a term as mandatory; null or any other value gives false.
     */
    fun isMandatory(): Boolean = this.mandatory == "1"

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(terms)
        parcel.writeString(type)
        parcel.writeString(mandatory)
        parcel.writeInt(id)
    }

    companion object {

        fun empty(): Term = Term(String.empty(), String.empty(), String.empty(), String.empty(), 0)

        @JvmField
        val CREATOR: Parcelable.Creator<Term> = object : Parcelable.Creator<Term> {

            override fun createFromParcel(parcel: Parcel): Term {
                return Term(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Term?> {
                return arrayOfNulls(size)
            }
        }
    }
}
