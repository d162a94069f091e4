package org.drasalix.myopia.kotlin.data.server

import android.location.Location
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Center

data class EntityCenter(
    val code: Int,
    val name: String,
    val address: String,
    val phone: String,
    val openingHours: String,
    val country: String,
    val city: String,
    val postalCode: String,
    val latitude: Double,
    val longitude: Double,
    val urlCalendar: String,
    val centerType: String?,
    val image: String?,
    val email: String,
    val staff: List<EntityEmployee>?,
    val terms: List<EntityTerm>?
) : ModelEntity() {
    companion object {
        /**
         * Serves as the blank reference that isEmpty compares against. Staff and terms are empty
         * lists here, not null.
         */
        fun empty() = EntityCenter(0, String.empty(), String.empty(), String.empty(), String.empty(), String.empty(), String.empty(), String.empty(), Double.empty(), Double.empty(), String.empty(), String.empty(), String.empty(), String.empty(), emptyList(), emptyList())
    }

    /**
     * Data class equality checks every field, so a center whose staff or terms came in as null
     * does not equal this blank reference.
     */
    fun isEmpty() = this == empty()

    fun toDomain(): Center {
        val loc = Location("")
        loc.latitude = latitude
        loc.longitude = longitude
        return Center(
            code = code,
            name = name,
            address = address,
            phone = phone,
            openingHours = openingHours,
            country = country,
            city = city,
            postalCode = postalCode,
            location = loc,
            urlCalendar = urlCalendar,
            centerType = centerType,
            image = image,
            email = email,
            staff = staff?.map { it.toDomain() }.orEmpty(),
            terms = terms?.map { it.toDomain() }.orEmpty()
        )
    }

    /**
     * Creates a new Gson on each call and parses the given JSON into an EntityCenter; this
     * instance's own fields are not read.
     */
    override fun toModel(json: String): ModelEntity = Gson().fromJson<EntityCenter>(json, object : TypeToken<EntityCenter>() {}.type)

}
