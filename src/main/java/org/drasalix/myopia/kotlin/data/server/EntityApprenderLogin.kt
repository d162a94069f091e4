/*
 * Holds two server strings, user_id and user_code, and copies them unchanged into the domain
 * ApprenderLogin. toModel builds an instance from JSON.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.ApprenderLogin

data class EntityApprenderLogin(
    val user_id: String,
    val user_code: String
) : ModelEntity() {

    companion object {
        /**
         * Both fields are set to String.empty(), giving a non-null instance before any JSON is
         * parsed.
         */
        fun empty()=EntityApprenderLogin(
            user_id = String.empty(),
            user_code = String.empty()
        )
    }

    fun toDomain(): ApprenderLogin {
        return ApprenderLogin(
            user_id = user_id,
            user_code = user_code
        )
    }

    override fun toModel(json: String): ModelEntity {
        // Gson matches JSON keys to the property names as written, so the keys must be user_id and
        // user_code.
        return Gson().fromJson<EntityApprenderLogin>(json, object : TypeToken<EntityApprenderLogin>() {}.type)
    }
}
