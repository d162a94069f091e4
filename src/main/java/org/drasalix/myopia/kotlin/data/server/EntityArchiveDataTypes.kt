/*
 * Maps each archive data kind to the string key in its value.
 */
package org.drasalix.myopia.kotlin.data.server

enum class EntityArchiveDataTypes(val value: String){
    DISTANCE("distance"),
    LIGHT("light"),
    TIME("time"),
    TOTALDISTANCE("totalDistance"),
    TOTALLIGHT("totalLight"),
}
