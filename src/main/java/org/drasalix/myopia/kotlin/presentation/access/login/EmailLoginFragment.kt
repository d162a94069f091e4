/*
 * Runs the email and password login screen. It reads a prefilled email and a just-registered flag
 * from its arguments. It checks both fields as the user types and enables the login button only
 * when both are valid. Button actions send login, password-recovery and signup requests to the
 * view model or the hosting AccessActivity. Results come back through three observed streams:
 * state drives rendering, failure drives error messages, and navigation events move to home or
 * onboarding. When the user must accept terms, the view model's stored uAccount links the terms
 * dialog callbacks back to handleUser.
 */
package org.drasalix.myopia.kotlin.presentation.access.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.InfoBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.EventObserver
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.navigateToHomeOrRequestPermissions
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Term
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.NavigationScreenState
import org.drasalix.myopia.kotlin.presentation.access.signup.SignUpFragment
import org.drasalix.myopia.kotlin.presentation.dialogs.TermsAndConditionsDialog
import org.drasalix.myopia.kotlin.presentation.onboarding.ActivityOnboarding

/**
 * The fragment expects an AccessActivity host. Every call into the activity uses a safe cast, so
 * with any other host those calls do nothing.
 */
class EmailLoginFragment : Fragment() {

    /**
     * An empty string means no email was handed over from signup, and then the email field is not
     * prefilled.
     */
    private var emailAddressFromSignup = String.empty()

    private val mViewModelEmailLogin: EmailLoginFragmentViewModel by viewModel()

    /**
     * Tracks whether the password is shown in plain text. It flips only when the toggle is pressed
     * on a non-empty field.
     */
    private var passwordVisible: Boolean = false
    private var userJustRegistered: Boolean = false
    /**
     * Holds the pixel scroll target for focused fields. The 10f start value is replaced in
     * onCreate, before any view exists, so the focus listener always scrolls by the header height.
     */
    private var offset: Float = 10f

    private var termsAndConditionsDialog: TermsAndConditionsDialog? = null
    /**
     * Assigned only in showTermsFragment. Reading it before a ShowTerms render throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var terms: List<Term>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fallbacks apply only when the fragment was created without newInstance, because
        // newInstance always writes both keys.
        emailAddressFromSignup = arguments?.getString(KEY_EMAIL) ?: String.empty()
        userJustRegistered = arguments?.getBoolean(KEY_JUST_REGISTERED, false) ?: false
        offset = resources.getDimension(R.dimen.headerHeightLarge)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_access_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        App.firebaseAnalytics?.logEvent("fragment_login_parent", Bundle())
        // initStates must run after the view exists, because its toggleLoginButton call reads both
        // fields through requireView.
        initStates()
        configureUI()
    }

    private fun initStates() {
        mViewModelEmailLogin.apply {
            resetStates()
            // State and failure are observed first, then navigation. resetStates() runs before any
            // observer attaches, so the first state these observers receive is the reset's null,
            // which updateUI ignores.
            state.observe(viewLifecycleOwner, ::updateUI)
            failure.observe(viewLifecycleOwner, ::handleErrors)
            navigation.observe(viewLifecycleOwner, EventObserver { handleNavigation(it) })
        }
        // Sets the button's starting state, so it stays disabled unless both fields already hold
        // valid text.
        toggleLoginButton()
    }

    private fun configureUI() {

        requireView().findViewById<ImageView>(R.id.iv_shield)?.bounce(resources.displayMetrics, -1, 750)
        requireView().findViewById<ImageView>(R.id.iv_shield_logo)?.bounce(resources.displayMetrics, -1, 750)
        requireView().findViewById<ImageView>(R.id.iv_shield_logo)?.isActivated = true
        requireView().findViewById<TextView>(R.id.tv_email_explanation)?.hide()

        // The button is enabled only while both fields validate, so login receives text that
        // already passed ValidateInput. The loader shown here is hidden later by the render or
        // failure paths.
        requireView().findViewById<Button>(R.id.bt_email_login)?.setOnClickListener {
            App.firebaseAnalytics?.logEvent("email_login_started", Bundle())
            mViewModelEmailLogin.login(
                requireView().findViewById<EditText>(R.id.et_email).text.toString(),
                requireView().findViewById<EditText>(R.id.et_password).text.toString()
            )
            (activity as? AccessActivity)?.showLoader()
        }

        requireView().findViewById<Button>(R.id.bt_recover)?.setOnClickListener {
            // Recovery first checks the typed email. A valid address opens a confirmation dialog
            // whose confirm action requests recovery and shows the loader. An invalid one shows a
            // toast instead.
            if (ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email).text.toString())) {
                val act = requireActivity()
                StyledDialog(act, 2,
                    { mViewModelEmailLogin.recoverPassword(requireView().findViewById<EditText>(R.id.et_email).text.toString())
                        (activity as? AccessActivity)?.showLoader() },
                    getString(R.string.login_password_confirm_dialog_title),
                    String.format(getString(R.string.login_password_confirm_dialog_text), requireView().findViewById<EditText>(R.id.et_email).text.toString()),
                    getString(R.string.confirm))
            } else {
                Toast.makeText(context, getString(R.string.error_email_address),
                    Toast.LENGTH_LONG).show()
                requireView().findViewById<EditText>(R.id.et_email).isActivated = false
            }
        }

        // Passes the current email text to SignUpFragment so the signup form starts with what the
        // user typed.
        requireView().findViewById<Button>(R.id.bt_register_instead)?.setOnClickListener {
            (activity as? AccessActivity)?.loadFragment(SignUpFragment.newInstance(requireView().findViewById<EditText>(R.id.et_email)?.text.toString()),
                "signupFragment")
        }

        requireView().findViewById<ImageButton>(R.id.bt_show_password)?.setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_password)?.also {
                // An empty password field ignores the toggle, so passwordVisible cannot change
                // while there is nothing to reveal.
                if (it.length() > 0) {
                    if (passwordVisible) {
                        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        it.setSelection(it.length())
                        // The app text style is reapplied after each input type change, and the
                        // cursor is moved to the end of the text.
                        it.setTextAppearance(R.style.appEditText)
                        passwordVisible = false
                    } else {
                        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        it.setTextAppearance(R.style.appEditText)
                        it.setSelection(it.length())
                        passwordVisible = true
                    }
                }
            }
        }

        requireView().findViewById<EditText>(R.id.et_password)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // On fields, isActivated marks invalid input. It is only updated while the field
                // has focus, so text set while the field is not focused leaves the mark as it was.
                // The login button is re-evaluated on every change regardless.
                val isValid =
                    ValidateInput.password(requireView().findViewById<EditText>(R.id.et_password).text.toString())
                if (requireView().findViewById<EditText>(R.id.et_password).hasFocus()) {
                    requireView().findViewById<EditText>(R.id.et_password)?.apply {
                        isActivated = !isValid
                    }
                }
                toggleLoginButton()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        val onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus -> // Scroll the form up when a field gains focus
                if (hasFocus) {
                    requireView().findViewById<ScrollView>(R.id.sv_form)?.apply {
                        // The scroll runs 100 ms later instead of inside the focus callback. It
                        // always scrolls to the same vertical offset, whichever field gained
                        // focus.
                        postDelayed({ smoothScrollTo(0, offset.toInt()) }, 100)
                    }
                }
            }
        requireView().findViewById<EditText>(R.id.et_email)?.onFocusChangeListener = onFocusChangeListener
        requireView().findViewById<EditText>(R.id.et_password)?.onFocusChangeListener = onFocusChangeListener

        //Fill the email from signup and disable or enable login
        if (emailAddressFromSignup.isNotEmpty()) {
            // The email TextWatcher is only added further down, so this setText does not trigger
            // it. That is why the invalid mark and the button state are set by hand here.
            requireView().findViewById<EditText>(R.id.et_email)?.setText(emailAddressFromSignup)
            requireView().findViewById<EditText>(R.id.et_email)?.apply {
                val isEmail = ValidateInput.email(emailAddressFromSignup)
                isActivated = !isEmail
            }
            toggleLoginButton()
        }

        // The InfoBar is shown only when the arguments say the user just registered. Otherwise it
        // is explicitly hidden.
        if (userJustRegistered) {
            requireView().findViewById<InfoBar>(R.id.ib_email_sent)?.show()
        } else {
            requireView().findViewById<InfoBar>(R.id.ib_email_sent)?.hide()
        }

        requireView().findViewById<EditText>(R.id.et_email)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val isValid = ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email).text.toString())
                if (requireView().findViewById<EditText>(R.id.et_email).hasFocus()) {
                    requireView().findViewById<EditText>(R.id.et_email).isActivated = !isValid
                }
                toggleLoginButton()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Navigation arrives as a one-shot event through EventObserver. Only two destinations exist:
     * home, or onboarding as a fresh task.
     */
    private fun handleNavigation(navigationScreenState: NavigationScreenState) {
        when (navigationScreenState) {
            is NavigationScreenState.NavigateToHomeActivity -> {
                // A successful login is logged as the standard LOGIN event with network "email"
                // before handing off to the activity's home-or-permissions navigation.
                App.firebaseAnalytics?.logEvent(
                    FirebaseAnalytics.Event.LOGIN,
                    Bundle().apply {
                        putString("network", "email")
                    })
                requireActivity().navigateToHomeOrRequestPermissions()
            }
            is NavigationScreenState.NavigateToWowVisualTest -> {
                (activity as? AccessActivity)?.let {
                    val intent = ActivityOnboarding.newIntent(it).apply {
                        // CLEAR_TASK together with NEW_TASK starts onboarding as the entry point
                        // instead of stacking it on top of the access screens.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Loading disables the inputs, clears any status message and shows the loader. Render
     * re-enables the inputs before rendering. The login button still depends on field validity,
     * through toggleControls.
     */
    private fun updateUI(screenState: ScreenState<LoginScreenState>?) {
        when (screenState) {
            is ScreenState.Loading -> {
                toggleControls(false)
                (activity as? AccessActivity)?.hideStatus()
                (activity as? AccessActivity)?.showLoader()
            }
            is ScreenState.Render -> {
                toggleControls(true)
                renderScreenState(screenState.renderState)
            }
            null -> {}
        }
    }

    /**
     * ShowUser only shows a welcome toast with the first name and leaves the loader as it is.
     * PasswordRecovered and ShowTerms both hide the loader first. Any other state is ignored.
     */
    private fun renderScreenState(screenState: LoginScreenState) {
        when (screenState) {
            is LoginScreenState.ShowUser -> Toast.makeText(
                context,
                getString(R.string.login_success, screenState.userAccount.firstname),
                Toast.LENGTH_LONG
            ).show()
            is LoginScreenState.PasswordRecovered -> {
                (activity as? AccessActivity)?.apply {
                    hideLoader()
                    StyledDialog(this, 2,
                        getString(R.string.login_password_sent_dialog_title),
                        getString(R.string.login_password_sent_dialog_text),
                        getString(R.string.got_it)
                    )
                }
            }
            is LoginScreenState.ShowTerms -> {
                (activity as? AccessActivity)?.apply {
                    hideLoader()
                }
                showTermsFragment(screenState.terms)
            }
            else -> {}
        }
    }

    private fun showTermsFragment(termsContainer: Terms) {
        // A missing AccessActivity host gives a null country code, which takes the filtering
        // branch below.
        val countryCode = (activity as? AccessActivity)?.getCountryCode()
        // Outside "ES", only terms whose type is "drasalix" are kept. For example, with country
        // "FR" and terms of types [drasalix, other], only the drasalix term remains. A null
        // country code also counts as not "ES".
        terms = if (!termsContainer.isEmpty()) {
            if (countryCode != "ES") termsContainer.terms.filter { it.type == "drasalix" } else termsContainer.terms
        } else { emptyList<Term>() }

        // If filtering leaves no terms, no dialog is shown and login continues directly with the
        // stored account. If uAccount is null, nothing is called and the loader stays visible.
        if (terms.isEmpty()) {
            (activity as? AccessActivity)?.showLoader()
            mViewModelEmailLogin.uAccount?.let { uAccount ->
                mViewModelEmailLogin.handleUser(uAccount)
            }
        } else {
            // The dialog is shown only while the activity is neither finishing nor destroyed.
            // Showing a fragment then could fail, so in that case nothing happens and the loader
            // is already hidden.
            activity?.let { activity ->
                if (!activity.isFinishing) {
                    if (!activity.isDestroyed) {
                        childFragmentManager.apply {
                            // The dialog receives the unfiltered termsContainer and looks up the
                            // country code again. The filtered list above only decides whether a
                            // dialog appears at all.
                            termsAndConditionsDialog = TermsAndConditionsDialog.newInstance(termsContainer, "accessFragment", (getActivity() as? AccessActivity)?.getCountryCode()).also { termsAndConditionsDialog ->
                                termsAndConditionsDialog?.show(this, "termsAndConditionsFragment")
                            }
                        }
                    }
                }
            }
        }
    }

    private fun handleErrors(failure: Failure) {
        // Controls are disabled first, and each branch decides whether to re-enable them.
        // NetworkConnection and the fallback branch leave them disabled. The fallback branch still
        // hides the loader, while NetworkConnection leaves the loader as it was.
        toggleControls(false)
        when (failure) {
            is Failure.NullResult -> (activity as? AccessActivity)?.apply {
                showStatus(getString(R.string.username_null))
                hideLoader()
                toggleControls(true)
            }
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.ServerErrorCode -> handleErrorCodes(failure)
            else -> (activity as? AccessActivity)?.apply {
                Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show()
                hideLoader()
            }
        }
    }

    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        // For example, a 403 shows the login_403_error status, and a 404 falls to the generic
        // message. Every branch hides the loader and re-enables the controls.
        when (errorCode.code) {
            401 -> (activity as? AccessActivity)?.apply {
                showStatus(getString(R.string.login_401_error))
                hideLoader()
                toggleControls(true)
            }
            403 -> (activity as? AccessActivity)?.apply {
                showStatus(getString(R.string.login_403_error))
                hideLoader()
                toggleControls(true)
            }
            500 -> (activity as? AccessActivity)?.apply {
                showStatus(getString(R.string.serverBusy))
                hideLoader()
                toggleControls(true)
            }
            else -> (activity as? AccessActivity)?.apply {
                showStatus(getString(R.string.generic_error))
                hideLoader()
                toggleControls(true)
            }
        }
    }

    /**
     * These are public entry points for connectivity changes. They only switch the form's
     * controls, and the connected path still honours field validity.
     */
    fun isConnected() {
        toggleControls(true)
    }

    fun isDisconnected() {
        toggleControls(false)
    }

    /**
     * Enabling goes through toggleLoginButton, so the login button comes back only if both fields
     * validate. Disabling turns both buttons off directly. The show-password and register buttons
     * are never touched here.
     */
    private fun toggleControls(enable: Boolean) {
        requireView().findViewById<EditText>(R.id.et_password)?.isEnabled = enable
        requireView().findViewById<EditText>(R.id.et_email)?.isEnabled = enable
        if (enable) {
            toggleLoginButton()
            requireView().findViewById<Button>(R.id.bt_recover)?.isEnabled = enable
        } else {
            requireView().findViewById<Button>(R.id.bt_email_login)?.isEnabled = enable
            requireView().findViewById<Button>(R.id.bt_recover)?.isEnabled = enable
        }
    }

    private fun toggleLoginButton() {
        // The button is enabled only when both checks pass. For example, a valid email with a
        // password that fails ValidateInput.password leaves it disabled.
        requireView().findViewById<Button>(R.id.bt_email_login)?.isEnabled =
            ValidateInput.password(requireView().findViewById<EditText>(R.id.et_password).text.toString()) && ValidateInput.email(
                requireView().findViewById<EditText>(R.id.et_email).text.toString()
            )
    }

    /**
     * This is a public callback for accepted terms. It sends acceptTerms with the account code and
     * then immediately calls handleUser, without waiting for the acceptance result. When uAccount
     * is null, both calls are skipped and the loader stays shown.
     */
    fun onTermsAccepted(termsStatus: JSONArray, finalitiesStatus: JSONArray, promotion: String) {
        (activity as? AccessActivity)?.showLoader()
        toggleControls(false)
        mViewModelEmailLogin.uAccount?.let { uAccount ->
            uAccount.code.let { code ->
                mViewModelEmailLogin.acceptTerms(
                    termsStatus,
                    finalitiesStatus,
                    promotion,
                    code
                )
            }
        }
        mViewModelEmailLogin.uAccount?.let { uAccount ->
            mViewModelEmailLogin.handleUser(uAccount)
        }
    }

    /**
     * This only shows a toast. The loader was already hidden when the terms were rendered, and the
     * controls stay as that render left them.
     */
    fun onTermsDismissed() {
        Toast.makeText(
            context,
            getString(R.string.must_accept_terms_and_conditions),
            Toast.LENGTH_LONG
        ).show()
    }

    companion object {
        const val ARG_TAG = "loginFragment"
        const val KEY_EMAIL = "emailAddress"
        const val KEY_JUST_REGISTERED = "justRegistered"

        /**
         * Both keys are always written, even for defaults, so the fragment always finds an empty
         * email and false instead of missing values.
         */
        fun newInstance(emailAddressFromSignup: String = String.empty(), userJustRegistered: Boolean = false): EmailLoginFragment = EmailLoginFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_EMAIL, emailAddressFromSignup)
                putBoolean(KEY_JUST_REGISTERED, userJustRegistered)
            }
        }
    }
}
