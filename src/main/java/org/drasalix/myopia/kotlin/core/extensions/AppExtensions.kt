package org.drasalix.myopia.kotlin.core.extensions

import android.util.Log
import org.drasalix.myopia.kotlin.core.App

/**
 * Logging out.
 */
const val ENABLE_LOG = true

fun App.Companion.log(message: String) {
    // Logs at error level under the DrasaLix tag, only while ENABLE_LOG is true.
    if (ENABLE_LOG) Log.e("DrasaLix", message)
}
