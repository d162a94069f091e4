package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.ServerUtils

data class EntityServerUtils(
    val genders: List<EntityField>,
    val ethnicities: List<EntityField>,
    val protections: List<EntityField>,
    val survey: List<EntityField>
): ModelEntity(){

    /**
     * True only when all four lists are empty, since list equality compares contents and not the
     * list's concrete type.
     */
    fun isEmpty() = this == empty()
    fun toDomain(): ServerUtils {
        return ServerUtils(
            genders.map { it.toDomain() },
            ethnicities.map { it.toDomain() },
            protections.map { it.toDomain() },
            survey.map { it.toDomain() }
        )
    }

    override fun toModel(json: String): ModelEntity {
        val model = object : TypeToken<EntityServerUtils>() {}.type
        return Gson().fromJson(json, model)
    }

    companion object {
        fun empty() = EntityServerUtils(listOf(), listOf(), listOf(), listOf())
    }
}
