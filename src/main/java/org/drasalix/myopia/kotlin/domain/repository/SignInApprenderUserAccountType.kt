/*
 * Subclasses Gson's TypeToken to capture EntityUserAccount for Gson to read at runtime.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityUserAccount

public class SignInApprenderUserAccountType : TypeToken<EntityUserAccount>()
