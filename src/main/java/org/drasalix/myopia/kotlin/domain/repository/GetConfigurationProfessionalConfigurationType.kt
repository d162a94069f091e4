/*
 * Records EntityProfessionalConfiguration as a Gson TypeToken, letting Gson resolve the target
 * class from this subclass at runtime.
 */
package org.drasalix.myopia.kotlin.domain.repository

import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.data.server.EntityProfessionalConfiguration

public class GetConfigurationProfessionalConfigurationType : TypeToken<EntityProfessionalConfiguration>()
