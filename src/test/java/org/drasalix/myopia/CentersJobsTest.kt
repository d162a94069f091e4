package org.drasalix.myopia

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.coroutines.runBlocking
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.presentation.adapters.CenterRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters
import org.drasalix.myopia.kotlin.presentation.centers.CenterAppointmentsFragment
import org.drasalix.myopia.kotlin.presentation.dialogs.CenterAppointmentDialog
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CentersJobsTest {

    private val koin get() = GlobalContext.get().koin
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun closeScreens() = Screens.close()

    /** A parent signed in as the e-mail login leaves it: account, parent profile, connected centers. */
    private fun signedInParent(vararg connectedCenters: Int): Profile = runBlocking {
        val users = koin.get<UserRepository>()
        val email = "centers${System.nanoTime()}@example.org"
        users.signup("Eva", "Lopez", email, "ES")
        val password = LocalBackend.server.password(email)
        App.sharedPreferencesManager.userDataAccount = (users.signin(email, password) as Either.Right<UserAccount>).b
        users.createProfile("Eva", "1980/01/01")
        // A device that never connected a center (the preferences manager is a process-wide singleton).
        App.sharedPreferencesManager.centerList = emptyList()
        connectedCenters.forEach { koin.get<CenterRepository>().addCenterToAccount(App.currentUserAccount.code, 0, it) }
        val account = (koin.get<SignIn>().run(SignIn.Params(email, password)) as Either.Right<UserAccount>).b
        App.sharedPreferencesManager.currentProfileCode = account.accounts.first().code
        App.currentProfile
    }

    /** The device's last fix, as the fused location provider leaves it in App. */
    private fun deviceAt(latitude: Double, longitude: Double) {
        App.lastKnownLocation = Location("fused").apply { this.latitude = latitude; this.longitude = longitude }
    }

    /** An appointment booked for the profile on the center's first free slot, or at the given start. */
    private fun booked(centerCode: Int, service: String, profile: Profile, start: Long? = null): Appointment {
        val centers = koin.get<CenterRepository>()
        val center = (centers.center(centerCode) as Either.Right<Center>).b
        val from = Localization.DATE_SHORT_DASHES.format(Date(System.currentTimeMillis() + 86_400_000L))
        val to = Localization.DATE_SHORT_DASHES.format(Date(System.currentTimeMillis() + 15 * 86_400_000L))
        val begin = start ?: (centers.getHoursBetweenTwoDates(centerCode, service, from, to) as Either.Right).b.first().slots.first()[0]
        val appointment = Appointment.empty().copy(profileCode = profile.code, center = center, email = "eva@example.org", name = "Eva",
            centerService = service, startTimestamp = begin, finishTimestamp = begin + 30 * 60_000L, status = "pending")
        return appointment.copy(code = (centers.createAppointment(appointment) as Either.Right<String>).b.toInt())
    }

    private fun appointmentsOnServer(profile: Profile) =
        (koin.get<CenterRepository>().getAppointmentsForProfile(profile.code) as Either.Right<List<Appointment>>).b

    private fun centers(intent: Intent = ActivityCenters.newIntent(app)) =
        Screens.start(ActivityCenters::class.java, intent).get()

    private fun <T> FragmentActivity.shown(tag: String): T {
        LocalBackend.idleUntil { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentByTag(tag) as T
    }

    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The new-appointment dialog, walked from the purpose to an hour, as a person fills it. */
    private fun fillNewAppointment(activity: ActivityCenters, service: String): CenterAppointmentDialog {
        val dialog = activity.shown<CenterAppointmentDialog>("centerAppointmentDialog")
        val view = dialog.requireView()
        val services = view.findViewById<RecyclerView>(R.id.rv_center_services)
        LocalBackend.idleUntil { (services.adapter?.itemCount ?: 0) > 0 }
        rows(services).first { it.tag == service }.performClick()
        // The date picker offers the free days; the person taps the last weekday, which no one booked yet.
        LocalBackend.idleUntil { dialog.childFragmentManager.fragments.any { it is DatePickerDialog } }
        val picker = dialog.childFragmentManager.fragments.filterIsInstance<DatePickerDialog>().last()
        val day = picker.selectableDays.last { it.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY }
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        val hours = view.findViewById<Spinner>(R.id.sp_select_hour)
        LocalBackend.idleUntil { (hours.adapter?.count ?: 0) > 1 }
        hours.setSelection(1)
        LocalBackend.idleUntil { view.findViewById<View>(R.id.bt_confirm).isEnabled }
        return dialog
    }

    // ---- jobs

    @Test
    fun searchTheDirectoryListTheResultsAndOpenACenter() {
        signedInParent()
        deviceAt(41.3870, 2.1700) // Barcelona
        val activity = centers()
        val list = activity.findViewById<RecyclerView>(R.id.rv_centers_list)
        val names = { (list.adapter as CenterRecyclerAdapter).centers.map { it.name } }
        // The map opens on the device's place: the centers within 100 km.
        LocalBackend.idleUntil { names() == listOf("Alain Afflelou Diagonal") }

        activity.findViewById<EditText>(R.id.et_search).apply { requestFocus(); setText("madrid") }
        LocalBackend.idleUntil { names().size == 2 }
        assertEquals(setOf("Óptica Sol", "Clínica Visión Chamartín"), names().toSet())

        val row = rows(list)[1]
        row.findViewById<View>(R.id.ll_container).performClick()
        val details = activity.shown<DialogFragment>("centerDetailsDialog")
        assertEquals(row.text(R.id.tv_center_name), details.requireView().text(R.id.tv_center_name))
    }

    @Test
    fun connectToACenterAcceptingItsTermsThenDisconnect() {
        signedInParent()
        deviceAt(40.4168, -3.7038) // Madrid
        val activity = centers()
        val list = activity.findViewById<RecyclerView>(R.id.rv_centers_list)
        LocalBackend.idleUntil { (list.adapter?.itemCount ?: 0) == 2 }
        rows(list).first { it.text(R.id.tv_center_name) == "Óptica Sol" }.findViewById<View>(R.id.ll_container).performClick()
        val details = activity.shown<DialogFragment>("centerDetailsDialog").requireView()
        val confirm = details.findViewById<View>(R.id.bt_confirm)

        assertFalse(confirm.isEnabled)
        rows(details.findViewById(R.id.rcv_center_terms)).single().findViewById<CheckBox>(R.id.cb_term_accept).isChecked = true
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        LocalBackend.idleUntil { App.currentCenterList.map { it.code } == listOf(1) }
        LocalBackend.idleUntil { details.text(R.id.tv_title) == activity.getString(R.string.connected).capitalize(Localization.gcl()) }
        // The center's terms were accepted on the account: they are no longer asked for.
        val pending = (koin.get<UserRepository>().getConditions("en", "center") as Either.Right).b.terms
        assertTrue(pending.none { it.name == "Data sharing with Óptica Sol" })

        // Disconnecting asks for a second press.
        confirm.performClick()
        assertEquals(listOf(1), App.currentCenterList.map { it.code })
        confirm.performClick()
        LocalBackend.idleUntil { App.currentCenterList.isEmpty() && activity.supportFragmentManager.findFragmentByTag("centerDetailsDialog") == null }
        // The server no longer holds the connection: a new sign-in brings no center.
        assertTrue((koin.get<UserRepository>().session() as Either.Right).b.accounts.first().licenses.isEmpty())
    }

    @Test
    fun centerDetailsCallEmailAndRouteHandTheirIntentsToTheSystem() {
        signedInParent(1)
        // As the profile screen opens it: the most recently connected center's details.
        val activity = centers(ActivityCenters.newIntent(app, App.getMostRecentlyConnectedCenter(), ActivityCenters.ACTION_OPEN_CENTER_DETAILS))
        val details = activity.shown<DialogFragment>("centerDetailsDialog").requireView()
        val system = shadowOf(activity)

        details.findViewById<View>(R.id.ib_call).performClick()
        system.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+34 910 000 001", it.data.toString()) }
        details.findViewById<View>(R.id.ib_message).performClick()
        system.nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:sol@optica.example", "mailto:" + it.data!!.schemeSpecificPart) }
        details.findViewById<View>(R.id.tv_show_route).performClick()
        system.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://www.google.com/maps/dir/?api=1&destination=40.4155,-3.7074", it.data.toString())
        }
    }

    @Test
    fun benefitsOfferTheNearestCenterAndConnectToIt() {
        signedInParent()
        deviceAt(39.4699, -0.3763) // Valencia
        App.lastKnownCountry = "ES"
        val home = Screens.start(ActivityHome::class.java,
            ActivityHome.newIntent(app).putExtra(ActivityHome.ARG_NAVIGATION, ActivityHome.NAVIGATE_TO_BENEFITS)).get()
        val benefits = home.shown<DialogFragment>("benefitsCenterFragment").requireView()
        LocalBackend.idleUntil { benefits.findViewById<View>(R.id.sci_nearest).visibility == View.VISIBLE }
        assertEquals("Optics Research Lab Valencia", benefits.text(R.id.tv_center_name))

        rows(benefits.findViewById(R.id.rcv_center_terms)).single().findViewById<CheckBox>(R.id.cb_term_accept).isChecked = true
        benefits.findViewById<View>(R.id.bt_confirm).performClick()
        LocalBackend.idleUntil { App.currentCenterList.isNotEmpty() }
        assertEquals(listOf(4), App.currentCenterList.map { it.code })
        // The connected center's details open in the directory.
        LocalBackend.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(ActivityCenters::class.java.name, next.component!!.className)
        assertEquals(ActivityCenters.ACTION_OPEN_CENTER_DETAILS, next.getIntExtra(ActivityCenters.ARG_ACTION, -1))
        assertEquals(4, next.getParcelableExtra<Center>(ActivityCenters.ARG_CENTER)!!.code)
    }

    @Test
    fun appointmentsListShowsTheProfilesAppointments() {
        val profile = signedInParent(1)
        booked(1, "glasses", profile)
        val activity = centers()
        activity.findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation).selectedItemId = R.id.action_appointments
        LocalBackend.idleUntil { activity.findViewById<RecyclerView>(R.id.rv_appointments_list)?.adapter?.itemCount == 1 }
        val row = rows(activity.findViewById(R.id.rv_appointments_list)).single()
        assertEquals("Óptica Sol", row.text(R.id.tv_center_name))
        assertEquals(activity.getString(R.string.pending), row.text(R.id.tv_appointment_status))
    }

    @Test
    fun createAnAppointmentFromTheCenterDetails() {
        val profile = signedInParent(1)
        val activity = centers(ActivityCenters.newIntent(app, App.getMostRecentlyConnectedCenter(), ActivityCenters.ACTION_OPEN_CENTER_DETAILS))
        activity.shown<DialogFragment>("centerDetailsDialog").requireView().findViewById<View>(R.id.ib_appointment).performClick()
        val dialog = fillNewAppointment(activity, "contact_lenses")
        val hours = dialog.requireView().findViewById<Spinner>(R.id.sp_select_hour)
        val slot = hours.selectedItem as Field
        // Each free hour reads as its own range, from the center's opening (09:00 on weekdays, its local time).
        val shown = (0 until hours.adapter.count).map { hours.adapter.getView(it, null, hours).text(R.id.tv_spinner_item) }
        assertEquals(shown.size, shown.toSet().size)
        assertEquals("09:00 - 09:30", shown[0])

        dialog.requireView().findViewById<View>(R.id.bt_confirm).performClick()
        LocalBackend.idleUntil { dialog.dialog?.isShowing != true }
        val success = activity.shown<DialogFragment>("centerDetailsDialog").requireView()
        assertEquals(activity.getString(R.string.appointment_create_success_title), success.text(R.id.tv_title))
        val saved = appointmentsOnServer(profile).single()
        assertEquals("contact_lenses", saved.centerService)
        assertEquals(slot.id, saved.startTimestamp)
        assertEquals(LocalTime.of(9, 30), Instant.ofEpochMilli(saved.startTimestamp).atZone(ZoneOffset.UTC).toLocalTime())
    }

    @Test
    fun editAnAppointmentsHourFromTheList() {
        val profile = signedInParent(1)
        val appointment = booked(1, "glasses", profile)
        val activity = centers()
        activity.findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation).selectedItemId = R.id.action_appointments
        LocalBackend.idleUntil { activity.findViewById<RecyclerView>(R.id.rv_appointments_list)?.adapter?.itemCount == 1 }
        rows(activity.findViewById(R.id.rv_appointments_list)).single().performClick()
        val dialog = activity.shown<CenterAppointmentDialog>("centerAppointmentDialog")
        val view = dialog.requireView()

        view.findViewById<View>(R.id.iv_hour_edit).performClick()
        val hours = view.findViewById<Spinner>(R.id.sp_select_hour)
        LocalBackend.idleUntil { (hours.adapter?.count ?: 0) > 1 }
        hours.setSelection(1)
        val slot = hours.selectedItem as Field
        LocalBackend.idleUntil { view.findViewById<View>(R.id.bt_confirm).isEnabled }
        view.findViewById<View>(R.id.bt_confirm).performClick()
        val success = activity.shown<DialogFragment>("centerDetailsDialog").requireView()
        assertEquals(activity.getString(R.string.appointment_edit_success_title), success.text(R.id.tv_title))
        val saved = appointmentsOnServer(profile).single()
        assertEquals(appointment.code, saved.code)
        assertEquals(slot.id, saved.startTimestamp)
    }

    @Test
    fun cancelAnAppointmentFromTheList() {
        val profile = signedInParent(1)
        booked(1, "glasses", profile)
        val activity = centers()
        activity.findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation).selectedItemId = R.id.action_appointments
        val list = { activity.findViewById<RecyclerView>(R.id.rv_appointments_list) }
        LocalBackend.idleUntil { list()?.adapter?.itemCount == 1 }
        rows(list()).single().performClick()
        activity.shown<CenterAppointmentDialog>("centerAppointmentDialog").requireView().findViewById<View>(R.id.bt_cancel).performClick()
        // The confirmation: "yes, cancel".
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        LocalBackend.idleUntil { appointmentsOnServer(profile).single().status == "canceled" }
        LocalBackend.idleUntil { activity.supportFragmentManager.findFragmentByTag("centerAppointmentDialog") == null }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.cancelled), rows(list()).single().text(R.id.tv_appointment_status))
    }

    @Test
    fun reviewAnAppointmentFromItsPush() {
        val profile = signedInParent(1)
        val appointment = booked(1, "glasses", profile)
        // The intent of an APPOINTMENT_REVIEW push (utils/Notifications, ARG_CENTER_ACTIVITY, action 7).
        val activity = centers(Intent(app, ActivityCenters::class.java).putExtra("argAction", ActivityCenters.ACTION_APPOINTMENT_REVIEW)
            .putExtra("argAppointmentId", appointment.code))
        val review = activity.shown<DialogFragment>("centerAppointmentDialog").requireView()
        review.findViewById<ImageView>(R.id.iv_star_4).performClick()
        review.findViewById<EditText>(R.id.et_comment).setText("Very kind")
        review.findViewById<View>(R.id.bt_confirm).performClick()
        LocalBackend.idleUntil { activity.supportFragmentManager.findFragmentByTag("centerAppointmentDialog") == null }
        assertEquals(activity.getString(R.string.rating_submit_success), ShadowToast.getTextOfLatestToast())
        // The list is refreshed with the review, and the review does not open again.
        val list = activity.supportFragmentManager.findFragmentByTag("argCenterAppointmentsFragment") as CenterAppointmentsFragment
        LocalBackend.idleUntil { list.mAppointments.single().review.rating == 4 }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("centerAppointmentDialog"))
        val saved = appointmentsOnServer(profile).single().review
        assertEquals(4, saved.rating)
        assertEquals("Very kind", saved.comment)
    }

    @Test
    fun anAppointmentPushTappedWhileTheCentersAreOpenOpensItsReview() {
        val profile = signedInParent(1)
        val appointment = booked(1, "glasses", profile)
        val screen = Screens.start(ActivityCenters::class.java, ActivityCenters.newIntent(app))
        screen.newIntent(Intent(app, ActivityCenters::class.java).putExtra("argAction", ActivityCenters.ACTION_APPOINTMENT_REVIEW)
            .putExtra("argAppointmentId", appointment.code))
        screen.get().shown<DialogFragment>("centerAppointmentDialog")
    }

    // ---- paths the code checks

    @Test
    fun aSearchWithNoCentersExplainsThatNoneWasFound() {
        signedInParent()
        deviceAt(41.3870, 2.1700)
        val activity = centers()
        val list = activity.findViewById<RecyclerView>(R.id.rv_centers_list)
        LocalBackend.idleUntil { list.adapter?.itemCount == 1 }
        activity.findViewById<EditText>(R.id.et_search).apply { requestFocus(); setText("Tokyo") }
        LocalBackend.idleUntil { activity.findViewById<View>(R.id.ll_information).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_centers_found_heading), activity.findViewById<View>(android.R.id.content).text(R.id.tv_information_heading))
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun anHourTakenMeanwhileIsRefusedAndTheDialogStaysOpen() {
        val profile = signedInParent(1)
        val activity = centers(ActivityCenters.newIntent(app, App.getMostRecentlyConnectedCenter(), ActivityCenters.ACTION_OPEN_CENTER_DETAILS))
        activity.shown<DialogFragment>("centerDetailsDialog").requireView().findViewById<View>(R.id.ib_appointment).performClick()
        val dialog = fillNewAppointment(activity, "periodic_revision")
        // The same hour gets booked meanwhile (as from another device) before this one confirms.
        val other = booked(1, "periodic_revision", profile, (dialog.requireView().findViewById<Spinner>(R.id.sp_select_hour).selectedItem as Field).id)

        dialog.requireView().findViewById<View>(R.id.bt_confirm).performClick()
        LocalBackend.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(activity.getString(R.string.appointment_creation_failure_title), latestDialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString())
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals(listOf(other.code), appointmentsOnServer(profile).map { it.code })
    }

    @Test
    fun aReviewNeedsAScoreUnlessTheAppointmentWasMissed() {
        val profile = signedInParent(1)
        val appointment = booked(1, "glasses", profile)
        val activity = centers(Intent(app, ActivityCenters::class.java).putExtra("argAction", ActivityCenters.ACTION_APPOINTMENT_REVIEW)
            .putExtra("argAppointmentId", appointment.code))
        val review = activity.shown<DialogFragment>("centerAppointmentDialog").requireView()
        val confirm = review.findViewById<View>(R.id.bt_confirm)
        assertFalse(confirm.isEnabled)
        review.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.sw_appointment_status).isChecked = false
        assertTrue(confirm.isEnabled)
        review.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.sw_appointment_status).isChecked = true
        assertFalse(confirm.isEnabled)
        review.findViewById<ImageView>(R.id.iv_star_2).performClick()
        assertTrue(confirm.isEnabled)
    }
}
