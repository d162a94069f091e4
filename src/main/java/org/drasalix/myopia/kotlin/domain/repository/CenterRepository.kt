package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.drasalix.myopia.kotlin.core.BaseRepository
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.data.server.ApiService
import org.drasalix.myopia.kotlin.data.server.EntityCenter
import org.drasalix.myopia.kotlin.data.server.EntityGetAppointmentStructure
import org.drasalix.myopia.kotlin.data.server.EntityServiceHoursAvailability
import org.drasalix.myopia.kotlin.data.server.NetworkHandler
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.CenterServiceAvailability
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.Either.Left

/**
 * Every operation returns an Either whose left side is a Failure, so callers handle the offline
 * case and server errors the same way as other failures.
 */
interface CenterRepository {

    fun addCenterToAccount(accountCode: Int, profileCode: Int, centerCode: Int): Either<Failure, Unit>
    fun disconnectCenter(accountCode: Int, profileCode: Int, centerCode: Int): Either<Failure, Unit>
    fun centers(search: String?, lat: String?, lng: String?, radius: Int?): Either<Failure, List<Center>>
    fun center(centerId: Int): Either<Failure, Center>

    fun createAppointment(appointment: Appointment): Either<Failure, String>
    fun getHoursBetweenTwoDates(centerCode: Int,
                                purpose: String,
                                initialDate: String, endDate: String
    ): Either<Failure, List<CenterServiceAvailability>>

    fun putAppointmentReview(appointmentCode: Int, reviewComment: String, rating: Int): Either<Failure, Unit>
    fun putAppointmentEdit(appointment: Appointment): Either<Failure, Unit>
    fun getAppointmentsForProfile(profileCode: Int): Either<Failure, List<Appointment>>
    fun getAvailableServices(centerCode: Int): Either<Failure, List<String>>
    fun deleteAppointment(appointmentCode: Int): Either<Failure, Unit>

    /**
     * Implementation backed by the remote API; each method repeats the connectivity guard before
     * building its request.
     */
    class Network(
            private val networkHandler: NetworkHandler,
            val service: ApiService,
            private val serverMapper: ServerResponseMapper

    ) : BaseRepository(), CenterRepository {

        override fun addCenterToAccount(accountCode: Int, profileCode: Int, centerCode: Int) : Either<Failure, Unit> {
          // The empty transform discards the response body, so a successful call yields Unit.
          return if (networkHandler.isConnected) request(service.addCenterToAccount(accountCode, centerCode), {}, String.empty()) else Left(Failure.NetworkConnection)
        }

        override fun disconnectCenter(accountCode: Int, profileCode: Int, centerCode: Int) : Either<Failure, Unit> {
          return if (networkHandler.isConnected) request(service.deleteCentersFromAccount(accountCode, centerCode), {}, String.empty()) else Left(Failure.NetworkConnection)
        }

        override fun centers(search: String?, lat: String?, lng: String?, radius: Int?): Either<Failure, List<Center>> {
            return if (networkHandler.isConnected) {
                var referenceJson: JSONObject? = null
                // The location filter is built only when a radius is given; without a radius, lat
                // and lng are not sent at all, even if present.
                if (radius != null) {
                    referenceJson = JSONObject()
                    val latitude = lat
                    val longitude = lng
                    // The radius is sent as a string. For example, radius 5 with lat "40.1" and
                    // lng "-3.2" gives the fields radius "5", latitude "40.1" and longitude
                    // "-3.2". With org.json, putting a null lat or lng removes that key instead of
                    // storing it.
                    referenceJson.put("radius", radius.toString())
                    referenceJson.put("latitude", latitude)
                    referenceJson.put("longitude", longitude)
                }

                // The filter travels as a serialized JSON string, or as null when no radius was
                // given; search is forwarded unchanged, null included.
                val res = request(service.getCenters(search, if (referenceJson != null) referenceJson.toString() else null), {
                    serverMapper.parseArrayResponse<EntityCenter>(it).map { center -> center.toDomain() }
                }, String.empty())

                res

            } else Left(Failure.NetworkConnection)
        }

        override fun center(centerId: Int): Either<Failure, Center> {
            return if (networkHandler.isConnected) request(service.getCenter(centerId), {
                // A response that parses to null becomes Center.empty(), so success never carries
                // a null center.
                serverMapper.parseObjectResponse<EntityCenter>(it)?.toDomain() ?: Center.empty()
            }, String.empty())
            else Left(Failure.NetworkConnection)
        }

        override fun createAppointment(appointment: Appointment): Either<Failure, String> {
            return if (networkHandler.isConnected) {
                val reference = JSONObject()
                reference.put("profile_code", appointment.profileCode)
                reference.put("center_code", appointment.center.code)
                reference.put("email", appointment.email)
                reference.put("name", appointment.name)
                reference.put("phone", appointment.phone)
                reference.put("comment", appointment.comment)
                reference.put("purpose", appointment.centerService)
                reference.put("start", appointment.startTimestamp)
                reference.put("finish", appointment.finishTimestamp)
                // Every new appointment is submitted with status "pending", whatever status the
                // Appointment object holds.
                reference.put("status", "pending")
                reference.put("creation_timestamp", appointment.creationTimestamp)
                // The center code goes both into the call arguments and into the body. The
                // identity transform returns the raw response string as the success value.
                request(service.createAppointment(appointment.center.code, reference.toString()), { it }, String.empty())
            } else Left(Failure.NetworkConnection)
        }

        override fun getHoursBetweenTwoDates(
            centerCode: Int,
            purpose: String,
            initialDate: String, endDate: String
        ): Either<Failure, List<CenterServiceAvailability>> {
            return if (networkHandler.isConnected) {
                // The date strings and purpose are forwarded as given, with no parsing or range
                // check here.
                request(service.getHoursBetweenTwoDates(centerCode, purpose, initialDate, endDate), {
                    // Each availability entity from the array is mapped to its domain form.
                    serverMapper.parseArrayResponse<EntityServiceHoursAvailability>(it).map { hours -> hours.toDomain() }
                }, String.empty())
            } else Left(Failure.NetworkConnection)
        }

        override fun putAppointmentReview(appointmentCode: Int, reviewComment: String, rating: Int) : Either<Failure, Unit> {
            return if (networkHandler.isConnected) {

                val reference = JSONObject()
                reference.put("comment", reviewComment)
                // The rating is serialized as a string, for example 4 becomes "4".
                reference.put("rating", rating.toString())

                request(service.putAppointmentReview(appointmentCode, body = reference.toString()), {  }, String.empty())
            } else Left(Failure.NetworkConnection)
        }

        override fun putAppointmentEdit(appointment: Appointment) : Either<Failure, Unit> {
            return if (networkHandler.isConnected) {

                // The edit body carries only contact details, comment and the start and finish
                // times. Center, service, profile and status are not sent, so this call cannot
                // change them.
                val reference = JSONObject()
                reference.put("email", appointment.email)
                reference.put("name", appointment.name)
                reference.put("phone", appointment.phone)
                reference.put("comment", appointment.comment)
                reference.put("start", appointment.startTimestamp)
                reference.put("finish", appointment.finishTimestamp)

                // The appointment to edit is identified by appointment.code, which is passed
                // separately from the body.
                request(service.putAppointment(appointmentCode = appointment.code, body = reference.toString()), {  }, String.empty())
            } else Left(Failure.NetworkConnection)
        }

        override fun getAppointmentsForProfile(profileCode: Int) : Either<Failure, List<Appointment>> {
            return if (networkHandler.isConnected) {
                request(service.getAppointments(profileCode = profileCode), {
                    serverMapper.parseObjectResponse<EntityGetAppointmentStructure>(it)?.toDomain() ?: emptyList()
                }, String.empty())
            } else Left(Failure.NetworkConnection)
        }

        override fun getAvailableServices(centerCode: Int) : Either<Failure, List<String>> {
            return if (networkHandler.isConnected) {
                request(service.getAvailableServices(centerCode = centerCode), {

                    // The anonymous TypeToken keeps the generic List<String> element type at
                    // runtime, which plain class arguments would lose. Gson builds an ArrayList
                    // when asked for a List.
                    GsonBuilder().create().fromJson<ArrayList<String>>(it, object: TypeToken<List<String>>() {}.type)

                }, String.empty())
            } else Left(Failure.NetworkConnection)
        }

        override fun deleteAppointment(appointmentCode: Int) : Either<Failure, Unit> {
            // Deletion yields Unit on success; the response body is ignored.
            return if (networkHandler.isConnected) request(service.deleteAppointment(appointmentCode), {  }, String.empty()) else Left(Failure.NetworkConnection)
        }

    }

}
