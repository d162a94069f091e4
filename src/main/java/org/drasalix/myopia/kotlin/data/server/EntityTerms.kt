/*
 * Wraps lists of term and finality records, parsed from JSON by Gson and turned into the domain
 * Terms.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.Terms

data class EntityTerms(
  val terms: List<EntityTerm>,
  val finalities: List<EntityFinality>
) : ModelEntity() {

  companion object {
    fun empty(): EntityTerms {
      return EntityTerms(listOf(), listOf())
    }
  }

  override fun toModel(json: String): ModelEntity {
    return Gson().fromJson(json, object : TypeToken<EntityTerms>() {}.type)
  }

  /**
   * Each list is mapped element by element, so order and size carry over unchanged.
   */
  fun toDomain(): Terms = Terms(
    terms.map { it.toDomain() },
    finalities.map { it.toDomain() }
  )
}
