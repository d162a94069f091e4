/*
 * Models one center with contact, location, calendar, staff and terms data, and derives display
 * text and feature flags from those fields. writeToParcel and CREATOR must handle fields in the
 * same fixed order. Staff is written as a count followed by each employee's own parcel data. Terms
 * are written as a presence flag, then a count and the items. The companion holds numeric type
 * codes, service keys mapped to string resources, and factories for placeholder centers that
 * isEmpty recognises by code.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.content.Context
import android.graphics.Typeface
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.webkit.URLUtil
import org.drasalix.myopia.R
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.toJSON

/**
 * This class models a center of the app (affiliated or not)
 */
data class Center(val code: Int, val name: String, val address: String, val phone: String, val openingHours: String,
                  val country: String, val city: String, val postalCode: String, val location: Location, val urlCalendar: String,
                  val centerType: String?, val image: String?, val email: String, val staff: List<Employee>, val terms: List<Term>?) : BlockedModel(), Parcelable {

    /**
     * Only the code is checked, so emptyWithCode with a nonzero code yields a center that is not
     * empty.
     */
    fun isEmpty(): Boolean {
        return code == DEFAULT_CODE
    }

    /**
     * Empty when both parts are blank, and the address alone when only the city is blank.
     * Otherwise the parts are joined with ", " and a final period, and a doubled comma is
     * collapsed: "Main St," and "Rome" give "Main St, Rome.". An empty address with a city gives
     * ", Rome.".
     */
    fun getAddressWithCity(): String  {
        return if(this.city.isEmpty() && this.address.isEmpty()){
            String.empty()
        } else if (this.city.isEmpty()){
            this.address
        }else{
            "${this.address}, ${this.city}.".replace(",,", ",")
        }
    }

    fun getImageURL(): String? {

            // It has URL
            this.image?.let {
                if (URLUtil.isValidUrl(it)) {
                    // It is valid URL
                    if(!it.startsWith("local://")) {
                        return it
                    }
                }
            }


        return null
    }


    /**
     * The prefix removal is case-sensitive, so only the lowercase form is stripped. Each
     * space-separated word gets its first character uppercased in the Localization.gcl() locale.
     * For example "optica centro " becomes "Optica Centro", with trimEnd dropping the trailing
     * space.
     */
    fun getNiceName(): String {
        if (this.name.isNotEmpty()) {
            val nameClean = this.name.replace("alain afflelou ", "")
            return nameClean.split(" ")
                    .joinToString(" ", transform = { s -> s.capitalize(Localization.gcl()) })
                    .trimEnd()
        } else {
            return String.empty()
        }
    }


    fun getNiceDetailedInformation(): SpannableStringBuilder {

        // The result holds the bold name line, the address line, the postal code and city when not
        // already present, then the timetable.
        val spannnableText = SpannableStringBuilder()
        val name = SpannableString(this.getNiceName())

        // The span end uses a second getNiceName call, which yields the same text as name, so the
        // whole name is bold.
        name.setSpan(StyleSpan(Typeface.BOLD), 0, this.getNiceName().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannnableText.append(name)
        spannnableText.append("\n${this.address}\n")

        // indexOf skips a postal code already written in the address: with address "Calle Mayor 1,
        // 28001" and postal code "28001", nothing is appended.
        if (this.postalCode.isNotEmpty() && this.address.indexOf(this.postalCode) == -1) {
            spannnableText.append("${this.postalCode} ")
        }

        if (this.city.isNotEmpty() && this.address.indexOf(this.city) == -1) {
            spannnableText.append("${this.city} ")
        }


        if (this.openingHours.length >= 5) {

            var formattedTimeTable: StringBuilder = StringBuilder()
            // Only openingHours of at least 5 characters are formatted. Shorter values would make
            // substring or the first-letter step below throw. For example,
            // {"monday":"9-14","tuesday":"9-14"} becomes monday":"9-14","tuesday":"9-14 after the
            // two characters at each end are stripped.
            val rawOpeningHours = this.openingHours.substring(2, (this.openingHours.length - 2))
            // Each key/value separator becomes ": " and every comma gets a trailing space. That
            // turns entry boundaries into "\", \"", which the split uses.
            // monday":"9-14","tuesday":"9-14 gives "monday: 9-14" and "tuesday: 9-14". Commas
            // inside a value also gain a space.
            val daysArray = rawOpeningHours.replace("\":\"", ": ").replace(",", ", ").split("\", \"")

            for (day in daysArray) {

                // Only the first character of each entry is uppercased; the rest is kept as is.
                val dayCapitalized = day.substring(0, 1).toUpperCase(Localization.gcl()) + day.substring(1)

                formattedTimeTable.append("$dayCapitalized\n")
            }

            // Two newlines set the timetable apart from the address block, and each day already
            // ends in a newline.
            spannnableText.append("\n\n$formattedTimeTable")


        }


        return spannnableText
    }


    /**
     * Starts at type 0. An exact match of centerType against the chain key gives type 1. A name
     * containing "optics research lab", ignoring case, is checked last and overrides both to type
     * 2.
     */
    fun getType(): Int {
        var mCenterType: Int = CENTER_TYPE_DRASALIX //default
        if (this.centerType != null && this.centerType.isNotEmpty()) {
            if (this.centerType.equals("alain_afflelou")) {
                mCenterType = CENTER_TYPE_AFFLELOU

            }
        }

        // The research center is recognised by its name
        if (this.name.contains("optics research lab", true)) {
            mCenterType = CENTER_TYPE_RESEARCH
        }

        return mCenterType
    }

    /**
     * A string counterpart of getType that has no research-name rule. It returns "other" or the
     * chain key.
     */
    fun getStringType(): String {

        var mCenterType: String = "other" //default
        if (this.centerType != null && this.centerType.isNotEmpty()) {
            if (this.centerType.equals("alain_afflelou")) {
                mCenterType = "alain_afflelou"

            }
        }


        return mCenterType
    }


    /**
     * Copies every constructor field, with the location serialised through toJSON. It also carries
     * over isConnectedWithUser, which the constructor does not take.
     */
    fun getCenterForSharedFromCenter(): CenterForShared {

        val center = CenterForShared(this.code, this.name, this.address, this.phone, this.openingHours,
                this.country, this.city, this.postalCode, this.location.toJSON(), this.urlCalendar,
                this.centerType, this.image, this.email, this.staff, this.terms)
        center.isConnectedWithUser = this.isConnectedWithUser

        return center
    }

    /**
     * The literal "false" counts as no calendar, as it does for email.
     */
    fun supportsOnlineAppointments(): Boolean {
        return this.urlCalendar.isNotEmpty() && this.urlCalendar != "false"
    }

    /**
     * Both coordinates must be nonzero after float conversion, so a center at latitude or
     * longitude 0 reports false. Placeholders built on Location("") report false as well.
     */
    fun supportsLocation(): Boolean {
        return this.location.latitude.toFloat() != 0f && this.location.longitude.toFloat() != 0f
    }

    fun includesEmailAddress(): Boolean {
        return this.email.isNotEmpty() && this.email != "false"
    }

    /**
     * Relies on getType, so a center with the chain key but a research-lab name returns false.
     */
    fun supportsChatBot(): Boolean {
        return getType() == CENTER_TYPE_AFFLELOU
    }

    // Marks this center as connected when it appears in the current center list
    fun updateConnectedWUser() {
        // Looks the code up in App.currentCenterList. A match with code 0 counts as not found. The
        // flag is only ever set to true here, never reset.
        val center = App.currentCenterList.firstOrNull { it.code == this.code }
        if ((center?.code ?: 0) != 0) {
            isConnectedWithUser = true
        }
    }


    /**
     * The write order is the code, seven strings, the location, four more strings, the staff count
     * and items, then the terms flag, count and items. createFromParcel reads in this same order,
     * so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeInt(code)
        dest.writeString(name)
        dest.writeString(address)
        dest.writeString(phone)
        dest.writeString(openingHours)
        dest.writeString(country)
        dest.writeString(city)
        dest.writeString(postalCode)
        dest.writeParcelable(location, flags)
        dest.writeString(urlCalendar)
        dest.writeString(centerType)
        dest.writeString(image)
        dest.writeString(email)
        dest.writeInt(staff.size)
        // Each employee is written inline through its own writeToParcel, and the reader uses
        // Employee.CREATOR directly to match.
        for(doc in staff){
            doc.writeToParcel(dest, flags)
        }
        // Flag 0 marks null terms, so a reader can tell null apart from an empty list; an empty
        // list is written as flag 1 with count 0.
        if (terms == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(terms.size)
            for (term in terms){
                term.writeToParcel(dest, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The type codes are the values getType returns; DEFAULT_CODE marks placeholder centers.
     */
    companion object {
        const val CENTER_TYPE_AFFLELOU: Int = 1
        const val CENTER_TYPE_DRASALIX: Int = 0
        const val CENTER_TYPE_RESEARCH: Int = 2
        const val DEFAULT_CODE: Int = 0

        object SERVICES{
            const val PERIODIC_REVISION = "periodic_revision"
            const val GLASSES = "glasses"
            const val SUNGLASSES = "sunglasses"
            const val CONTACT_LENSES = "contact_lenses"
            const val ORTHOKERATOLOGY = "orthokeratology"
            const val DIGITAL_HABITS = "digital_habits"
            const val MYOPIA_CONTROL = "myopia_control"
            const val LOW_VISION = "low_vision"
            const val PRESBYOPIA = "presbyopia"
            const val DRY_EYE = "dry_eye"
            const val AMBLYOPIA = "amblyopia"
            const val AUDIOLOGY = "audiology"
            const val OTHER = "other_appointment"
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Center> = object : Parcelable.Creator<Center> {
            override fun createFromParcel(source: Parcel): Center {
                // The first int read is the center code written first by writeToParcel.
                val size = source.readInt()
                // Null strings become empty for the non-nullable fields, while centerType and
                // image keep null.
                val name = source.readString() ?: String.empty()
                val address = source.readString() ?: String.empty()
                val phone = source.readString() ?: String.empty()
                val opening_hours = source.readString() ?: String.empty()
                val country = source.readString() ?: String.empty()
                val city = source.readString() ?: String.empty()
                val postal_code = source.readString() ?: String.empty()
                // A missing location falls back to Location(""), whose coordinates are 0, so
                // supportsLocation is false.
                val location = source.readParcelable<Location>(Center::class.java.classLoader) ?: Location("")
                val url_calendar = source.readString() ?: String.empty()
                val center_type = source.readString()
                val image = source.readString()
                val email = source.readString() ?: String.empty()
                val staffSize = source.readInt()
                val staff = mutableListOf<Employee>()
                for (i in 0 until staffSize) {
                    staff.add(Employee.CREATOR.createFromParcel(source))
                }
                var terms : MutableList<Term>? = null
                if (source.readInt() != 0){
                    var termsSize = source.readInt()
                    terms = mutableListOf()
                    for (i in 0 until termsSize){
                        terms.add(Term.CREATOR.createFromParcel(source))
                    }
                }
                return Center(size, name, address, phone, opening_hours, country, city, postal_code, location,
                        url_calendar, center_type, image, email, staff, terms)
            }

            override fun newArray(size: Int): Array<Center?> {
                return Array(size) { null }
            }
        }

        /**
         * Keys not listed, OTHER included, resolve to R.string.other.
         */
        fun getServiceName(context: Context, serviceItem: String): String{
            return context.getString(when(serviceItem){
                SERVICES.MYOPIA_CONTROL -> R.string.myopia_control
                SERVICES.PERIODIC_REVISION -> R.string.periodic_revision
                SERVICES.CONTACT_LENSES -> R.string.contact_lenses
                SERVICES.ORTHOKERATOLOGY -> R.string.orthokeratology
                SERVICES.GLASSES -> R.string.glasses
                SERVICES.AUDIOLOGY -> R.string.audiology
                SERVICES.LOW_VISION -> R.string.low_vision
                SERVICES.SUNGLASSES -> R.string.sunglasses
                SERVICES.DIGITAL_HABITS -> R.string.digital_habits
                SERVICES.PRESBYOPIA -> R.string.presbyopia
                SERVICES.AMBLYOPIA -> R.string.amblyopia
                SERVICES.DRY_EYE -> R.string.dry_eye
                else -> R.string.other})
        }

        /**
         * A three-key subset of getAllServices.
         */
        fun getCommonServices() = listOf(SERVICES.PERIODIC_REVISION, SERVICES.GLASSES, SERVICES.CONTACT_LENSES)

        fun getAllServices() = listOf(SERVICES.PERIODIC_REVISION, SERVICES.GLASSES, SERVICES.SUNGLASSES,
                SERVICES.CONTACT_LENSES, SERVICES.ORTHOKERATOLOGY, SERVICES.DIGITAL_HABITS, SERVICES.MYOPIA_CONTROL,
                SERVICES.LOW_VISION, SERVICES.PRESBYOPIA, SERVICES.DRY_EYE, SERVICES.AMBLYOPIA, SERVICES.AUDIOLOGY,
                SERVICES.OTHER)

        /**
         * centerType is an empty string rather than null, so getType returns type 0. Terms is an
         * empty list, not null, so parcelling writes flag 1 with count 0.
         */
        fun empty(): Center {
            return Center(DEFAULT_CODE, "", String.empty(), String.empty(), String.empty(), String.empty(),
                    String.empty(), String.empty(), Location(""), String.empty(), String.empty(), null,
                    String.empty(), listOf(), listOf())
        }

        /**
         * Same as empty() except for the given code, so isEmpty is false unless the code is
         * DEFAULT_CODE.
         */
        fun emptyWithCode(centerCode: Int): Center {
            return Center(centerCode, "", String.empty(), String.empty(), String.empty(), String.empty(),
                    String.empty(), String.empty(), Location(""), String.empty(), String.empty(), null,
                    String.empty(), listOf(), listOf())
        }
    }
}
