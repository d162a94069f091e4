/*
 * Runs the login screen hosted by AccessActivity, with email and password, Google and Facebook
 * sign-in, password recovery and the terms step. onViewCreated logs an analytics event and then
 * runs initStates, configureUI and configureSocialLogin in that order. initStates subscribes to
 * the ViewModel's state, failure and navigation streams. configureUI wires the listeners that pass
 * user input to that ViewModel. Its replies come back through updateUI, handleErrors and
 * handleNavigation, which enable or disable the shared set of controls through toggleControls. A
 * terms dialog can be shown from there, and onTermsAccepted resumes the flow once the host passes
 * back the user's choices.
 */
package org.drasalix.myopia.kotlin.presentation.login

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import org.json.JSONArray
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.EventObserver
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.navigateToHomeOrRequestPermissions
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.Term
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.NavigationScreenState
import org.drasalix.myopia.kotlin.presentation.dialogs.TermsAndConditionsDialog

class LoginFragment : Fragment() {

    private lateinit var mFirebaseAuth: FirebaseAuth
    private var termsAndConditionsDialog: TermsAndConditionsDialog? = null
    /**
     * The ViewModel is obtained through Koin's viewModel delegate and receives every login,
     * recovery and terms request made here.
     */
    private val mViewModelParent: LoginParentFragmentViewModel by viewModel()
    /**
     * The Google sign-in options are injected by Koin and read only once, when initStates builds
     * googleSignInClient.
     */
    private val gso: GoogleSignInOptions by inject()
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * False means the password field is treated as masked; the visibility button flips this flag
     * only while the field holds text.
     */
    private var passwordVisible = false
    /**
     * The value is empty unless newInstance was given an address; a non-empty value hides both
     * social buttons and prefills the email field.
     */
    private var emailAddressFromSignup: String = String.empty()
    /**
     * The list is assigned only in showTermsFragment, so reading it before a ShowTerms state has
     * arrived would throw UninitializedPropertyAccessException.
     */
    private lateinit var terms: List<Term>

    companion object {
        const val ARG_TAG = "loginFragment"
        const val KEY_EMAIL = "emailAddress"
        // The address is stored in the arguments under KEY_EMAIL rather than in a field, so it is
        // still there when the system recreates the fragment and onCreate reads it back.
        fun newInstance(emailAddressFromSignup: String = String.empty()) = LoginFragment().apply {
            this.arguments = Bundle().apply {
                putString(KEY_EMAIL, emailAddressFromSignup)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments Bundle or a missing key both fall back to the empty string, which
        // means a plain login with social buttons shown.
        emailAddressFromSignup = arguments?.getString(KEY_EMAIL) ?: String.empty()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_access_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(it)
            val bundle = Bundle()
            firebaseAnalytics.logEvent("fragment_login_parent", bundle)
        }
        // initStates must run first because it creates googleSignInClient, which the Google button
        // listener set up in configureUI reads. It also sets the login button once from the
        // current field contents; later changes go through the text watchers.
        initStates()
        configureUI()
        configureSocialLogin()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs before every result, Google or Facebook; a failed or cancelled sign-in brings the
        // controls back, otherwise they return through a later Render state, isConnected, or a 401
        // or NullResult failure.
        toggleControls(false)
        // The value 101 must match the request code passed to startActivityForResult in the Google
        // button listener.
        if (requestCode == 101) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult with ApiException::class.java rethrows a failed or cancelled sign-in
                // as ApiException, which sends control to the toast branch below.
                val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
                signInSocial(account)
            } catch (e: ApiException) {
                Toast.makeText(
                    lifecycleActivity,
                    getString(R.string.google_signin_failure),
                    Toast.LENGTH_SHORT
                ).show()
                toggleControls(true)
            }
        }
        // Facebook results go to both super and ParseFacebookUtils; the latter ends in the
        // callback passed to logInWithReadPermissionsInBackground in configureUI.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            super.onActivityResult(requestCode, resultCode, data)
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
        }
    }


    private fun configureSocialLogin() {
        context?.let {
            // This runs on every onViewCreated, and nothing is done when the fragment has no
            // context.
            FirebaseApp.initializeApp(it)
            mFirebaseAuth = FirebaseAuth.getInstance()
        }
    }

    private fun initStates() {
        // requireActivity throws if the fragment is detached, so this call belongs here after the
        // view exists rather than in a field initializer.
        googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
        with(mViewModelParent) {
            resetStates()
            // The state and failure streams are observed against the fragment's own lifecycle,
            // while navigation below uses viewLifecycleOwner.
            state.observe(::getLifecycle, ::updateUI)
            failure.observe(::getLifecycle, ::handleErrors)
            navigation.observe(
                viewLifecycleOwner,
                EventObserver { navigationScreenState -> handleNavigation(navigationScreenState) })
            toggleLoginButton()
        }
    }

    private fun configureUI() {
        // This is an unchecked cast, so hosting the fragment in any activity other than
        // AccessActivity throws ClassCastException here. The activity's address may then be
        // replaced by the fragment argument further down.
        with((lifecycleActivity as AccessActivity)) {
            requireView().findViewById<EditText>(R.id.et_email)?.setText(userEmailAddressFromSignup)
        }
        // USER AND PASSWORD LOGIN
        requireView().findViewById<Button>(R.id.bt_email_login)?.setOnClickListener {
            // The raw field text is sent unchecked here; the button can only be pressed when
            // toggleLoginButton found both fields valid.
            mViewModelParent.login(
                requireView().findViewById<EditText>(R.id.et_email).text.toString(),
                requireView().findViewById<EditText>(R.id.et_password).text.toString()
            )
            with(lifecycleActivity as? AccessActivity) { this?.showLoader() }
        }

        // RECOVER PASSWORD
        requireView().findViewById<Button>(R.id.bt_recover)?.setOnClickListener {
            // Recovery is offered only for a well-formed address; otherwise a toast appears and
            // the field's activated flag is cleared.
            if (ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email).text.toString())) {
                val dialogBuilder = AlertDialog.Builder(requireContext())
                dialogBuilder.setTitle(getString(R.string.login_password_confirm_dialog_title))
                dialogBuilder.setMessage(
                    String.format(
                        getString(R.string.login_password_confirm_dialog_text),
                        requireView().findViewById<EditText>(R.id.et_email).text.toString()
                    )
                )
                // Confirming sends the request and shows the loader; the outcome returns as a
                // PasswordRecovered render state or as a failure.
                dialogBuilder.setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    mViewModelParent.recoverPassword(
                        requireView().findViewById<EditText>(
                            R.id.et_email
                        ).text.toString()
                    )
                    with(lifecycleActivity as? AccessActivity) { this?.showLoader() }
                    dialog.dismiss()
                }
                dialogBuilder.setNegativeButton(getString(R.string.go_back)) { dialog, _ ->
                    dialog.dismiss()
                }
                val alertDialog = dialogBuilder.create()
                alertDialog.show()
            } else {
                Toast.makeText(context, getString(R.string.error_email_address), Toast.LENGTH_LONG)
                    .show()
                requireView().findViewById<EditText>(R.id.et_email).isActivated = false
            }
        }

        // PASSWORD VISIBILITY
        requireView().findViewById<ImageButton>(R.id.bt_show_password)?.setOnClickListener {
            val pass = requireView().findViewById<EditText>(R.id.et_password)
            if (pass != null) {
                // Presses on an empty field are ignored, so passwordVisible changes only when
                // there is text whose display actually switches.
                if (pass.length() > 0) {
                    if (passwordVisible) {
                        pass.inputType = InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_VARIATION_PASSWORD
                        // setSelection with the text length puts the cursor after the last
                        // character once the input type has been replaced.
                        pass.setSelection(pass.length())
                        pass.setTextAppearance(R.style.appEditText)
                        passwordVisible = false
                    } else {
                        pass.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        pass.setTextAppearance(R.style.appEditText)
                        pass.setSelection(pass.length())
                        passwordVisible = true
                    }
                }
            }
        }
        // PASSWORD VALIDATION
        requireView().findViewById<EditText>(R.id.et_password)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // The activated flag marks an invalid value, and it is set only while the
                    // field has focus. Text set in code on an unfocused field therefore never
                    // marks it, but it still refreshes the login button.
                    val isValidPassword =
                        ValidateInput.password(requireView().findViewById<EditText>(R.id.et_password).text.toString())
                    if (requireView().findViewById<EditText>(R.id.et_password).hasFocus()) {
                        requireView().findViewById<EditText>(R.id.et_password).isActivated =
                            !isValidPassword
                    }
                    toggleLoginButton()
                }

                override fun afterTextChanged(s: Editable?) {}

            })

        // The social buttons are shown by default; arriving from signup with a known address hides
        // them, so only the email path remains.
        requireView().findViewById<Button>(R.id.bt_facebook_styled_login).show()
        requireView().findViewById<Button>(R.id.bt_google_styled_login).show()
        if (emailAddressFromSignup.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.bt_facebook_styled_login).hide()
            requireView().findViewById<Button>(R.id.bt_google_styled_login).hide()
            requireView().findViewById<EditText>(R.id.et_email)?.setText(emailAddressFromSignup)
        }

        // EMAIL VALIDATION
        requireView().findViewById<EditText>(R.id.et_email)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val isValidEmail =
                        ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email).text.toString())
                    // When the email text changes without focus, as with text set in code, the
                    // branch below hides the soft keyboard instead of marking the field.
                    if (requireView().findViewById<EditText>(R.id.et_email).hasFocus()) {
                        requireView().findViewById<EditText>(R.id.et_email).isActivated =
                            !isValidEmail
                    } else {
                        val im =
                            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        im.hideSoftInputFromWindow(view?.windowToken, 0)
                    }
                    toggleLoginButton()
                }

                override fun afterTextChanged(s: Editable?) {}
            })


        requireView().findViewById<Button>(R.id.bt_google_styled_login)?.setOnClickListener {
            // The application type is saved as PARENT before either social flow starts, so it is
            // already set when the result returns.
            App.sharedPreferencesManager.setApplicationType(ApplicationType.PARENT)
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, 101)
        }

        requireView().findViewById<Button>(R.id.bt_facebook_styled_login)?.setOnClickListener {
            App.sharedPreferencesManager.setApplicationType(ApplicationType.PARENT)
            val permissions =
                listOf("public_profile",
                    "email")
            // In the callback, an error logs the Parse user out. A null user also logs out and
            // re-enables the controls. Any non-null user, new or existing, leads to facebookLogin
            // with the current Facebook access token.
            ParseFacebookUtils.logInWithReadPermissionsInBackground(
                this,
                permissions) { user, err ->
                if (err != null) {
                    ParseUser.logOut()
                    Log.e("err", "err", err)
                }

                if (user == null) {
                    ParseUser.logOut()
                    toggleControls(true)
                } else if (user.isNew) {
                    mViewModelParent.facebookLogin(AccessToken.getCurrentAccessToken())
                } else {
                    mViewModelParent.facebookLogin(AccessToken.getCurrentAccessToken())
                }
            }
        }
        (lifecycleActivity as AccessActivity).toogleBackArrow(true)
    }

    /**
     * The isSocialSignUp string picks the analytics event. For example, "google" logs
     * user_registered_google, null logs a plain login with the account email, and any other
     * string, such as "email", logs user_registered_email.
     */
    private fun handleNavigation(navigationScreenState: NavigationScreenState) {
        when (navigationScreenState) {
            is NavigationScreenState.NavigateToProfileActivity -> {
                context?.let {
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(it)
                    when (navigationScreenState.isSocialSignUp) {
                        "facebook" -> {
                            val bundle = Bundle()
                            firebaseAnalytics.logEvent("user_registered_facebook", bundle)
                        }
                        "google" -> {
                            val bundle = Bundle()
                            firebaseAnalytics.logEvent("user_registered_google", bundle)
                        }
                        null -> {
                            val bundle = Bundle()
                            bundle.putString("username", navigationScreenState.account.email)
                            firebaseAnalytics.logEvent("login", bundle)
                        }
                        else -> {
                            val bundle = Bundle()
                            firebaseAnalytics.logEvent("user_registered_email", bundle)
                        }
                    }
                }
                // Navigation happens even when context is null; in that case only the analytics
                // event is skipped.
                requireActivity().navigateToHomeOrRequestPermissions()
            }
            is NavigationScreenState.NavigateToWowVisualTest -> {
                (lifecycleActivity as? AccessActivity)?.navigateToWowVisualTestActivity()
            }
        }
    }

    /**
     * Loading disables every control, clears the status text and shows the loader. Render first
     * re-enables the controls and then draws the specific state.
     */
    private fun updateUI(screenState: ScreenState<LoginScreenState>) = when (screenState) {
        ScreenState.Loading -> {
            toggleControls(false)
            (this.lifecycleActivity as? AccessActivity)?.hideStatus()
            (this.lifecycleActivity as? AccessActivity)?.showLoader()
        }
        is ScreenState.Render -> {
            toggleControls(true)
            renderScreenState(screenState.renderState)
        }
    }

    private fun renderScreenState(screenState: LoginScreenState) {
        when (screenState) {
            is LoginScreenState.ShowUser -> {
                Toast.makeText(context,
                    getString(R.string.login_success, screenState.userAccount.firstname),
                    Toast.LENGTH_LONG).show()
            }
            is LoginScreenState.PasswordRecovered -> {
                when (val activity = this.lifecycleActivity as? AccessActivity) {
                    // Without an AccessActivity host, the loader stays and no dialog appears.
                    null -> return
                    else -> {
                        activity.hideLoader()
                        StyledDialog(activity,
                            2,
                            getString(R.string.login_password_sent_dialog_title),
                            getString(R.string.login_password_sent_dialog_text),
                            getString(R.string.got_it))
                    }
                }
            }
            is LoginScreenState.ShowTerms -> {
                (this.lifecycleActivity as? AccessActivity)?.hideLoader()
                showTermsFragment(screenState.terms)
            }
        }
    }

    /**
     * The filtered list only decides whether a dialog is needed, while the dialog itself receives
     * the whole container and the country code. For example, a country other than "ES" with only
     * terms of other types gives an empty list, so the dialog is skipped and the user goes
     * straight to handleUser.
     */
    private fun showTermsFragment(termsContainer: Terms) {
        val countryCode = (lifecycleActivity as? AccessActivity)?.countryCode
        // Outside "ES", and also when the country code is null, only terms of type "drasalix"
        // count; in "ES" every term counts.
        terms = if (!termsContainer.isEmpty()) {
            if (countryCode != "ES") {
                termsContainer.terms.filter { it.type == "drasalix" }
            } else {
                termsContainer.terms
            }
        } else {
            emptyList()
        }

        if (terms.isEmpty()) {
            (lifecycleActivity as? AccessActivity)?.showLoader()
            // When uAccount is null, no call is made and the loader shown just above stays on
            // screen.
            mViewModelParent.uAccount?.let {
                mViewModelParent.handleUser(it)
            }
        } else {

                lifecycleActivity?.let {
                    // A finishing or destroyed activity gets no dialog, so no fragment transaction
                    // is started on an activity that is going away.
                    if (it.isFinishing || it.isDestroyed) {
                        return
                    } else {
                        termsAndConditionsDialog = TermsAndConditionsDialog.newInstance(
                            termsContainer,
                            "accessFragment",
                            (lifecycleActivity as? AccessActivity)?.countryCode
                        )
                        // The dialog is added through childFragmentManager, so it belongs to this
                        // fragment and is tagged "termsAndConditionsFragment".
                        termsAndConditionsDialog?.show(childFragmentManager, "termsAndConditionsFragment")
                    }
                }
        }
    }

    /**
     * Controls are disabled first. NullResult and a 401 code turn them back on, NetworkConnection
     * leaves them off until isConnected is called, and other errors show a toast without
     * re-enabling them.
     */
    private fun handleErrors(failure: Failure) {
        toggleControls(false)
        when (failure) {
            is Failure.NullResult ->
                (this.lifecycleActivity as? AccessActivity)?.apply {
                    val disminutedString = getString(R.string.username_null)
                    showStatus(disminutedString)
                    hideLoader()
                    toggleControls(true)
                }
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.ServerErrorCode -> handleErrorCodes(failure)

            else ->
                (this.lifecycleActivity as? AccessActivity)?.apply {
                    val disminutedString = getString(R.string.unexpected_error)
                    showToast(disminutedString)
                    hideLoader()
                }
        }
    }

    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        // Only 401 counts as a credential error, which shows an inline status and restores the
        // controls. Every other code shows the timeout toast instead.
        if (errorCode.code == 401) {
            (this.lifecycleActivity as? AccessActivity)?.apply {
                val disminutedString = getString(R.string.login_401_error)
                showStatus(disminutedString)
                hideLoader()
                toggleControls(true)
            }
        } else {
            (this.lifecycleActivity as? AccessActivity)?.apply {
                val disminutedString = getString(R.string.server_timeout_exception)
                showToast(disminutedString)
                hideLoader()
            }
        }
    }

    /**
     * This public method lets the host restore the controls once the connection returns; its
     * counterpart below disables them.
     */
    fun isConnected() {
        toggleControls(true)
    }

    fun isDisconnected() {
        toggleControls(false)
    }

    /**
     * Enabling does not switch the email login button on directly but defers to
     * toggleLoginButton's validation, whereas disabling switches it off outright.
     */
    private fun toggleControls(boo: Boolean) {
        requireView().findViewById<Button>(R.id.bt_facebook_styled_login)?.isEnabled = boo
        requireView().findViewById<Button>(R.id.bt_google_styled_login)?.isEnabled = boo
        requireView().findViewById<EditText>(R.id.et_password)?.isEnabled = boo
        requireView().findViewById<EditText>(R.id.et_email)?.isEnabled = boo
        if (boo) {
            toggleLoginButton()
            requireView().findViewById<Button>(R.id.bt_recover)?.isEnabled = boo
        } else {
            requireView().findViewById<Button>(R.id.bt_email_login)?.isEnabled = boo
            requireView().findViewById<Button>(R.id.bt_recover)?.isEnabled = boo
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun toggleLoginButton() {
        with(requireView().findViewById<Button>(R.id.bt_email_login)) {
            if (this != null) {
                // The button is enabled only when both ValidateInput checks pass on the current
                // text of the two fields.
                isEnabled = ValidateInput.password(
                    requireView().findViewById<EditText>(R.id.et_password).text.toString()
                ) &&
                        ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email).text.toString())
            }
        }
    }

    /**
     * This is called with the user's choices from the terms step. acceptTerms is sent only when
     * both uAccount and its code are non-null, while handleUser then runs whenever uAccount
     * exists.
     */
    fun onTermsAccepted(termsStatus: JSONArray, finalitiesStatus: JSONArray, promotion: String) {
        (lifecycleActivity as? AccessActivity)?.showLoader()
        toggleControls(false)
        mViewModelParent.uAccount?.code?.let {
            mViewModelParent.acceptTerms(
                termsStatus,
                finalitiesStatus,
                promotion,
                it)
        }
        mViewModelParent.uAccount?.let { mViewModelParent.handleUser(it) }

    }

    /**
     * Dismissing only shows a toast; the loader and control state are left as they were.
     */
    fun onTermsDismissed() {
        Toast.makeText(context, getString(R.string.must_accept_terms_and_conditions), Toast.LENGTH_LONG).show()

    }

    /**
     * The Account inside the Google sign-in result is passed on. Without a context nothing is
     * sent, and the controls disabled in onActivityResult stay disabled.
     */
    private fun signInSocial(acct: GoogleSignInAccount) {
        context?.let {
            mViewModelParent.googleLogin(acct.account)
        }
    }

}
