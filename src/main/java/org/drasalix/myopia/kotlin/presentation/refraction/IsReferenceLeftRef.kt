/*
 * Binds a mutable property reference to one ReadingGlassesActivity, so holders can read or replace
 * its lastClinicalRefractionLeft through get and set.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

/**
 * The constructor passes the activity as receiver, the owning class, the property name and the JVM
 * descriptor of its getter.
 */
internal class IsReferenceLeftRef(activity: ReadingGlassesActivity) : MutablePropertyReference0Impl(
    activity,
    ReadingGlassesActivity::class.java,
    "lastClinicalRefractionLeft",
    "getLastClinicalRefractionLeft()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;",
    0
) {
    override fun get(): Any? {
        return (receiver as ReadingGlassesActivity).lastClinicalRefractionLeft
    }

    /**
     * A null or non-Refraction value throws at the cast, before the field changes.
     */
    override fun set(value: Any?) {
        (receiver as ReadingGlassesActivity).lastClinicalRefractionLeft = value as Refraction
    }
}
