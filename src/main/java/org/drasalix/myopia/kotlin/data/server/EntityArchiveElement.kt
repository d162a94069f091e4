package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.default
import org.drasalix.myopia.kotlin.domain.models.ArchiveElement

data class EntityArchiveElement(
    val count: Long? = null,
    val min: Long? = null,
    val max: Long? = null,
    val avg: Float? = null,
    val sum: Long? = null,
    val sum_squares: Long? = null,
    val variance: Long? = null,
    val std_variation: Long? = null,
    val std_deviation_bounds: EntityStdVariationBounds? = null,
    val intervention: Long? = null,
    val timestamp: Long? = null,
    ) : ModelEntity() {

    /**
     * Data-class equality compares every field, including std_deviation_bounds, against the
     * empty() instance.
     */
    fun isEmpty() = this == empty()

    /**
     * Keeps only count, min, max, avg, sum and timestamp, reading null as zero; a null min becomes
     * 0L.
     */
    fun toDomain() = ArchiveElement(
        count ?: 0L,
        min ?: 0L,
        max ?: 0L,
        avg ?: 0f,
        sum ?: 0L,
        timestamp ?: 0L
    )

    /**
     * The TypeToken gives Gson the full type to parse; the result comes back typed as ModelEntity.
     */
    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<EntityArchiveElement>() {}.type)

    companion object{
        fun empty() = EntityArchiveElement(
            count = Long.default(),
            min = Long.default(),
            max = Long.default(),
            avg = Float.default(),
            sum = Long.default(),
            sum_squares = Long.default(),
            variance = Long.default(),
            std_variation = Long.default(),
            std_deviation_bounds = EntityStdVariationBounds.empty(),
            intervention = Long.default(),
            timestamp = Long.default()
        )
    }
}
