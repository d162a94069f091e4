/*
 * Carries four lists of Field (genders, ethnicities, protections and survey) and moves them
 * through a Parcel. writeToParcel stores each list as its size followed by its entries, and
 * CREATOR reads them back in that order, so the sequence of the four lists must match on both
 * sides. empty() supplies a value with no entries, which parcels as four zero counts.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

data class ServerUtils(
    val genders: List<Field>,
    val ethnicities: List<Field>,
    val protections: List<Field>,
    val survey: List<Field>
) : Parcelable {
    companion object {
        fun empty() = ServerUtils(
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList()
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<ServerUtils> {
            override fun createFromParcel(parcel: Parcel): ServerUtils {
                return ServerUtils(
                    mutableListOf<Field>().apply {
                        // The count read here decides how many entries follow, and !! throws if an
                        // entry comes back null.
                        repeat(parcel.readInt()) {
                            add(parcel.readParcelable(ServerUtils::class.java.classLoader)!!)
                        }
                    },
                    mutableListOf<Field>().apply {
                        repeat(parcel.readInt()) {
                            add(parcel.readParcelable(ServerUtils::class.java.classLoader)!!)
                        }
                    },
                    mutableListOf<Field>().apply {
                        repeat(parcel.readInt()) {
                            add(parcel.readParcelable(ServerUtils::class.java.classLoader)!!)
                        }
                    },
                    mutableListOf<Field>().apply {
                        repeat(parcel.readInt()) {
                            add(parcel.readParcelable(ServerUtils::class.java.classLoader)!!)
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<ServerUtils?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each list is prefixed with its size so the reader knows where it ends and the next list
        // starts.
        dest.writeInt(genders.size)
        genders.forEach { dest.writeParcelable(it, flags) }
        dest.writeInt(ethnicities.size)
        ethnicities.forEach { dest.writeParcelable(it, flags) }
        dest.writeInt(protections.size)
        protections.forEach { dest.writeParcelable(it, flags) }
        dest.writeInt(survey.size)
        survey.forEach { dest.writeParcelable(it, flags) }
    }
}
