/*
 * Bound, mutable reference to one VisualAcuityActivity's visualAcuityToSaveLeft property; get and
 * set go straight to the receiver's accessor.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

internal class VisualAcuityToSaveLeftPropertyReference(activity: VisualAcuityActivity) :
    MutablePropertyReference0Impl(activity, VisualAcuityActivity::class.java, "visualAcuityToSaveLeft", "getVisualAcuityToSaveLeft()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;", 0) {
    override fun get(): Any? {
        return (receiver as VisualAcuityActivity).visualAcuityToSaveLeft
    }

    /**
     * The cast to Refraction? lets null through but throws ClassCastException for any other type.
     */
    override fun set(value: Any?) {
        (receiver as VisualAcuityActivity).visualAcuityToSaveLeft = value as Refraction?
    }

}
