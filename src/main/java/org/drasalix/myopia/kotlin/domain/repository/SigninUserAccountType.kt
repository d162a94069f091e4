/*
 * Captures EntityUserAccount through a TypeToken subclass for use with Gson.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

public class SigninUserAccountType : TypeToken<EntityUserAccount>()
