/*
 * Records EntityUserAccount as a Gson TypeToken subclass, so Gson can recover the type at runtime.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

public class SigninSocialUserAccountType : TypeToken<EntityUserAccount>()
