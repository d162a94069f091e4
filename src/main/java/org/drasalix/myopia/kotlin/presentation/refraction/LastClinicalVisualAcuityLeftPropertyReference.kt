/*
 * Bound, mutable reference to one VisualAcuityActivity's lastClinicalVisualAcuityLeft property;
 * get and set go straight to the receiver's accessor instead of using reflection.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

internal class LastClinicalVisualAcuityLeftPropertyReference(activity: VisualAcuityActivity) :
    MutablePropertyReference0Impl(activity, VisualAcuityActivity::class.java, "lastClinicalVisualAcuityLeft", "getLastClinicalVisualAcuityLeft()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;", 0) {
    override fun get(): Any? {
        return (receiver as VisualAcuityActivity).lastClinicalVisualAcuityLeft
    }

    /**
     * The value is cast to Refraction?, so null clears the field but a value of any other type
     * throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as VisualAcuityActivity).lastClinicalVisualAcuityLeft = value as Refraction?
    }

}
