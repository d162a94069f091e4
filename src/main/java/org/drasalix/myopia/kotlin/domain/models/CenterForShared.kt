/*
 * Carries a center's data as a Parcelable value, with its location kept as a string, and converts
 * it into a Center on request. writeToParcel and CREATOR.createFromParcel must stay in lockstep,
 * because the reader consumes values in exactly the order the writer emits them. That includes a
 * count before each list and a presence flag before the optional terms list.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.toLocation

data class CenterForShared(
    val code: Int, val name: String, val address: String, val phone: String, val openingHours: String,
    val country: String, val city: String, val postalCode: String, val location: String,
    val urlCalendar: String, val centerType: String?, val image: String?, val email: String,
    val staff: List<Employee>, val terms: List<Term>?
) : BlockedModel(), Parcelable {

    companion object {
        /**
         * Blank placeholder: every string is empty except image, which is null, and both lists are
         * empty, so terms is non-null here.
         */
        fun empty(): CenterForShared = CenterForShared(
            code = 0, name = "", address = String.empty(), phone = String.empty(), location = String.empty(), openingHours = String.empty(),
            country = String.empty(), city = String.empty(), postalCode = String.empty(), email = String.empty(),
            urlCalendar = String.empty(), image = null, centerType = String.empty(), staff = emptyList(), terms = emptyList()
        )

        @JvmField
        val CREATOR: Parcelable.Creator<CenterForShared> = object : Parcelable.Creator<CenterForShared> {
            // Reads in the same order writeToParcel writes. The fields the writer takes from
            // non-null properties are read with !!, while centerType and image may come back null.
            override fun createFromParcel(parcel: Parcel) = CenterForShared(
                code = parcel.readInt(),
                name = parcel.readString()!!,
                address = parcel.readString()!!,
                phone = parcel.readString()!!,
                openingHours = parcel.readString()!!,
                country = parcel.readString()!!,
                city = parcel.readString()!!,
                postalCode = parcel.readString()!!,
                location = parcel.readString()!!,
                urlCalendar = parcel.readString()!!,
                centerType = parcel.readString(),
                image = parcel.readString(),
                email = parcel.readString()!!,
                staff = (0 until parcel.readInt()).map { Employee.CREATOR.createFromParcel(parcel) },
                terms = if (parcel.readInt() == 0) null else (0 until parcel.readInt()).map { Term.CREATOR.createFromParcel(parcel) }
            )

            override fun newArray(size: Int) = arrayOfNulls<CenterForShared>(size)
        }
    }

    fun toCenter(): Center {
        val center = Center(
            code = code, name = name, address = address,
            phone = phone, openingHours = openingHours, country = country,
            city = city, postalCode = postalCode, location = location.toLocation(),
            urlCalendar = urlCalendar, centerType = centerType, email = email,
            image = image, staff = staff, terms = terms
        )
        // The connection flag is not a constructor argument, so it is copied onto the new Center
        // explicitly to survive the conversion.
        center.isConnectedWithUser = isConnectedWithUser
        return center
    }

    override fun describeContents() = 0 // Parcelable implementation

    override fun writeToParcel(out: Parcel, flags: Int) { // Parcelable implementation
        out.writeInt(code)
        out.writeString(name)
        out.writeString(address)
        out.writeString(phone)
        out.writeString(openingHours)
        out.writeString(country)
        out.writeString(city)
        out.writeString(postalCode)
        out.writeString(location)
        out.writeString(urlCalendar)
        out.writeString(centerType)
        out.writeString(image)
        out.writeString(email)
        // Staff is written as its size followed by each employee, matching the count-then-map read
        // in createFromParcel.
        out.writeInt(staff.size);staff.forEach { it.writeToParcel(out, flags) }
        // A presence flag comes before the size and items, so null and an empty list stay
        // distinct: null writes just 0, while an empty list writes 1 then 0.
        if (terms == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(terms.size)
            terms.forEach { it.writeToParcel(out, flags) }
        }
    }
}
