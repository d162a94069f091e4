/*
 * Holds one term record from the server with nullable text fields, builds it from JSON through
 * Gson, and converts it to the domain Term field by field.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.Term

data class EntityTerm(
  val name: String?,
  val terms: String?,
  val type: String?,
  val mandatory: String?,
  val id: Int
) : ModelEntity() {

  companion object {

    /**
     * Placeholder record: mandatory is set to "1" rather than String.empty(), and id is 0.
     */
    fun empty(): EntityTerm {
      return EntityTerm(
        name = String.empty(),
        terms = String.empty(),
        type = String.empty(),
        mandatory = "1",
        id = 0
      )
    }
  }

  override fun toModel(json: String): ModelEntity {
    return Gson().fromJson(json, object : TypeToken<EntityTerm>() {}.type)
  }

  fun toDomain(): Term = Term(name, terms, type, mandatory, id)

}
