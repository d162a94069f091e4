/*
 * Binds a mutable property reference to one ReadingGlassesActivity, so holders can read or replace
 * its refractionToSaveLeft through get and set.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Refraction

internal class RefractionToSaveLeftRef(activity: ReadingGlassesActivity) : MutablePropertyReference0Impl(
    activity,
    ReadingGlassesActivity::class.java,
    "refractionToSaveLeft",
    "getRefractionToSaveLeft()Lorg/drasalix/myopia/kotlin/domain/models/Refraction;",
    0
) {
    override fun get(): Any? {
        return (receiver as ReadingGlassesActivity).refractionToSaveLeft
    }

    /**
     * A null or non-Refraction value throws at the cast, before the field changes.
     */
    override fun set(value: Any?) {
        (receiver as ReadingGlassesActivity).refractionToSaveLeft = value as Refraction
    }
}
