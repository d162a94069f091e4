/*
 * Notification content with nullable text fields and a Long date, whose Parcelable code @Parcelize
 * generates.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Notification(
    val title: String?, val body: String?, val deviceType: String?,
        val channels: String?, val date: Long
): Parcelable
