/*
 * Carries a server field id and optional name, maps them to the domain Field, and parses one from
 * JSON; isEmpty() tests equality with the empty() placeholder.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.defaultLong
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Field

data class EntityField(
    val id: Long,
    val name: String? = null
) : ModelEntity () {

    /**
     * Compares id and name together, so each must equal what empty() supplies.
     */
    fun isEmpty(): Boolean = this == empty()

    fun toDomain() = Field(id, name)

    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<EntityField>() {}.type)

    companion object {
        fun empty(): EntityField {
            return EntityField(Long.defaultLong(), String.empty())
        }
    }
}
