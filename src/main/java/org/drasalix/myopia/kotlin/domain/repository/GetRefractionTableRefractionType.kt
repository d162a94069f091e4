package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityRefraction

/**
 * GetRefraction Type response
 */
public class GetRefractionTableRefractionType : TypeToken<EntityRefraction>()
