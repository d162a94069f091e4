/*
 * Exposes the activity's profile as a mutable bound property reference; get and set go straight to
 * the activity field.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.drasalix.myopia.kotlin.domain.models.Profile

// Bound reference to MyopiaControlActivity.profile
internal class ProfileProperty(private val activity: MyopiaControlActivity) : MutablePropertyReference0Impl(
    activity, MyopiaControlActivity::class.java, "profile",
    "getProfile()Lorg/drasalix/myopia/kotlin/domain/models/Profile;", 0
) {
    override fun get(): Any? {
        return activity.profile
    }

    override fun set(value: Any?) {
        // Unlike the refraction references, this cast is non-null, so setting null or a
        // non-Profile value throws.
        activity.profile = value as Profile
    }
}
