/*
 * Exposes the activity's lastClinicalRefractionRight as a mutable bound property reference. The
 * name and JVM getter signature identify the property for reflection, while get and set go
 * straight to the activity field.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

// Bound reference to MyopiaControlActivity.lastClinicalRefractionRight
internal class LastClinicalRefractionRightProperty(private val activity: MyopiaControlActivity) :
    MutablePropertyReference0Impl(
        activity, MyopiaControlActivity::class.java, "lastClinicalRefractionRight",
        "getLastClinicalRefractionRight()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;", 0
    ) {
    override fun get(): Any? {
        return activity.lastClinicalRefractionRight
    }

    override fun set(value: Any?) {
        // A null value is accepted through the nullable cast; a non-Refraction value throws
        // ClassCastException.
        activity.lastClinicalRefractionRight = value as Refraction?
    }
}
