/*
 * Declares an empty sealed base type for the chat screen states.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

sealed class ChatBotScreenState
