/*
 * Holds a server license's code, profile id and center id, maps them to the domain License, and
 * offers an all-zero empty() placeholder for isEmpty() checks.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.License

data class EntityLicense (
    val code: Int,
    val profileId: Int,
    val centerId: Int
) : ModelEntity() {

    /**
     * True only when code, profileId and centerId are all 0.
     */
    fun isEmpty(): Boolean = this == empty()

    fun toDomain() = License(code, profileId, centerId)

    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<ModelEntity>() {}.type)

    companion object {
        fun empty(): EntityLicense {
            return EntityLicense(0,0, 0)
        }
    }
}
