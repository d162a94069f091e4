package org.drasalix.myopia.kotlin.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.log

/**
 * Listens to the ambient light, step counter and proximity sensors from construction until
 * unregister(). A sensor the device lacks is skipped.
 * The service builds one on create and a new one on every screen-on, and unregisters it on
 * screen-off.
 */
class DrasaLixSensorManager(context: Context, private val sensorReadingInterface: SensorReadingInterface) : SensorEventListener {

    interface SensorReadingInterface {
        fun onStepsReading(updateSteps: Int)
        fun onProximity(proximity: Boolean)
    }

    companion object {
        /**
         * TYPE_STEP_COUNTER reports a running total since boot. The last total is kept across
         * instances, so the first reading after a screen-on also counts the steps taken while the
         * screen was off. -1 means no total has been read yet.
         */
        private var lastStepTotal = -1
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private var lightReading = 0f // lux, the latest value read

    private var stepTotal = -1

    init {
        sensorManager?.let { sm ->
            listOf(Sensor.TYPE_LIGHT, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_PROXIMITY).forEach { type ->
                sm.getDefaultSensor(type)?.let { sensor ->
                    sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                }
            }
        }
    }

    fun getLightReading(): Float = lightReading

    /**
     * Stops all listeners. Steps counted since the last reading are reported first.
     */
    fun unregister() {
        sensorManager?.unregisterListener(this)
        reportSteps()
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_LIGHT -> lightReading = event.values[0]

            Sensor.TYPE_STEP_COUNTER -> {
                // The first total after registering reports what was walked while unregistered;
                // later totals are kept and reported on unregister().
                val firstReading = stepTotal < 0
                stepTotal = event.values[0].toInt()
                if (firstReading)
                    reportSteps()
            }

            // Near when the reading is below the sensor's range, e.g. 0 cm of a 5 cm sensor.
            Sensor.TYPE_PROXIMITY -> sensorReadingInterface.onProximity(event.values[0] < event.sensor.maximumRange)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Reports the steps since the last reported total. A first total or a smaller one (after a
     * reboot) only sets the baseline.
     */
    private fun reportSteps() {
        if (stepTotal < 0)
            return
        val steps = stepTotal - lastStepTotal
        if (lastStepTotal >= 0 && steps > 0) {
            App.log("DrasaLixSensorManager: $steps steps")
            sensorReadingInterface.onStepsReading(steps)
        }
        lastStepTotal = stepTotal
    }
}
