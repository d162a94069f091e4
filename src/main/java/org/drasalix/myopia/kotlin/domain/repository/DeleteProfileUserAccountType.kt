package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

/**
 * Delete profile type response
 */
public class DeleteProfileUserAccountType : TypeToken<EntityUserAccount>()
