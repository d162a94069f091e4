/*
 * Carries an appointment review from the server, where both the comment and the rating may be
 * null, and converts it to the domain AppointmentReview without nulls.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.AppointmentReview

data class EntityAppointmentReview(
    val comment: String?,
    val rating: Int?
) : ModelEntity() {

    companion object {
        fun empty(): EntityAppointmentReview {
            return EntityAppointmentReview(
                comment = String.empty(),
                rating = 0
            )
        }
    }

    /**
     * A null comment becomes String.empty() and a null rating becomes 0. These are the same values
     * that empty() uses.
     */
    fun toDomain(): AppointmentReview {
        return AppointmentReview(
            comment = comment ?: String.empty(),
            rating = rating ?: 0
        )
    }

    /**
     * Parses the JSON into a new review. The receiver only serves as the entry point.
     */
    override fun toModel(json: String): ModelEntity {
        return Gson().fromJson<EntityAppointmentReview>(json, object : TypeToken<EntityAppointmentReview>() {}.type)
    }
}
