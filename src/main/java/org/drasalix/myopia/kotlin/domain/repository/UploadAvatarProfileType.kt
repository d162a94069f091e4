package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityProfile

/**
 * UploadAvatar type
 */
public class UploadAvatarProfileType : TypeToken<EntityProfile>()
