/*
 * Subclasses Gson's TypeToken to capture EntityUserAccount as a type that Gson can read at
 * runtime.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

public class CreateProfileV2UserAccountType10 : TypeToken<EntityUserAccount>()
