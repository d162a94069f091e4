/*
 * Root type for the chat bot states that ChatActivityViewModel's LiveData carries.
 */
package org.drasalix.myopia.kotlin.presentation.centers

sealed class ChatBotScreenState
