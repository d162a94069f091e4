package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.AppointmentReview

data class EntityAppointment(
    val id: Int,
    val profileId: Int,
    val center: EntityCenter,
    val email: String,
    val name: String,
    val phone: String,
    val comment: String,
    val purpose: String,
    val start: Long,
    val finish: Long,
    val status: String,
    val timestamp: Long,
    val review: EntityAppointmentReview?
) : ModelEntity() {

    companion object {
        /**
         * This placeholder has zero ids and times, and every string is set to String.empty(). Its
         * review is an empty review entity rather than null, unlike a parsed entity, whose review
         * may be absent.
         */
        fun empty() = EntityAppointment(
            id = 0,
            profileId = 0,
            center = EntityCenter.empty(),
            email = String.empty(),
            name = String.empty(),
            phone = String.empty(),
            comment = String.empty(),
            purpose = String.empty(),
            start = 0,
            finish = 0,
            status = String.empty(),
            timestamp = 0,
            review = EntityAppointmentReview.empty()
        )
    }

    /**
     * Several fields are renamed on the way: id becomes code, profileId becomes profileCode,
     * purpose becomes centerService, start and finish become the start and finish timestamps, and
     * timestamp becomes creationTimestamp.
     */
    fun toDomain(): Appointment {
        // A null review becomes AppointmentReview.empty(), so the domain appointment is never
        // given a null review.
        return Appointment(
            code = id,
            profileCode = profileId,
            center = center.toDomain(),
            email = email,
            name = name,
            phone = phone,
            comment = comment,
            centerService = purpose,
            startTimestamp = start,
            finishTimestamp = finish,
            status = status,
            creationTimestamp = timestamp,
            review = review?.toDomain() ?: AppointmentReview.empty()
        )
    }

    override fun toModel(json: String): ModelEntity {
        // The anonymous TypeToken gives Gson the full type. The result is a new object, and none
        // of the receiver's own fields are used.
        return Gson().fromJson<EntityAppointment>(json, object : TypeToken<EntityAppointment>() {}.type)
    }
}
