package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.ApprenderToken

/**
 * Entity apprender token
 */
data class EntityApprenderToken(val accessToken : String, val refreshToken : String): ModelEntity() {
    /**
     * To domain
     */
    fun toDomain(): ApprenderToken {
        // Maps field for field: access token first, then refresh token.
        return ApprenderToken(
            accessToken, refreshToken
        )
    }

    override fun toModel(json: String): ModelEntity {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic type at runtime for Gson.
        val baseUrlMapType = object : TypeToken<EntityApprenderToken>() {}.type
        return gson.fromJson(json , baseUrlMapType)
    }

    companion object {
        /**
         * Both tokens are empty strings from the String.empty() extension.
         */
        fun empty() : EntityApprenderToken {
            return EntityApprenderToken(
                String.empty(), String.empty()
            )
        }
    }
}
