/*
 * Extends Measurement with two open probabilities and two points, where getLeftEyePosition reads
 * the os coordinates and getRightEyePosition the od ones. Each read builds a new Pair or PointF
 * from the stored fields.
 */
package org.drasalix.myopia.kotlin.data

import android.graphics.PointF
import androidx.core.util.Pair

class MeasurementExtra(osp: Float, osx: Float, osy: Float,
                       odp: Float, odx: Float, ody: Float,
                       d: Float, l: Float, t: Int)
    : Measurement(d, l, t) {

    companion object {
        const val MEASUREMENT_TYPE_OS_OPEN_PROBABILITY = 10
        const val MEASUREMENT_TYPE_OD_OPEN_PROBABILITY = 11
    }

    private var os = osp
    private var osx = osx
    private var osy = osy
    private var od = odp
    private var odx = odx
    private var ody = ody

    /**
     * The Pair holds os first and od second.
     */
    val eyesOpenProbability: Pair<Float, Float> get() = Pair(os, od)
    fun getLeftEyePosition(): PointF = PointF(osx, osy)
    fun getRightEyePosition(): PointF = PointF(odx, ody)
}
