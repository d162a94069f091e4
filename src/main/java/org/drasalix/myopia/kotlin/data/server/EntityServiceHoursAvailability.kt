/*
 * Holds one date's availability slots parsed from JSON with Gson and wraps them, unchanged, in the
 * domain CenterServiceAvailability.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.CenterServiceAvailability

data class EntityServiceHoursAvailability(
    val date: Long,
    val slots: List<List<Long>>
): ModelEntity(){

    /**
     * Equal to empty() only for date 0 with no slots; a date-0 entry that has any slots counts as
     * non-empty.
     */
    fun isEmpty() = this == empty()
    fun toDomain(): CenterServiceAvailability {
        return CenterServiceAvailability(
            date, slots
        )
    }

    override fun toModel(json: String): ModelEntity {
        val model = object : TypeToken<EntityServiceHoursAvailability>() {}.type
        return Gson().fromJson(json, model)
    }

    companion object {
        fun empty() = EntityServiceHoursAvailability(
            0, listOf()
        )
    }
}
