package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.UserAccount

data class EntityUserAccount(
  val code: Int,
  val userCode: Int,
  val firstname: String,
  val lastname: String,
  val email: String,
  val avatar: String,
  val secret: String,
  val profiles: List<EntityProfile>
) : ModelEntity() {

  companion object {
    fun empty(): EntityUserAccount {
      return EntityUserAccount(
        0,
        0,
        String.empty(),
        String.empty(),
        String.empty(),
        String.empty(),
        String.empty(),
        listOf()
      )
    }
  }

  /**
   * True only when every field, including an empty profiles list, equals those of a new empty().
   */
  fun isEmpty(): Boolean = this == empty()

  override fun toModel(json: String): ModelEntity {
    return Gson().fromJson(json, object : TypeToken<EntityUserAccount>() {}.type)
  }

  fun toDomain(): UserAccount = UserAccount(
    code, userCode, firstname, lastname, email, avatar, secret, profiles
      .sortedBy { it.code }
      .map {
        it.toDomain()
      }
  )

}
