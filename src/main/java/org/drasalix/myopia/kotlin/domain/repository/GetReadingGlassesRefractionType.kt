/*
 * Captures EntityRefraction as a Gson TypeToken subclass so Gson can read the type at runtime.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityRefraction

public class GetReadingGlassesRefractionType : TypeToken<EntityRefraction>()
