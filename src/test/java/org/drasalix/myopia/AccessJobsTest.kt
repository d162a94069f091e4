package org.drasalix.myopia

import android.Manifest
import android.accounts.Account
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.NumberPicker
import java.time.Duration
import org.drasalix.myopia.kotlin.receivers.VisionPushBroadcastReceiver
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.LoginClient
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import com.parse.ParseInstallation
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityVisualAcuity
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.user.RecoverPassword
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.domain.uc.user.SignUp
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityViewModel
import org.drasalix.myopia.kotlin.presentation.access.AccessScreenState
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.drasalix.myopia.kotlin.presentation.access.LaunchActivity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.onboarding.ActivityOnboarding
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccessJobsTest {

    @After
    fun closeScreens() = Screens.close()

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Screens.start(type, intent).get()

    // ---- sign up and e-mail log-in

    @Test
    fun signUpByEmailOpensTheLogInScreenPrefilled() {
        val access = openAccessScreen()
        val hub = access.awaitFragment("accessFragment")
        tickTerms(hub.requireView().findViewById(R.id.rcv_login_terms), R.id.cb_term_accept)
        hub.click(R.id.bt_create_account)

        val signUp = access.awaitFragment("signupFragment")
        signUp.type(R.id.et_first_name, "Eva")
        signUp.type(R.id.et_email, "eva.signup@example.org")
        signUp.click(R.id.bt_create_account)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val login = access.awaitFragment("loginFragment")
        assertEquals("eva.signup@example.org", login.requireView().findViewById<EditText>(R.id.et_email).text.toString())
        assertEquals(View.VISIBLE, login.requireView().findViewById<View>(R.id.ib_email_sent).visibility)
        // The server registered the account and "mailed" its password.
        assertTrue(LocalBackend.server.password("eva.signup@example.org") != null)
    }

    @Test
    fun logInByEmailAsksTheTermsCreatesTheParentProfileAndStartsOnboarding() {
        val email = "leo.login@example.org"
        users.signup("Leo", "", email, "ES")
        val (access, login) = openEmailLogIn()
        login.type(R.id.et_email, email)
        login.type(R.id.et_password, LocalBackend.server.password(email))
        login.click(R.id.bt_email_login)

        // This device never accepted the terms, and the server has them pending for the account.
        val terms = awaitDialog(login.childFragmentManager, "termsAndConditionsFragment")
        tickTerms(terms.requireView().findViewById(R.id.rcv_terms_dialog), R.id.cb_terms_1)
        terms.click(R.id.bt_accept_terms)

        assertEquals(ActivityOnboarding::class.java.name, awaitNextActivity(access).component!!.className)
        assertTrue(App.currentProfile.isParentProfile)
        assertEquals("Leo", App.currentProfile.name)
        assertEquals(App.currentProfile.code, App.sharedPreferencesManager.currentProfileCode)
        assertTrue(App.sharedPreferencesManager.currentDeviceId != 0)
        await { (users.getConditions("en", null) as Either.Right).b.terms.isEmpty() }
    }

    @Test
    fun emailLogInNeedsAWellFormedEmailAndReportsAWrongPassword() {
        val email = "ana.wrong@example.org"
        users.signup("Ana", "", email, "ES")
        val (access, login) = openEmailLogIn()

        login.type(R.id.et_password, "not-the-password")
        login.type(R.id.et_email, "ana.wrong.example.org")
        assertFalse(login.requireView().findViewById<View>(R.id.bt_email_login).isEnabled)
        login.type(R.id.et_email, "")
        assertFalse(login.requireView().findViewById<View>(R.id.bt_email_login).isEnabled)
        // The use cases check the address again before anything is sent.
        assertTrue((SignIn.Validator.validate("", "secret") as Either.Left).a is SignIn.UserNameWrong)
        assertTrue((SignIn.Validator.validate("ana@example.org", "abc") as Either.Left).a is SignIn.PasswordWrong)
        assertTrue((SignUp.Validator.validate("Ana", "", "ana.example.org") as Either.Left).a is SignUp.EmailWrong)
        assertTrue((RecoverPassword.Validator.validate(" ") as Either.Left).a is RecoverPassword.RequiredField)

        login.type(R.id.et_email, email)
        login.click(R.id.bt_email_login)
        await { access.statusText() == access.getString(R.string.login_401_error) }
        assertNull(App.sharedPreferencesManager.userDataAccount)
        assertTrue(login.requireView().findViewById<View>(R.id.bt_email_login).isEnabled)
    }

    @Test
    fun recoverPasswordMailsANewOne() {
        val email = "max.recover@example.org"
        users.signup("Max", "", email, "ES")
        val first = LocalBackend.server.password(email)
        val (access, login) = openEmailLogIn()

        login.type(R.id.et_email, "max")
        login.click(R.id.bt_recover)
        assertEquals(access.getString(R.string.error_email_address), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        login.type(R.id.et_email, email)
        login.click(R.id.bt_recover)
        val confirm = styledDialog()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ShadowDialog.getLatestDialog() !== confirm }
        assertEquals(access.getString(R.string.login_password_sent_dialog_title),
            styledDialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString())
        assertNotEquals(first, LocalBackend.server.password(email))
    }

    // ---- session, terms, social log-in

    @Test
    fun aStoredSessionIsRestoredAtStartAndContinuesToTheHome() {
        val account = signedInParent("Rosa", "rosa.session@example.org")
        acceptTermsOnTheServer(account)
        // An older copy of the account is stored, as an earlier run of the app left it.
        App.sharedPreferencesManager.userDataAccount = account.copy(firstname = "Old")
        val access = openAccessScreen(endSplash = false)
        awaitSession(access)
        endSplash(access)

        assertEquals(ActivityHome::class.java.name, awaitNextActivity(access).component!!.className)
        assertEquals("Rosa", App.currentUserAccount.firstname)
        assertEquals(account.accounts.first().code, App.currentProfile.code)
    }

    @Test
    fun anUpdatePushAboveTheInstalledVersionIsOfferedAtTheNextStart() {
        fun updatePush(version: Int) = VisionPushBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
            Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", """{"type":"update_app","alert":{"title":"$version","body":"optional_update"}}"""))
        // The installed build is version 1: no prompt, and the access screen comes once.
        updatePush(1)
        val plain = openAccessScreen(endSplash = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val hub = plain.awaitFragment("accessFragment")
        endSplash(plain)
        assertSame(hub, plain.awaitFragment("accessFragment"))
        assertNull(ShadowDialog.getLatestDialog())

        updatePush(2)
        val offered = openAccessScreen(endSplash = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(offered.getString(R.string.splash_recommended_upgrade_title),
            styledDialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString())
        // The optional update can be declined, and the app goes on.
        styledDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        offered.awaitFragment("accessFragment")
    }

    @Test
    fun termsPendingAtStartAreShownReadAndAcceptedBeforeTheHome() {
        val account = signedInParent("Iris", "iris.terms@example.org")
        App.sharedPreferencesManager.userDataAccount = account.copy(firstname = "Old")
        val access = openAccessScreen(endSplash = false)
        awaitSession(access)
        endSplash(access)

        val terms = awaitDialog(access.supportFragmentManager, "termsAndConditionsFragment")
        val list = terms.requireView().findViewById<RecyclerView>(R.id.rcv_terms_dialog)
        await { list.childCount >= 4 }
        // The first term's full text opens from its row.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ib_terms_1).performClick()
        val text = awaitDialog(terms.childFragmentManager, "longTextDialog")
        assertEquals("Terms of use", text.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        text.click(R.id.bt_close)

        assertFalse(terms.requireView().findViewById<View>(R.id.bt_accept_terms).isEnabled)
        tickTerms(list, R.id.cb_terms_1)
        // The first finality is ticked too: it is no term to count, and only it is reported given.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<CheckBox>(R.id.cb_terms_1).performClick()
        terms.click(R.id.bt_accept_terms)
        assertEquals(ActivityHome::class.java.name, awaitNextActivity(access).component!!.className)
        val conditions = (users.getConditions("en", null) as Either.Right).b
        assertTrue(conditions.terms.isEmpty())
        assertEquals(listOf("1", "0"), conditions.finalities.map { it.checked })
    }

    @Test
    @Config(shadows = [GoogleAccountToken::class], instrumentedPackages = ["com.google.android.gms.auth"])
    fun googleLogInSendsTheAccountsTokenAndStartsOnboardingForANewParent() {
        val access = openAccessScreen()
        val hub = access.awaitFragment("accessFragment")
        tickTerms(hub.requireView().findViewById(R.id.rcv_login_terms), R.id.cb_term_accept)
        hub.click(R.id.bt_google_styled)

        // Google Sign-In hands back the account the user picked.
        val signIn = startedForResult(access)
        val picked = GoogleSignInAccount.fromAccount(Account("gala.google@example.org", "com.google"))
        shadowOf(access).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", picked).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))

        assertEquals(ActivityOnboarding::class.java.name, awaitNextActivity(access).component!!.className)
        assertEquals("gala.google@example.org", App.currentUserAccount.email)
        assertTrue(App.currentProfile.isParentProfile)
        assertEquals("Gala", App.currentProfile.name)
    }

    @Test
    fun facebookLogInOfAKnownParentGoesToTheHome() {
        val token = "EAAB-facebook-token-of-nora"
        val known = (users.signinSocial("facebook", token) as Either.Right).b
        App.sharedPreferencesManager.userDataAccount = known
        users.createProfile("Nora", "1985/01/01")
        App.sharedPreferencesManager.userDataAccount = null

        // Facebook's login activity is part of the SDK's manifest, which is merged into the app's.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = "com.facebook.FacebookActivity"; packageName = RuntimeEnvironment.getApplication().packageName
        })
        val access = openAccessScreen()
        val hub = access.awaitFragment("accessFragment")
        tickTerms(hub.requireView().findViewById(R.id.rcv_login_terms), R.id.cb_term_accept)
        hub.click(R.id.bt_facebook_styled)
        // A first attempt is cancelled: the buttons work again, and the accepted terms are counted once.
        val cancelled = startedForResult(access).intent
        val cancelledRequest = cancelled.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        shadowOf(access).receiveResult(cancelled, Activity.RESULT_CANCELED,
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createCancelResult(cancelledRequest, null)))
        hub.click(R.id.bt_facebook_styled)
        assertEquals(2, App.sharedPreferencesManager.locallyAcceptedTerms)

        // Facebook's login activity answers with the user's access token.
        val login = startedForResult(access)
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        val accessToken = AccessToken(token, request.applicationId, "10001", request.permissions, emptySet(), emptySet(),
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        shadowOf(access).receiveResult(login.intent, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, accessToken)))

        assertEquals(ActivityHome::class.java.name, awaitNextActivity(access).component!!.className)
        assertEquals(known.code, App.currentUserAccount.code)
        assertEquals("Nora", App.currentProfile.name)
    }

    // ---- log out, onboarding

    @Test
    fun logOutFromTheProfileMenuForgetsTheSessionAndReturnsToTheAccessScreen() {
        val account = signedInParent("Olga", "olga.logout@example.org")
        val deviceId = App.sharedPreferencesManager.currentDeviceId
        val profile = start(ProfileDetailActivity::class.java,
            ProfileDetailActivity.newIntent(RuntimeEnvironment.getApplication(), App.currentProfile))
        shadowOf(profile).clickMenuItem(R.id.action_logout)
        styledDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(AccessActivity::class.java.name, awaitNextActivity(profile).component!!.className)
        assertNull(App.sharedPreferencesManager.userDataAccount)
        assertEquals(0, App.sharedPreferencesManager.currentProfileCode)
        assertEquals(ApplicationType.NOT_DEFINED, App.sharedPreferencesManager.applicationType)
        // The server was told that this device is no longer in use.
        App.sharedPreferencesManager.userDataAccount = account
        val devices = (users.session() as Either.Right).b.accounts.first().devices
        assertFalse(devices.first { it.code == deviceId }.active)
    }

    @Test
    fun theEmailLogInSubscribesTheAccountAndProfileChannelsAndTheLogOutDropsThem() {
        val email = "uma.push@example.org"
        users.signup("Uma", "", email, "ES")
        App.sharedPreferencesManager.userDataAccount = (users.signin(email, LocalBackend.server.password(email)) as Either.Right).b
        val account = (users.createProfile("Uma", "1980/01/01") as Either.Right).b!!
        acceptTermsOnTheServer(account)
        App.sharedPreferencesManager.userDataAccount = null
        val (access, login) = openEmailLogIn()
        login.type(R.id.et_email, email)
        login.type(R.id.et_password, LocalBackend.server.password(email))
        login.click(R.id.bt_email_login)

        // The log-in picks the parent profile and opens the home, which subscribes the account.
        val home = start(ActivityHome::class.java, awaitNextActivity(access))
        val mine = listOf("u${account.code}", "p${account.accounts.first().code}")
        val channels = { LocalBackend.server.channels(ParseInstallation.getCurrentInstallation().installationId).orEmpty() }
        await { channels().containsAll(mine) }
        shadowOf(home).clickMenuItem(R.id.action_logout)
        styledDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { channels().none { it in mine } }
    }

    @Test
    fun onboardingAsksTheBirthYearThenCalibratesAndStartsTheQuickVisualAcuityTest() {
        signedInParent("Pia", "pia.onboarding@example.org")
        val onboarding = start(ActivityOnboarding::class.java, ActivityOnboarding.newIntent(RuntimeEnvironment.getApplication()))

        val picker = onboarding.findViewById<NumberPicker>(R.id.np_year_of_birth)
        assertFalse(onboarding.findViewById<View>(R.id.bt_wow_continue).isEnabled)
        picker.value = 1990
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.maxValue, 1990)
        onboarding.findViewById<View>(R.id.bt_wow_continue).performClick()

        // Without the camera the permissions are explained first, then asked for.
        val explanation = awaitDialog(onboarding.supportFragmentManager, "permissionsExplanationDialog")
        explanation.click(R.id.bt_confirm)
        val asked = shadowOf(onboarding).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in asked.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        onboarding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { if (it == Manifest.permission.CAMERA) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())

        // Calibration runs, and ends with result code 0.
        val calibration = startedForResult(onboarding)
        assertEquals(CalibrationActivity::class.java.name, calibration.intent.component!!.className)
        shadowOf(onboarding).receiveResult(calibration.intent, 0, null)

        assertEquals(ActivityVisualAcuity::class.java.name, awaitNextActivity(onboarding).component!!.className)
        await { App.currentProfile.birthday == "1990/01/01" }
        assertEquals("1990/01/01", (users.session() as Either.Right).b.accounts.first().birthday)
    }

    @Test
    fun aDynamicLinksCenterIsKeptWhenOnboardingOpensWithoutASession() {
        val link = Intent().also {
            SafeParcelableSerializer.serializeToIntentExtra(
                DynamicLinkData(null, "https://drasalix.example/invite?center_id=77", 0, 0L, null, null),
                it, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        }
        start(ActivityOnboarding::class.java, link.setClass(RuntimeEnvironment.getApplication(), ActivityOnboarding::class.java))
        await { App.sharedPreferencesManager.dynamicLinkCenterCode == 77 }
    }

    // ---- helpers: the host's side of the screens

    private val users get() = GlobalContext.get().koin.get<UserRepository>()

    /** Runs the main looper until the app's answer arrived (generous: the tests share the machine). */
    private fun await(condition: () -> Boolean) = LocalBackend.idleUntil(30_000, condition)

    /**
     * A parent signed in on this device as the e-mail log-in leaves it: the account with its
     * parent profile stored, this device registered and active for it.
     */
    private fun signedInParent(name: String, email: String): UserAccount {
        users.signup(name, "", email, "ES")
        App.sharedPreferencesManager.userDataAccount = (users.signin(email, LocalBackend.server.password(email)) as Either.Right).b
        val account = (users.createProfile(name, "1980/01/01") as Either.Right).b!!
        App.sharedPreferencesManager.userDataAccount = account
        App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
        runBlocking {
            GlobalContext.get().koin.get<SelectProfile>().run(
                SelectProfile.Params(account.code, account.accounts.first(), DeviceCharacteristics.load().simpleJSON, false))
        }
        return (users.session() as Either.Right).b.also { App.sharedPreferencesManager.userDataAccount = it }
    }

    private fun acceptTermsOnTheServer(account: UserAccount) {
        val terms = JSONArray(listOf(1, 2).map { JSONObject().put("id", it).put("status", "1") })
        users.setTerms(terms, JSONArray(), "0", account.code)
    }

    /** Starts the app as the launcher does; the splash video plays to its end unless told. */
    private fun openAccessScreen(endSplash: Boolean = true): AccessActivity {
        val launch = start(LaunchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        val access = start(AccessActivity::class.java, shadowOf(launch).nextStartedActivity)
        if (endSplash) endSplash(access)
        return access
    }

    /** The e-mail log-in, opened from the access screen's hub. */
    private fun openEmailLogIn(): Pair<AccessActivity, Fragment> {
        val access = openAccessScreen()
        access.awaitFragment("accessFragment").click(R.id.bt_email_login)
        return access to access.awaitFragment("loginFragment")
    }

    /** The session's answer reaches the access screen (before the splash video ends, as on a phone). */
    private fun awaitSession(access: AccessActivity) {
        val state = access.getViewModel<AccessActivityViewModel>().state
        await { (state.value as? ScreenState.Render)?.renderState is AccessScreenState.UserSessionObtained }
    }

    private fun endSplash(access: AccessActivity) =
        shadowOf(access.findViewById<VideoView>(R.id.vv_splash)).onCompletionListener.onCompletion(null)

    private fun AccessActivity.awaitFragment(tag: String): Fragment {
        await { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag)!!
    }

    private fun awaitDialog(manager: FragmentManager, tag: String): DialogFragment {
        await { (manager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return manager.findFragmentByTag(tag) as DialogFragment
    }

    /** The activity last started for a result. */
    private fun startedForResult(activity: Activity): ShadowActivity.IntentForResult =
        shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }

    private fun awaitNextActivity(activity: Activity): Intent {
        await { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Ticks the box of each term row (the terms come first, then the finalities). */
    private fun tickTerms(list: RecyclerView, checkBox: Int) {
        await { list.adapter != null && list.childCount >= 2 }
        for (row in 0 until 2) list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<CheckBox>(checkBox).performClick()
    }

    private fun Fragment.click(id: Int) {
        assertTrue(requireView().findViewById<View>(id).isEnabled)
        requireView().findViewById<View>(id).performClick()
    }

    private fun Fragment.type(id: Int, text: String?) = requireView().findViewById<EditText>(id).setText(text)

    /** The app's StyledDialog last shown. */
    private fun styledDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    private fun AccessActivity.statusText() =
        findViewById<View>(R.id.sb_status_bar).takeIf { it.visibility == View.VISIBLE }?.findViewById<TextView>(R.id.tv_status)?.text?.toString()

    /** Google's token service, as the host answers GoogleAuthUtil: an ID token naming the account. */
    @Implements(GoogleAuthUtil::class)
    class GoogleAccountToken {
        companion object {
            @JvmStatic
            @Implementation
            fun getToken(context: Context, account: Account, scope: String): String {
                val claims = JSONObject().put("email", account.name).put("given_name", "Gala").toString()
                val encoder = Base64.getUrlEncoder().withoutPadding()
                return "e30." + encoder.encodeToString(claims.toByteArray()) + ".sig"
            }
        }
    }
}
