package org.drasalix.myopia

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.java.ui.ThreeWaySwitch
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Fields
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.RequireFields
import org.drasalix.myopia.kotlin.domain.uc.profile.RequireFieldsV2
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.presentation.dialogs.EyeCheckChooserDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.LendingSelectionDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.NewProfileDialog
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityMyopiaCheck
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityVisualAcuity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity
import org.drasalix.myopia.kotlin.utils.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The parent's home and the profile jobs, each from a parent logged in with an account made on
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val koin get() = GlobalContext.get().koin
    private val repository get() = koin.get<UserRepository>()
    private val gender = Field(21226474, "Male")
    private val survey = Field(21273150, "none")

    /** Signs up on the backend, then logs in as the e-mail login does: SignIn, the parent profile, SelectProfile. */
    @Before
    fun loggedInParent() {
        val email = "parent${System.nanoTime()}@example.org"
        repository.signup("Eva", "Lopez", email, "ES")
        runBlocking {
            koin.get<SignIn>().run(SignIn.Params(email, LocalBackend.server.password(email))).right()
            val account = koin.get<CreateProfile>().run(CreateProfile.Params("Eva", "1985/03/02", Field(21226475, "Female"), "")).right().userAccount
            koin.get<SelectProfile>().run(SelectProfile.Params(account.code, account.accounts.single(), DeviceCharacteristics.load().simpleJSON, false)).right()
        }
        App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
    }

    @After
    fun closeScreens() = Screens.close()

    private fun <T> Either<*, T>.right(): T = (this as? Either.Right)?.b ?: throw AssertionError("${(this as Either.Left).a}")

    private fun child(name: String): Profile = runBlocking {
        koin.get<CreateProfileV2>().run(CreateProfileV2.Params(name, null, "2015/04/03", gender, survey)).right().accounts.last()
    }

    private fun onBackend(profile: Profile): Profile? = repository.session().right().accounts.firstOrNull { it.code == profile.code }

    /** The child's own tablet, connected, which uploaded [minutes] of use at 30 cm at midday of each day [daysAgo]. */
    private fun connectDevice(child: Profile, minutes: Int = 0, vararg daysAgo: Int) {
        val account = App.currentUserAccount
        val device = repository.postDeviceCharacteristics(account.code, child.code, """{"makeAndModel":"Child tablet"}""").right()
        repository.putDeviceIsActive(child.code, device, true).right()
        for (days in daysAgo) {
            val midday = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -days); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0)
            }.timeInMillis
            val samples = (0 until minutes * 6).joinToString(",") { """{"d":300,"l":20000,"t":${it * 10}}""" }
            repository.sendData(mapOf("SESSION-GI" to "${account.userCode}.${account.secret}"), account.code, child.code, device,
                """{"timestamp":$midday,"dataSampleInterval":10,"stream":[$samples]}""").right()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun home(intent: Intent = ActivityHome.newIntent(app)): ActivityHome =
        Screens.start(ActivityHome::class.java, intent).get()

    private val ActivityHome.list get() = findViewById<RecyclerView>(R.id.rcv_profiles)

    private fun ActivityHome.item(position: Int): View? = list.findViewHolderForAdapterPosition(position)?.itemView

    /**
     * The home lists the family (the parent, then the children); a tap on a child opens its details,
     * which show the loaded profile (the protection switch follows it a moment later).
     */
    private fun detailsOf(position: Int): ProfileDetailActivity {
        val home = home()
        LocalBackend.idleUntil { home.item(position) != null }
        home.item(position)!!.performClick()
        detailsScreen = Screens.start(ProfileDetailActivity::class.java, shadowOf(home).nextStartedActivity)
        val details = detailsScreen.get()
        LocalBackend.idleUntil { details.findViewById<View>(R.id.tws_protection_mode).isEnabled }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return details
    }

    private lateinit var detailsScreen: ActivityController<ProfileDetailActivity>

    private fun FragmentActivity.fragmentView(tag: String): View {
        idle()
        return supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    /** The avatar comes from the gallery once the permissions are granted: the photo the gallery hands back. */
    private fun pickAvatar(activity: Activity, form: View) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val avatar = form.findViewById<UserAvatar>(R.id.ua_avatar)
        avatar.findViewById<View>(R.id.iv_avatar).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val photo = File(app.cacheDir, "photo.jpg").apply { outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        LocalBackend.idleUntil { avatar.bitmap != null }
    }

    @Test
    fun homeListsTheFamilyWithEachChildsUseToday() {
        val leo = child("Leo")
        child("Mia")
        repository.editProfile(App.currentUserAccount.code, leo.code, timeLimit = "15", isChildEditing = true).right()
        connectDevice(leo, 20, 0)

        val home = home()
        // Leo used his tablet 20 minutes today, over his 15 minute limit: his use shows in the warning colour.
        LocalBackend.idleUntil {
            home.item(1)?.findViewById<TextView>(R.id.tv_profile_habits)?.currentTextColor == home.getColor(R.color.statusWarning)
        }
        assertEquals(3, home.list.adapter!!.itemCount)
        assertEquals(home.getString(R.string.format_name_you, App.currentProfile.name), home.item(0)!!.findViewById<TextView>(R.id.tv_profile_name).text)
        assertEquals("Leo", home.item(1)!!.findViewById<TextView>(R.id.tv_profile_name).text)
        assertEquals("Today 20 min, distance 30 cm", home.item(1)!!.findViewById<TextView>(R.id.tv_profile_habits).text)
        // The home reports this install's campaign (none: an empty url) without an error.
        LocalBackend.idleUntil { App.sharedPreferencesManager.urlReferrerSent }
        assertEquals(View.GONE, home.item(1)!!.findViewById<View>(R.id.tv_profile_connected_status).visibility)
        // Mia has no device of her own yet, and no use.
        val mia = home.item(2)!!
        assertEquals("Mia", mia.findViewById<TextView>(R.id.tv_profile_name).text)
        assertEquals(home.getString(R.string.not_connected), mia.findViewById<TextView>(R.id.tv_profile_connected_status).text)
        assertEquals(home.getColor(R.color.lesserText), mia.findViewById<TextView>(R.id.tv_profile_habits).currentTextColor)
    }

    @Test
    fun aChildProfileIsCreatedFromTheHomeWithItsAvatar() {
        val home = home()
        LocalBackend.idleUntil { home.item(0) != null }
        home.findViewById<View>(R.id.bt_add_profile).performClick()
        idle()
        val dialog = home.supportFragmentManager.findFragmentByTag(NewProfileDialog.ARG_TAG) as NewProfileDialog
        val form = dialog.requireView()
        // The server's configuration fills the gender and survey lists.
        LocalBackend.idleUntil { form.findViewById<Spinner>(R.id.sp_gender).count == 4 && form.findViewById<Spinner>(R.id.sp_parents_survey).count == 6 }

        pickAvatar(home, form)
        form.findViewById<EditText>(R.id.et_name).setText("Leo")
        form.findViewById<Spinner>(R.id.sp_gender).setSelection(1)
        form.findViewById<Spinner>(R.id.sp_parents_survey).setSelection(1)
        idle()
        // Without a date of birth the profile can't be added.
        assertFalse(form.findViewById<View>(R.id.bt_add_profile).isEnabled)
        // The date the date picker hands back.
        dialog.onDateSet(null, 2015, Calendar.APRIL, 3)
        assertTrue(form.findViewById<View>(R.id.bt_add_profile).isEnabled)
        form.findViewById<View>(R.id.bt_add_profile).performClick()

        LocalBackend.idleUntil { home.item(1) != null }
        assertEquals("Leo", home.item(1)!!.findViewById<TextView>(R.id.tv_profile_name).text)
        assertNull(home.supportFragmentManager.findFragmentByTag(NewProfileDialog.ARG_TAG))
        val leo = repository.session().right().accounts.single { it.name == "Leo" }
        assertEquals("2015/04/03", leo.birthday)
        assertEquals(gender.id, leo.gender!!.id)
        assertNotNull(leo.image)
    }

    @Test
    fun aChildsProfileAndAvatarAreEditedFromItsDetails() {
        val leo = child("Leo")
        val details = detailsOf(1)
        details.findViewById<View>(R.id.ua_toolbar_avatar).performClick()
        val form = details.fragmentView("profileEditFragment")
        LocalBackend.idleUntil { form.findViewById<Spinner>(R.id.sp_gender).count > 1 }
        assertEquals("Leo", form.findViewById<EditText>(R.id.et_display_name).text.toString())
        assertEquals("2015/04/03", form.findViewById<TextView>(R.id.tv_dob).text.toString())

        assertNull(leo.image)

        // The gallery covers the details for a while.
        detailsScreen.pause().resume()
        pickAvatar(details, form)
        form.findViewById<EditText>(R.id.et_display_name).setText("Leonardo")
        form.findViewById<View>(R.id.bt_save).performClick()
        // Saved, the details come back.
        LocalBackend.idleUntil { details.supportFragmentManager.findFragmentByTag("profileFragment")?.isResumed == true }
        assertEquals("Leonardo", onBackend(leo)!!.alias)
        assertNotNull(onBackend(leo)!!.image)
    }

    @Test
    fun aChildIsDeletedFromTheHome() {
        val leo = child("Leo")
        val home = home()
        LocalBackend.idleUntil { home.item(1) != null }
        home.item(1)!!.findViewById<View>(R.id.ib_profile_more).performClick()
        // The card's menu: connect a device, delete, details.
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        LocalBackend.idleUntil { home.list.adapter!!.itemCount == 1 }
        assertNull(onBackend(leo))
    }

    @Test
    fun protectionModeAndDailyTimeLimitOfAChild() {
        val leo = child("Leo")
        connectDevice(leo)
        val details = detailsOf(1)
        val profileView = details.fragmentView("profileFragment")
        val protection = profileView.findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)

        // Time protection: the switch's end position.
        tap(protection.findViewById(R.id.rb_end))
        LocalBackend.idleUntil { onBackend(leo)!!.protection?.id == ProtectionType.TIME.code }

        profileView.findViewById<View>(R.id.bt_time).performClick()
        val picker = details.fragmentView("timePicker")
        picker.findViewById<TimePicker>(R.id.tp_time).apply { hour = 1; minute = 30 }
        picker.findViewById<View>(R.id.bt_apply).performClick()
        LocalBackend.idleUntil { onBackend(leo)!!.timeLimit == "90" }
        // The switch follows the saved profile a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(ThreeWaySwitch.POSITION_END, protection.position)
    }

    @Test
    fun weeklyChartsOfAChildsUse() {
        val leo = child("Leo")
        connectDevice(leo, 30, 0, 1)
        val details = detailsOf(1)
        // Today: 30 minutes, all of them at 30 cm (the second range).
        val today = details.findViewById<TextView>(R.id.tv_screen_time)
        LocalBackend.idleUntil { today.text.endsWith("min") }
        assertEquals("30 min", today.text)
        assertEquals("30 min", details.findViewById<TextView>(R.id.tv_pie_range_2).text)
        details.fragmentView("profileFragment").findViewById<BottomNavigationView>(R.id.bnv_profile_tabs).selectedItemId = R.id.action_week

        val chart = details.findViewById<LineChart>(R.id.cc_chart)
        LocalBackend.idleUntil { chart.data != null }
        // A week of screen time (minutes) and of distance (cm), today last: 30 minutes at 30 cm today and yesterday.
        val (time, distance) = chart.data.dataSets
        assertEquals(7, time.entryCount)
        assertEquals(30f, time.entries.last().y)
        assertEquals(30f, distance.entries.last().y)
        assertEquals("Last 2 days", details.findViewById<TextView>(R.id.tv_last_n_days).text)
    }

    @Test
    fun qrForTheChildsOwnDevice() {
        val mia = child("Mia")
        val details = detailsOf(1)
        // Mia has no device yet: her details offer to connect one.
        details.fragmentView("profileFragment").findViewById<View>(R.id.ll_not_connected).performClick()
        idle()
        val qr = (details.supportFragmentManager.findFragmentByTag("profileFragment")!!.childFragmentManager.findFragmentByTag("QRDialog")!!
            .requireView().findViewById<ImageView>(R.id.imgQR).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true, DecodeHintType.TRY_HARDER to true)).text

        // userCode.secret.profile.start.end, valid for 72 minutes
        val (userCode, secret, profile, start, end) = text.split(".")
        assertEquals(App.currentUserAccount.userCode.toString(), userCode)
        assertEquals(App.currentUserAccount.secret, secret)
        assertEquals(mia.code.toString(), profile)
        assertEquals(72 * 60_000L, end.toLong() - start.toLong())
    }

    /** The eye check push for a child, as Parse delivers it to Notifications. */
    private fun eyeCheckPush(child: Profile, action: Int): Intent {
        Notifications.showRegular(app, Bundle().apply {
            putString(Notifications.KEY_TITLE, "Eye check"); putString(Notifications.KEY_BODY, "Time for an eye check")
            putString(Notifications.KEY_ARG, Notifications.ARG_PROFILE); putInt(Notifications.KEY_ACTION, action); putInt(Notifications.KEY_ID, child.code)
        })
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun eyeCheckChooserStartsTheChosenCheckForTheChild() {
        val leo = child("Leo")
        val home = home(eyeCheckPush(leo, Notifications.ACTION_SHOW_EYE_CHECKS))
        home.fragmentView(EyeCheckChooserDialog.ARG_TAG).findViewById<View>(R.id.ib_select_visual_acuity).performClick()
        val check = shadowOf(home).nextStartedActivity
        assertEquals(ActivityVisualAcuity::class.java.name, check.component!!.className)
        assertEquals(leo.code, check.getParcelableExtra<Profile>(ActivityVisualAcuity.ARG_PROFILE)!!.code)

        // A push for one check opens it straight away.
        val myopia = home(eyeCheckPush(leo, Notifications.ACTION_SHOW_MYOPIA))
        idle()
        assertEquals(ActivityMyopiaCheck::class.java.name, shadowOf(myopia).nextStartedActivity.component!!.className)
    }

    @Test
    fun theDeviceIsLentToAChild() {
        val leo = child("Leo")
        val home = home()
        LocalBackend.idleUntil { home.item(1) != null }
        home.findViewById<View>(R.id.bt_lend_device).performClick()
        val lending = home.fragmentView(LendingSelectionDialog.ARG_TAG)
        lending.findViewById<View>(R.id.bt_third_time).performClick()
        lending.findViewById<View>(R.id.bt_confirm).performClick()

        LocalBackend.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val childHome = shadowOf(home).nextStartedActivity
        assertEquals(ActivityHomeChild::class.java.name, childHome.component!!.className)
        assertEquals(ActivityHomeChild.MODE_LENDING, childHome.getIntExtra("mode", -1))
        assertEquals(180, childHome.getIntExtra(ActivityHomeChild.KEY_LENDING_TIME_LIMIT_MINUTES, 0))
        // This device now belongs to Leo.
        assertEquals(leo.code, App.currentProfile.code)
    }

    @Test
    fun aProfileWithoutANameOrABirthdayNeverReachesTheBackend() = runBlocking {
        val create = koin.get<CreateProfileV2>()
        val noBirthday = create.run(CreateProfileV2.Params("Leo", null, " ", gender, survey)) as Either.Left
        assertEquals(Fields.BIRTHDAY, (noBirthday.a as RequireFieldsV2).whatField)
        // An empty name already fails the length rule.
        assertTrue((create.run(CreateProfileV2.Params("", null, "2015/04/03", gender, survey)) as Either.Left).a is CreateProfileV2.AccountNameWrong)

        val parent = App.currentProfile
        val edit = koin.get<EditProfile>()
        val noDate = edit.run(EditProfile.Params(App.currentUserAccount.code, parent, birthday = "", alias = "Eva")) as Either.Left
        assertEquals(Fields.BIRTHDAY, (noDate.a as RequireFields).whatField)
        assertTrue((edit.run(EditProfile.Params(App.currentUserAccount.code, parent, birthday = "1985/02/30", alias = "Eva")) as Either.Left).a is EditProfile.WrongBirthday)
        assertEquals(listOf(parent.code), repository.session().right().accounts.map { it.code })
        assertEquals("1985/03/02", onBackend(parent)!!.birthday)
    }
}
