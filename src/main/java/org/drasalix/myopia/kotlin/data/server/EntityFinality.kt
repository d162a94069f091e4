/*
 * Mirrors a server finality entry with nullable name, text and checked strings plus mandatory and
 * id integers, maps it to the domain Finality, and parses one from JSON through Gson.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Finality

data class EntityFinality(
    val name: String?,
    val text: String?,
    val checked: String?,
    val mandatory: Int,
    val id: Int
) : ModelEntity() {

    fun toDomain() = Finality(name, text, checked, mandatory, id)

    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<EntityFinality>() {}.type)

    companion object {
        // Placeholder instance with mandatory and id both set to 0.
        fun empty(): EntityFinality {
            return EntityFinality(String.empty(), String.empty(),
                String.empty(), 0, 0)
        }
    }

}
