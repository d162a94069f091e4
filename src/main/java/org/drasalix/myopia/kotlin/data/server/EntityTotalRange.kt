/*
 * Carries four labelled ranges, each a label and a Float, parsed from JSON by Gson and passed to
 * the domain TotalRange unchanged; empty() supplies a placeholder that isEmpty() detects.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.defaultFloat
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.TotalRange

data class EntityTotalRange(
  val firstRange: Pair<String, Float>,
  val secondRange: Pair<String, Float>,
  val thirdRange: Pair<String, Float>,
  val fourthRange: Pair<String, Float>
) : ModelEntity() {

  companion object {

    fun empty() = EntityTotalRange(
      firstRange = Pair(String.empty(), Float.defaultFloat() / 10F),
      secondRange = Pair(String.empty(), Float.defaultFloat() / 10F),
      thirdRange = Pair(String.empty(), Float.defaultFloat() / 10F),
      fourthRange = Pair(String.empty(), Float.defaultFloat() / 10F)
    )

  }

  override fun toModel(json: String): ModelEntity {
    return Gson().fromJson(json, object : TypeToken<EntityTotalRange>() {}.type)
  }

  /**
   * Data-class equality compares all four pairs, label and Float, against a freshly built empty(),
   * so a parsed value counts as empty only if every pair matches.
   */
  fun isEmpty(): Boolean = this == empty()

  fun toDomain(): TotalRange = TotalRange(firstRange, secondRange, thirdRange, fourthRange)

}
