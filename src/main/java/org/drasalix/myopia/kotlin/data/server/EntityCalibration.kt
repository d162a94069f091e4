package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity

data class EntityCalibration(val head: Float, val ipd: Float) : ModelEntity() {
    fun isEmpty() = this == empty()

    companion object {
        // Both fields default to 1, so a real calibration of head 1 and ipd 1 also reads as empty.
        fun empty() = EntityCalibration(head = 1f, ipd = 1f)
    }

    /**
     * Order is head first, then ipd.
     */
    fun toDomain() = listOf(head, ipd)

    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<EntityCalibration>() {}.type)
}
