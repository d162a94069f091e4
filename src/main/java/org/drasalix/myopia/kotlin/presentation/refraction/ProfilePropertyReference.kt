/*
 * Bound, mutable reference to one VisualAcuityActivity's profile property; get and set go through
 * the receiver's own accessor.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Profile

internal class ProfilePropertyReference(activity: VisualAcuityActivity) :
    MutablePropertyReference0Impl(activity, VisualAcuityActivity::class.java, "profile", "getProfile()Lorg/drasalix/myopia/kotlin/domain/models/Profile;", 0) {
    override fun get(): Any? {
        return (receiver as VisualAcuityActivity).profile
    }

    /**
     * The cast to Profile? lets null through but throws ClassCastException for any other type.
     */
    override fun set(value: Any?) {
        (receiver as VisualAcuityActivity).profile = value as Profile?
    }

}
