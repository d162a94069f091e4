/*
 * Holds one day's bookable time slots as a timestamp plus a list of start/end pairs, parcelled as
 * nested counts followed by longs. The companion helpers turn a list of days into Calendars, or
 * pick one day by its server-zone date and turn its slots into Ranges.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import android.util.Range
import org.drasalix.myopia.java.utils.Localization
import java.util.Calendar

data class CenterServiceAvailability(
    val date: Long, val slots: List<List<Long>>
) : Parcelable {

    companion object {
        fun empty() = CenterServiceAvailability(0, emptyList())

        @JvmField
        val CREATOR: Parcelable.Creator<CenterServiceAvailability> = object : Parcelable.Creator<CenterServiceAvailability> {
            override fun createFromParcel(parcel: Parcel) = CenterServiceAvailability(
                date = parcel.readLong(),
                slots = (0 until parcel.readInt())
                    .map { (0 until parcel.readInt()).map { parcel.readLong() } }
            )

            override fun newArray(size: Int) = arrayOfNulls<CenterServiceAvailability>(size)
        }

        /**
         * Builds one Calendar per entry in input order, each set to that entry's timestamp in the
         * default zone.
         */
        fun getCalendarDays(availableSchedule: List<CenterServiceAvailability>): List<Calendar> = mutableListOf<Calendar>().apply {
            availableSchedule.forEach {
                add(Calendar.getInstance().apply { timeInMillis = it.date })
            }
        }

        /**
         * Uses the first entry whose server-zone day matches dayTimestamp and builds each Range
         * from a slot's first two values. With no match the list is empty.
         */
        fun getHourRanges(mAvailableSchedule: List<CenterServiceAvailability>, dayTimestamp: Long): List<Range<Long>> = mutableListOf<Range<Long>>().apply {
            mAvailableSchedule
                .find { Localization.getDateDayMonthYearServerZone(it.date) == Localization.getDateDayMonthYearServerZone(dayTimestamp) }
                ?.slots
                ?.forEach { add(Range(it[0], it[1])) }
        }
    }

    /**
     * Relies on data-class equality, so only date 0 with no slots counts as empty.
     */
    fun isEmpty() = this == empty()

    override fun describeContents() = 0 // Parcelable implementation

    override fun writeToParcel(out: Parcel, flags: Int) { // Parcelable implementation
        out.writeLong(date)
        out.writeInt(slots.size)
        // Each inner list is preceded by its own size: slots [[9,10],[11]] write 2, then 2,9,10,
        // then 1,11.
        slots.forEach { slot ->
            out.writeInt(slot.size)
            slot.forEach { out.writeLong(it) }
        }
    }
}
