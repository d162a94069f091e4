/*
 * Holds a professional configuration record from the server as six integers, parses it from JSON
 * with Gson and converts it to the domain ProfessionalConfiguration. An all-zero instance marks
 * "empty".
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration

data class EntityProfessionalConfiguration(
    val staffCode: Int,
    val centerCode: Int,
    val distanceToDevice: Int,
    val maxLux: Int,
    val minLux: Int,
    val maxDayTime: Int,
) : ModelEntity() {
    companion object {
        fun empty(): EntityProfessionalConfiguration {
            return EntityProfessionalConfiguration(
                0,
                0,
                0,
                0,
                0,
                0
            )
        }
    }

    fun isEmpty(): Boolean {
        // Uses data-class equality, so a record whose six values are all zero also counts as
        // empty.
        return this == empty()
    }

    fun toDomain(): ProfessionalConfiguration {
        // Arguments are positional, so their order must match ProfessionalConfiguration's
        // constructor parameters.
        return ProfessionalConfiguration(
            staffCode,
            centerCode,
            distanceToDevice,
            maxLux,
            minLux,
            maxDayTime
        )
    }

    override fun toModel(json: String): ModelEntity {
        // Returns a newly parsed instance; the receiver's own fields are not used.
        return Gson().fromJson(
            json,
            object : TypeToken<EntityProfessionalConfiguration>() {}.type
        )
    }

}
