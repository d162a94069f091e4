/*
 * Holds archived statistics as three ArchiveElement series and two TotalRange histograms, and
 * carries them between Android components through Parcel. The Parcel constructor and writeToParcel
 * must handle the five fields in the same order. The other methods turn one histogram into pie
 * slices, or reduce one series to a scaled Float that falls back to 0F.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.github.mikephil.charting.data.PieEntry

data class ArchiveData(
    val avgDistance: List<ArchiveElement>,
    val avgLight: List<ArchiveElement>,
    val avgTime: List<ArchiveElement>,
    val distanceHistogram: TotalRange,
    val lightHistogram: TotalRange
) : Parcelable {
    companion object {
        /**
         * Has no series entries, so getScreenTime and getMeanDistance return 0F for it.
         */
        fun empty(): ArchiveData {
            return ArchiveData(
                emptyList(),
                emptyList(),
                emptyList(),
                TotalRange.empty(),
                TotalRange.empty()
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ArchiveData> = object : Parcelable.Creator<ArchiveData> {
            override fun createFromParcel(source: Parcel): ArchiveData = ArchiveData(source)
            override fun newArray(size: Int): Array<ArchiveData?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads three typed lists, then two TotalRange values, matching writeToParcel; each !! throws
     * on a null read.
     */
    constructor(source: Parcel) : this(
        source.createTypedArrayList(ArchiveElement.CREATOR)!!,
        source.createTypedArrayList(ArchiveElement.CREATOR)!!,
        source.createTypedArrayList(ArchiveElement.CREATOR)!!,
        source.readParcelable<TotalRange>(TotalRange::class.java.classLoader)!!,
        source.readParcelable<TotalRange>(TotalRange::class.java.classLoader)!!
    )

    /**
     * Type 0 uses the distance histogram and type 1 the light histogram; any other type gives an
     * empty list. Each range pair gives one slice, in first-to-fourth order: the pair's second
     * element as a Float is the value, and its first element is the label.
     */
    fun getPieChartData(type: Int): List<PieEntry> {
        return mutableListOf<PieEntry>().apply {
            when (type) {
                0 -> {
                    add(
                        PieEntry(
                            distanceHistogram.firstRange.second.toFloat(),
                            distanceHistogram.firstRange.first
                        )
                    )
                    add(
                        PieEntry(
                            distanceHistogram.secondRange.second.toFloat(),
                            distanceHistogram.secondRange.first
                        )
                    )
                    add(
                        PieEntry(
                            distanceHistogram.thirdRange.second.toFloat(),
                            distanceHistogram.thirdRange.first
                        )
                    )
                    add(
                        PieEntry(
                            distanceHistogram.fourthRange.second.toFloat(),
                            distanceHistogram.fourthRange.first
                        )
                    )
                }
                1 -> {
                    add(
                        PieEntry(
                            lightHistogram.firstRange.second.toFloat(),
                            lightHistogram.firstRange.first
                        )
                    )
                    add(
                        PieEntry(
                            lightHistogram.secondRange.second.toFloat(),
                            lightHistogram.secondRange.first
                        )
                    )
                    add(
                        PieEntry(
                            lightHistogram.thirdRange.second.toFloat(),
                            lightHistogram.thirdRange.first
                        )
                    )
                    add(
                        PieEntry(
                            lightHistogram.fourthRange.second.toFloat(),
                            lightHistogram.fourthRange.first
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the first element with a non-zero timestamp: a sum of 3600 gives 60.0 when getMinutes
     * is true and 3600.0 when it is false; an empty list or all-zero timestamps gives 0F.
     */
    fun getScreenTime(getMinutes: Boolean = true): Float {
        return avgTime.firstOrNull {
            it.timestamp != 0L
        }?.sum?.times(1F)?.div(if (getMinutes) 60 else 1) ?: 0F
    }

    /**
     * Because avg is never null, this takes the first element's avg: 452 gives 45.2 when
     * getCentimeters is true; an empty list gives 0F.
     */
    fun getMeanDistance(getCentimeters: Boolean = true): Float {
        return avgDistance.firstNotNullOfOrNull { it.avg }?.div(if (getCentimeters) 10 else 1) ?: 0F
    }

    /**
     * Order must match the Parcel constructor, or every later field is misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(avgDistance)
        dest.writeTypedList(avgLight)
        dest.writeTypedList(avgTime)
        dest.writeParcelable(distanceHistogram, 0)
        dest.writeParcelable(lightHistogram, 0)
    }

    override fun describeContents(): Int = 0
}
