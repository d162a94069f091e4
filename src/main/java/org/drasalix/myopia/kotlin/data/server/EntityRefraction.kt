/*
 * Carries a refraction record read from JSON with Gson and maps it to the domain Refraction,
 * passing every field through unchanged; toModel parses a fresh instance and ignores the
 * receiver's own values.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.Refraction

data class EntityRefraction(
    val date: Long?,
    val category: String?,
    val type: String?,
    val eye: String?,
    val sphere: Float,
    val cylinder: Float,
    val axis: Int,
    val duration: Int,
    val correction: Int,
    val visualAcuity: Float,
    val distance: Float,
    val stimulus_type: String?,
    val stimulus_color: String?,
    val observation: String
): ModelEntity(){

    /**
     * Data-class equality checks all fourteen fields, so any single difference makes this false.
     */
    fun isEmpty() = this == empty()
    fun toDomain(): Refraction? {
        date?.let {
            return Refraction(
                it, category, type, eye, sphere, cylinder, axis, duration, correction, visualAcuity, distance, stimulus_type, stimulus_color,
                observation
            )
        }?: run {
            return null
        }
    }

    override fun toModel(json: String): ModelEntity {
        val model = object : TypeToken<EntityRefraction>() {}.type
        return Gson().fromJson(json, model)
    }

    companion object {
        fun empty() = EntityRefraction(0, "", "",
            "", 0.0f, 0.0f,
            0, 0, 0, 0.0f, 0.0f, "", "", "")
    }
}
