package org.drasalix.myopia.kotlin.domain.models

import org.drasalix.myopia.kotlin.core.Failure

/**
 * The core server answered success=false; info is its reason.
 */
class EntityFailureCore(val info: String) : Failure.FeatureFailure()
