/*
 * Holds a server employee record, maps it to the domain Employee and parses one from JSON;
 * isEmpty() compares against the empty() placeholder.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Employee

data class EntityEmployee(
    val code: Int,
    val userCode: Int,
    val firstname: String,
    val lastname: String,
    val avatar: String,
    val email: String
) : ModelEntity() {

    /**
     * Equality covers all six constructor properties, so any differing field makes this non-empty.
     */
    fun isEmpty(): Boolean = this == empty()

    fun toDomain() = Employee(code, userCode, firstname, lastname, avatar, email)

    /**
     * The receiver's values are ignored; the result is a new parsed instance.
     */
    override fun toModel(json: String): ModelEntity =
        Gson().fromJson(json, object : TypeToken<EntityEmployee>() {}.type)

    companion object {
        fun empty(): EntityEmployee {
            return EntityEmployee(0, 0, String.empty(),
                String.empty(), String.empty(), String.empty())
        }
    }
}
