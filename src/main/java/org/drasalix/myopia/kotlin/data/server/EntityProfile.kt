package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.stripSlash
import org.drasalix.myopia.kotlin.domain.models.Profile

data class EntityProfile(
  val code: Int,
  val accountId: Int,
  val name: String,
  val alias: String,
  val phone: String?,
  val email: String?,
  val avatar: String? = null,
  val configurations: MutableList<EntityProfessionalConfiguration>? = ArrayList(),
  val assignments: String? = null,
  val timeLimit: String? = null,
  val ownDevice: Boolean = true,
  val protection: EntityField? = null,
  val licenses: List<EntityLicense>? = null,
  val devices: MutableList<EntityDevice>? = null,
  val birthday: String? = null,
  val gender: EntityField? = null,
  val survey: EntityField? = null,
  val ethnicity: EntityField? = null,
  val hash: String? = null,
  val type: EntityField? = null,
  val myopiaControlEnabled: Boolean = false
) : ModelEntity() {

  companion object {

    /**
     * Fields not set here keep their constructor defaults, so devices, birthday, gender, survey,
     * ethnicity, hash and type stay null and myopiaControlEnabled stays false.
     */
    fun empty(): EntityProfile = EntityProfile(
      code = 0,
      accountId = 0,
      name = String.empty(),
      alias = String.empty(),
      phone = String.empty(),
      email = String.empty(),
      avatar = String.empty(),
      configurations = ArrayList(),
      assignments = String.empty(),
      timeLimit = String.empty(),
      ownDevice = true,
      protection = EntityField.empty(),
      licenses = emptyList(),
    )
  }

  /**
   * Uses data-class equality over every constructor property. For example, a profile with devices
   * set to an empty list is not empty, because empty() leaves devices null.
   */
  val isEmpty: Boolean
    get() = this == empty()

  /**
   * Ignores the receiver's own fields and returns a new instance parsed from the given JSON.
   */
  override fun toModel(json: String): ModelEntity {
    val modelType = object : TypeToken<EntityProfile>() {}.type
    return Gson().fromJson<EntityProfile>(json, modelType)
  }

  /**
   * Null nested values become empty lists or empty strings, or stay null where Profile accepts
   * null.
   */
  fun toDomain(): Profile = Profile(
    code = code,
    accountId = accountId,
    name = name.stripSlash(),
    alias = alias.stripSlash(),
    phone = phone ?: String.empty(),
    email = email ?: String.empty(),
    image = avatar,
    configurations = configurations?.map { it.toDomain() }?.toMutableList() ?: ArrayList(),
    assignments = assignments,
    timeLimit = timeLimit,
    ownDevice = ownDevice,
    protection = protection?.toDomain(),
    licenses = this.licenses?.map { it.toDomain() } ?: listOf(),
    devices = this.devices?.map { it.toDomain() } ?: listOf(),
    birthday = this.birthday,
    gender = this.gender?.toDomain(),
    survey = this.survey?.toDomain(),
    ethnicity = this.ethnicity?.toDomain(),
    hash = this.hash,
    type = this.type?.toDomain(),
    myopiaControlEnabled = this.myopiaControlEnabled
  )
}
