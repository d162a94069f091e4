package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.ArchiveData

data class EntityArchiveData(
    val avgDistance: List<EntityArchiveElement>,
    val avgLight: List<EntityArchiveElement>,
    val avgTime: List<EntityArchiveElement>,
    val totalDistance: EntityTotalRange,
    val totalLight: EntityTotalRange
) : ModelEntity() {

    companion object {
        /**
         * isEmpty depends on this exact shape: three empty lists and two empty totals. A parsed
         * object only counts as empty if every field equals these values.
         */
        fun empty() = EntityArchiveData(
            avgDistance = listOf(),
            avgLight = listOf(),
            avgTime = listOf(),
            totalDistance = EntityTotalRange.empty(),
            totalLight = EntityTotalRange.empty()
        )
    }

    // True when every field matches the empty archive
    fun isEmpty(): Boolean = this == empty()

    override fun toModel(json: String): ModelEntity {
        // Parses a JSON string into a new archive object that does not depend on the receiver.
        return Gson().fromJson<EntityArchiveData>(json, object : TypeToken<EntityArchiveData>() {}.type)
    }

    /**
     * Each list keeps its order and length, element for element. The two totals become the
     * distance and light histograms of the domain model.
     */
    fun toDomain(): ArchiveData {
        return ArchiveData(
            avgDistance = avgDistance.map { it.toDomain() },
            avgLight = avgLight.map { it.toDomain() },
            avgTime = avgTime.map { it.toDomain() },
            distanceHistogram = totalDistance.toDomain(),
            lightHistogram = totalLight.toDomain()
        )
    }

}
