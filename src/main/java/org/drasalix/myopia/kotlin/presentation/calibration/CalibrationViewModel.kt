/*
 * Holds the SetCalibration use case for the calibration screen, together with a coroutine scope on
 * the IO dispatcher.
 */
package org.drasalix.myopia.kotlin.presentation.calibration

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration

class CalibrationViewModel(
    private val setCalibrationUC: SetCalibration
) : BaseViewModel() {
    private var job: CompletableJob = Job()
    /**
     * Cancelling job cancels every coroutine launched in this scope.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    fun setCalibration(calibrationHeadFactor: Float, calibrationIPDFactor: Float) {
    }

    private fun handleCalibrationCompleted(unit: Unit) {

    }
}
