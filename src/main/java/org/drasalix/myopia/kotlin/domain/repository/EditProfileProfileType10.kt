package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityProfile

/**
 * EditProfile type response
 */
public class EditProfileProfileType10 : TypeToken<EntityProfile>()
