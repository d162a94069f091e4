/*
 * Wraps a JSON-parsed list of server appointments and converts it to domain objects.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity

data class EntityGetAppointmentStructure(
    val items: List<EntityAppointment>
) : ModelEntity() {

    /**
     * Maps each item in order; an empty list yields an empty list.
     */
    fun toDomain() = items.map { it.toDomain() }

    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<EntityGetAppointmentStructure>() {}.type)
}
