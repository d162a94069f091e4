/*
 * Carries four labelled float ranges, each a name paired with a value, and passes them through
 * parcels by serializing every Pair whole. The write method and the parcel constructor must keep
 * the first-to-fourth order in step, since the creator delegates to that constructor.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.core.extensions.default
import org.drasalix.myopia.kotlin.core.extensions.empty

data class TotalRange(
    val firstRange: Pair<String, Float>,
    val secondRange: Pair<String, Float>,
    val thirdRange: Pair<String, Float>,
    val fourthRange: Pair<String, Float>
) : Parcelable {

    /**
     * Reads the four pairs back in the order writeToParcel stored them; the unchecked casts assume
     * each slot holds a Pair of String and Float.
     */
    constructor(source: Parcel) : this(
        source.readSerializable() as Pair<String, Float>,
        source.readSerializable() as Pair<String, Float>,
        source.readSerializable() as Pair<String, Float>,
        source.readSerializable() as Pair<String, Float>
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(firstRange)
        dest.writeSerializable(secondRange)
        dest.writeSerializable(thirdRange)
        dest.writeSerializable(fourthRange)
    }

    companion object {

        /**
         * Fills every slot from the String and Float extension defaults.
         */
        fun empty(): TotalRange = TotalRange(
            Pair(String.empty(), Float.default()),
            Pair(String.empty(), Float.default()),
            Pair(String.empty(), Float.default()),
            Pair(String.empty(), Float.default())
        )

        @JvmField
        val CREATOR: Parcelable.Creator<TotalRange> = object : Parcelable.Creator<TotalRange> {

            override fun createFromParcel(source: Parcel): TotalRange {
                return TotalRange(source)
            }

            override fun newArray(size: Int): Array<TotalRange?> {
                return arrayOfNulls(size)
            }
        }
    }
}
