package org.drasalix.myopia.kotlin.core

/**
 * Represents a model class type for root items of state on the screen
 */
abstract class Model {
    /**
     * Each subclass supplies its own empty instance of itself.
     */
    open abstract fun empty(): Model
}
