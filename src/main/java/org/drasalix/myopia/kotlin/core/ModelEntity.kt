package org.drasalix.myopia.kotlin.core

/**
 * Represents a model class type for entities items
 */
abstract class ModelEntity {
    /**
     * Parses json into an entity. String.fromJson accepts only ModelEntity subtypes.
     */
    open abstract fun toModel(json: String): ModelEntity
}
