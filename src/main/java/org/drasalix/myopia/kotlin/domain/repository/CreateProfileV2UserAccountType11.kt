/*
 * Captures EntityUserAccount through an anonymous-style TypeToken subclass, giving Gson its full
 * type at runtime.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

public class CreateProfileV2UserAccountType11 : TypeToken<EntityUserAccount>()
