/*
 * One archived aggregate (count, min, max, avg, sum and timestamp) that can be written to and
 * rebuilt from a Parcel. The Parcel constructor reads five longs and one float in the order
 * writeToParcel writes them, so both must change together.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.core.extensions.defaultFloat
import org.drasalix.myopia.kotlin.core.extensions.defaultLong

data class ArchiveElement(
    val count: Long,
    val min: Long,
    val max: Long,
    val avg: Float,
    val sum: Long,
    val timestamp: Long
) : Parcelable {
    companion object {
        /**
         * Every field comes from the defaultLong and defaultFloat extensions.
         */
        fun empty() = ArchiveElement(
            Long.defaultLong(),
            Long.defaultLong(),
            Long.defaultLong(),
            Float.defaultFloat(),
            Long.defaultLong(),
            Long.defaultLong()
        )

        @JvmField
        val CREATOR: Parcelable.Creator<ArchiveElement> = object : Parcelable.Creator<ArchiveElement> {
            override fun createFromParcel(source: Parcel): ArchiveElement = ArchiveElement(source)
            override fun newArray(size: Int): Array<ArchiveElement?> = arrayOfNulls(size)
        }
    }

    /**
     * Field order: count, min, max, then avg as a Float, then sum and timestamp.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readLong(),
        source.readLong(),
        source.readFloat(),
        source.readLong(),
        source.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(count)
        writeLong(min)
        writeLong(max)
        writeFloat(avg)
        writeLong(sum)
        writeLong(timestamp)
    }

    override fun describeContents(): Int = 0
}
