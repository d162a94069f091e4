package org.drasalix.myopia.kotlin.core.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Formats the Calendar object.
 */
fun Calendar.formatCalendarDateAndTime(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time)
