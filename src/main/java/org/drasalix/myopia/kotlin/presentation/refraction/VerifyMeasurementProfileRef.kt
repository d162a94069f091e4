package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Profile

/**
 * Binds a mutable property reference to one ReadingGlassesActivity's profile; get returns the
 * current Profile and set replaces it, as ChangeStepProfileRef does.
 */
internal class VerifyMeasurementProfileRef(activity: ReadingGlassesActivity) :
    MutablePropertyReference0Impl(
        activity,
        ReadingGlassesActivity::class.java,
        "profile",
        "getProfile()Lorg/drasalix/myopia/kotlin/domain/models/Profile;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as ReadingGlassesActivity).profile
    }

    /**
     * Casting to the non-null Profile type throws on null or any other type before the field
     * changes.
     */
    override fun set(value: Any?) {
        (receiver as ReadingGlassesActivity).profile = value as Profile
    }
}
