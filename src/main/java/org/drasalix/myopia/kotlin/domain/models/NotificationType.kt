/*
 * Maps each notification kind to its string tag in type. The tags differ from the constant names:
 * for example, CHILD_CONNECTED carries "login_device". A received tag therefore has to be matched
 * against type, not through valueOf. Near-identical tags such as "visual_test" and "visual_tests"
 * need exact comparison.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class NotificationType(val type: String) {
    CONFIGURATION("configuration"),
    CONFIGURATION_CHILD("profile_configuration"),
    INACTIVITY_CHILD("profile_inactivity"),
    PROTECTION("protection"),
    REQUEST_LOGOUT("logout"),
    REQUEST_RECALIBRATION("recalibration"),
    REQUEST_PROTECTION_ON("enable_protection"),
    REQUEST_PROTECTION_OFF("disable_protection"),
    CHILD_ENABLED_PROTECTION_ON("child_enabled_protection"),
    CHILD_CONNECTED("login_device"),
    CHILD_LOGOUT("logout_device_refresh"),
    CHILD_NAME_CHANGED("child_name_changed"),
    CENTERS("centers"),
    CHAT("chat"),
    VISUAL_ACUITY("visual_acuity"),
    MYOPIA("myopia"),
    PRESBYOPIA("presbyopia"),
    VISUAL_TEST("visual_test"),
    MARKET_PLACE("market_place_review"),
    MONTHLY_HABITS("monthly_profile_habits"),
    VISUAL_TESTS("visual_tests"),
    APPOINTMENT("appointment"),
    APP_UPDATE("update_app"),
    APPOINTMENT_REVIEW("appointment_review"),
    APPOINTMENT_REMINDER("appointment_reminder");
}
