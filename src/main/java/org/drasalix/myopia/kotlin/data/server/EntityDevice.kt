package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.Device

data class EntityDevice(
    val code: Int,
    val makeAndModel: String,
    val deviceIsTablet: Boolean,
    val active: Boolean,
    val calibrationFactor: EntityCalibration,
    val stepSensor: Boolean,
    val lightSensor: Boolean,
    val proximitySensor: Boolean
) : ModelEntity() {
    companion object {
        fun empty() = EntityDevice(0, "", false, false, EntityCalibration.empty(), false, false, false)
    }

    /**
     * Structural equality compares every field, including the nested calibration, so this is true
     * only when all of them match the blank device from empty().
     */
    fun isEmpty() = this == empty()

    /**
     * The nested calibration is flattened into the device's head and ipd.
     */
    fun toDomain(): Device {
        return Device(
            code = code,
            makeAndModel = makeAndModel,
            deviceIsTablet = deviceIsTablet,
            active = active,
            head = calibrationFactor.head,
            ipd = calibrationFactor.ipd,
            stepSensor = stepSensor,
            lightSensor = lightSensor,
            proximitySensor = proximitySensor
        )
    }

    /**
     * Parses the given JSON into a new EntityDevice; the receiver's own fields are not used.
     */
    override fun toModel(json: String): ModelEntity = Gson().fromJson<EntityDevice>(json, object : TypeToken<EntityDevice>() {}.type)
}
