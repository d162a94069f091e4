/*
 * Binds a mutable property reference to one ReadingGlassesActivity, so code holding it can read or
 * replace that activity's profile through get and set.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Profile

/**
 * Mutable property reference to the activity's profile.
 */
internal class ChangeStepProfileRef(activity: ReadingGlassesActivity) : MutablePropertyReference0Impl(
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
     * Casting to the non-null Profile type throws on null or any other type, so the activity's
     * profile is never cleared through this setter.
     */
    override fun set(value: Any?) {
        (receiver as ReadingGlassesActivity).profile = value as Profile
    }
}
