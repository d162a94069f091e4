/*
 * Bound, mutable reference to one VisualAcuityActivity's visualAcuityToSaveRight property; get and
 * set go straight to the receiver's accessor.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

internal class VisualAcuityToSaveRightPropertyReference(activity: VisualAcuityActivity) :
    MutablePropertyReference0Impl(activity, VisualAcuityActivity::class.java, "visualAcuityToSaveRight", "getVisualAcuityToSaveRight()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;", 0) {
    override fun get(): Any? {
        return (receiver as VisualAcuityActivity).visualAcuityToSaveRight
    }

    /**
     * The cast to Refraction? lets null through but throws ClassCastException for any other type.
     */
    override fun set(value: Any?) {
        (receiver as VisualAcuityActivity).visualAcuityToSaveRight = value as Refraction?
    }

}
