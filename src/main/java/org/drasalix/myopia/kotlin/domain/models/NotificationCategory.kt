/*
 * Defines an enum type whose constructor takes one category string.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class NotificationCategory(val category: String) {
}
