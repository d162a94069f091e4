/*
 * Wraps a single Android Intent in a data class so it travels as one typed value.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.content.Intent

data class IntentBroadcast(val intent: Intent)
