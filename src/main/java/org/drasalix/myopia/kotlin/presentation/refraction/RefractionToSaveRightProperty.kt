package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

// Bound reference to MyopiaControlActivity.refractionToSaveRight
internal class RefractionToSaveRightProperty(private val activity: MyopiaControlActivity): MutablePropertyReference0Impl(
    activity, MyopiaControlActivity::class.java, "refractionToSaveRight",
    "getRefractionToSaveRight()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;", 0
) {
    /**
     * This reads the activity field on each call, so it reflects later changes.
     */
    override fun get(): Any? {
        return activity.refractionToSaveRight
    }

    /**
     * Null is accepted because the field is nullable; other non-Refraction values throw
     * ClassCastException.
     */
    override fun set(value: Any?) {
        activity.refractionToSaveRight = value as Refraction?
    }
}
