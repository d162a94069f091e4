/*
 * Exposes the activity's lastClinicalRefractionLeft as a mutable bound property reference. The
 * name and JVM getter signature passed to MutablePropertyReference0Impl identify the property for
 * reflection, while get and set read and write the activity field directly.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

// Bound reference to MyopiaControlActivity.lastClinicalRefractionLeft
internal class LastClinicalRefractionLeftProperty(private val activity: MyopiaControlActivity) :
    MutablePropertyReference0Impl(
        activity, MyopiaControlActivity::class.java, "lastClinicalRefractionLeft",
        "getLastClinicalRefractionLeft()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;", 0
    ) {
    override fun get(): Any? {
        return activity.lastClinicalRefractionLeft
    }

    override fun set(value: Any?) {
        // The cast accepts null, so the value can be cleared; a value of any other type throws
        // ClassCastException.
        activity.lastClinicalRefractionLeft = value as Refraction?
    }
}
