/*
 * Bundles a list of terms with a list of finalities and flattens both into one parcel, each list
 * as a count followed by its elements, which the creator rebuilds in the same order.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

data class Terms(val terms: List<Term>, val finalities: List<Finality>) : Parcelable {

    /**
     * Equal to empty() only when both lists have no elements.
     */
    fun isEmpty(): Boolean = this == empty()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // The count comes first so the reader knows how many Term records to pull before the
        // finality section starts; for two terms it writes 2, then both records.
        parcel.writeInt(terms.size)
        for (it in terms) {
            it.writeToParcel(parcel, flags)
        }

        parcel.writeInt(finalities.size)
        for (it in finalities) {
            it.writeToParcel(parcel, flags)
        }
    }

    companion object {
        fun empty(): Terms = Terms(listOf(), listOf())

        @JvmField
        val CREATOR: Parcelable.Creator<Terms> = object : Parcelable.Creator<Terms> {

            override fun createFromParcel(parcel: Parcel): Terms {

                var size = parcel.readInt()
                val terms = mutableListOf<Term>()
                for (i in 0 until size) {
                    terms.add(Term.CREATOR.createFromParcel(parcel))
                }

                size = parcel.readInt()
                val finalities = mutableListOf<Finality>()
                for (i in 0 until size) {
                    finalities.add(Finality.CREATOR.createFromParcel(parcel))
                }
                return Terms(terms, finalities)
            }

            override fun newArray(size: Int): Array<Terms?> {
                return arrayOfNulls(size)
            }
        }
    }
}
