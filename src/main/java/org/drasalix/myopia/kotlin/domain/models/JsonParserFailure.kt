/*
 * A single shared Failure.FeatureFailure case with no state of its own.
 */
package org.drasalix.myopia.kotlin.domain.models

import org.drasalix.myopia.kotlin.core.Failure

object JsonParserFailure: Failure.FeatureFailure()
