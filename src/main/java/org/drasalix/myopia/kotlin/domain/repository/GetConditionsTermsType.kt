package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityTerms

/**
 * GetConditions type response
 */
public class GetConditionsTermsType : TypeToken<EntityTerms>()
