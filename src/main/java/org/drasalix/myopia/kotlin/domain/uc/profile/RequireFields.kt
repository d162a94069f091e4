/*
 * Feature failure naming which Fields value is required.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Fields

class RequireFields(val whatField: Fields) : Failure.FeatureFailure()
