package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityServerUtils

/**
 * Utils server type response
 */
public class UtilsServerUtilsType : TypeToken<EntityServerUtils>()
