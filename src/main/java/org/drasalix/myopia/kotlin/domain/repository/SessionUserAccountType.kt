package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

/**
 * SessionUSer type response
 */
public class SessionUserAccountType : TypeToken<EntityUserAccount>()
