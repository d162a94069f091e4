/*
 * Holds one eye measurement (sphere, cylinder, axis, visual acuity with its test distance, and
 * labels for category, type, eye and stimulus) and passes it between Android components as a
 * Parcelable. Derived getters round sphere-based powers to quarter steps, wrap the axis, and print
 * acuity in decimal, logMAR, 20-foot and 6-metre styles. The companion object is the Parcel
 * creator and holds the label constants, the acuity conversions and the all-zero record that
 * isEmpty compares against.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round

data class Refraction(

    val timestamp: Long,

    val category: String?,
    val type: String?,
    val eye: String?,

    var sphere: Float,
    var cylinder: Float,
    var axis: Int,

    val duration: Int,
    val correction: Int,

    val visualAcuity: Float,
    val distance: Float,

    val stimulusType: String?,
    val stimulusColor: String?,
    val observation: String?

) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * means changing both, or values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(timestamp)
        parcel.writeString(category)
        parcel.writeString(type)
        parcel.writeString(eye)
        parcel.writeFloat(sphere)
        parcel.writeFloat(cylinder)
        parcel.writeInt(axis)
        parcel.writeInt(duration)
        parcel.writeInt(correction)
        parcel.writeFloat(visualAcuity)
        parcel.writeFloat(distance)
        parcel.writeString(stimulusType)
        parcel.writeString(stimulusColor)
        parcel.writeString(observation)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Data-class equality compares every constructor property with empty(), so a record with null
     * texts instead of empty ones, or any nonzero number, is not empty.
     */
    fun isEmpty() = this == empty()

    val sph: Float get() = roundToQuarter(sphere)
    /**
     * Spherical equivalent: sphere -2.0 with cylinder -0.75 gives -2.375, which roundToQuarter
     * turns into -2.5.
     */
    val sphHalfCyl: Float get() = roundToQuarter(sphere + (cylinder / 2))
    val sphCyl: Float get() = roundToQuarter(sphere + cylinder)

    // Axis shifted by add, wrapped back into the 0..180 range
    fun getAxs(add: Int = 0): Int =
        (axis + add).let {
            // Only one wrap is applied. Axis 170 with add 20 gives 190, then 10. Axis 10 with add
            // -30 gives -20, then 160. Both 0 and 180 stay unchanged.
            if (it > 180)
                it - 180
            else if (it < 0)
                180 + it
            else
                it
        }

    /**
     * String.format uses the default locale, so the decimal mark can be a comma. Acuity 0.5 prints
     * as 0.5, logMAR 0.30, 10/20 and " 3/6", because width 2 pads single digits.
     */
    fun getVisualAcuityDecimal() = String.format("%1.1f", visualAcuity)
    fun getVisualAcuityLogMAR() = String.format("%1.2f", log10(1.0 / visualAcuity))
    fun getVisualAcuity20() = String.format("%2.0f/20", visualAcuity * 20)
    fun getVisualAcuity6() = String.format("%2.0f/6", visualAcuity * 6)

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<Refraction> {
        const val CATEGORY_VISUAL_ACUITY = "visual_accuity"
        const val CATEGORY_MYOPIA = "myopia"
        const val CATEGORY_READING_GLASSES = "presbyopia"

        const val TYPE_ANY = "any"
        const val TYPE_CLINICAL = "clinical"
        const val TYPE_WITH_DOCTOR = "home_with_doctor"
        const val TYPE_HOME_ALONE = "home_alone"
        const val TYPE_TEST = "test"
        const val TYPE_BASE_REFRACTIONS = "initial_refraction"

        const val EYE_RIGHT = "od"
        const val EYE_LEFT = "os"
        const val EYE_BOTH = "both"

        const val CORRECTION_TYPE_UNCORRECTED = 0
        const val CORRECTION_TYPE_CORRECTED = 1

        const val STIMULUS_TYPE_SNELLEN_E = "snellenE"
        const val STIMULUS_TYPE_LANDOLT_C = "landoltC"
        const val STIMULUS_TYPE_TEXT = "text"

        const val STIMULUS_COLOR_BLACK = "blackOnWhite"
        const val STIMULUS_COLOR_WHITE = "whiteOnBlack"
        const val STIMULUS_COLOR_GREEN = "greenOnBlack"
        const val STIMULUS_COLOR_BLUE = "blueOnBlack"
        const val STIMULUS_COLOR_BLACK_ON_BLUE = "blackOnBlue"

        const val KEY_STIMULUS_TYPE = "stimulusType"
        const val KEY_STIMULUS_COLOR = "stimulusColor"

        const val LCA_RED = -0.15F
        const val LCA_WHITE = 0F
        const val LCA_BLUE = 0.7F

        fun empty(): Refraction {
            return Refraction(
                0,
                "",
                "",
                "",
                0F,
                0F,
                0,
                0,
                0,
                0F,
                0F,
                "",
                "",
                ""
            )
        }

        override fun createFromParcel(parcel: Parcel): Refraction {
            return Refraction(parcel)
        }

        override fun newArray(size: Int): Array<Refraction?> {
            return arrayOfNulls(size)
        }

        // LogMAR 0.3 gives about 0.5 decimal, and decimalToLogMar reverses it, so 0.5 gives about
        // 0.301.
        fun logMarToDecimal(logMAR: Float) = 1 / 10F.pow(logMAR)
        fun decimalToLogMar(decimal: Float) = log10(1 / decimal)

        // Rounds to the nearest 0.25 step, keeping the sign
        fun roundToQuarter(value: Float): Float {
            // Rounding works on the magnitude and restores the sign afterwards, so -x always
            // rounds to the negative of x's result.
            val signum = Math.signum(value)
            val abs = abs(value)
            // round rounds ties to an even count of quarters. -1.37 becomes -1.25, 1.125 becomes
            // 1.0 and 1.375 becomes 1.5. Zero stays 0 because signum is 0.
            val floor = floor(abs)
            return signum * (floor + round((abs - floor) / 0.25F) * 0.25F)
        }
    }
}
