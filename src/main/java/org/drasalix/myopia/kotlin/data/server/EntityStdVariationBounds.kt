/*
 * Holds upper and lower Float bounds parsed from JSON with Gson; unlike its sibling entities, it
 * has no domain conversion.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.defaultFloat

data class EntityStdVariationBounds(val upper: Float, val lower: Float): ModelEntity(){

    override fun toModel(json: String): ModelEntity {
        val model = object : TypeToken<EntityStdVariationBounds>() {}.type
        return Gson().fromJson(json, model)
    }

    companion object {
        /**
         * Both bounds take the shared defaultFloat() extension value instead of a literal.
         */
        fun empty() = EntityStdVariationBounds(Float.defaultFloat(), Float.defaultFloat())
    }
}
