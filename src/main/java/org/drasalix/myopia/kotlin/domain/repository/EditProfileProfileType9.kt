/*
 * Subclasses Gson's TypeToken so EntityProfile is available to Gson as a runtime type.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityProfile

public class EditProfileProfileType9 : TypeToken<EntityProfile>()
