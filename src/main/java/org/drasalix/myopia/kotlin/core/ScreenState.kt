package org.drasalix.myopia.kotlin.core

/**
 * State of a screen: either loading or rendering a value.
 */
sealed class ScreenState<out T : Any> {
    /**
     * Using Nothing with out variance lets this one object stand for every ScreenState<T>.
     */
    object Loading : ScreenState<Nothing>()
    class Render<out T : Any>(val renderState: T) : ScreenState<T>()
}
