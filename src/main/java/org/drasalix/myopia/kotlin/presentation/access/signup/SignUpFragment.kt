/*
 * Shows a sign-up form with a first name and an email, checks each field as it is typed, and
 * enables the create-account button only when both pass. Pressing the button opens a confirmation
 * dialog; confirming calls the view model's signUp. The fragment observes the view model's state
 * and failure streams: states move the user to the login screen or the home screen, and failures
 * set the form's enabled state and status messages. Every piece of UI state lives in the views'
 * enabled and activated flags, and toggleSignupButton recomputes the button from the field text
 * each time it is called. onCreate reads the arguments before the view exists, and onViewCreated
 * registers the observers before it wires the views.
 */
package org.drasalix.myopia.kotlin.presentation.access.signup

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.login.EmailLoginFragment
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome

class SignUpFragment: Fragment() {

    /**
     * Resolved through Koin on first access, which is the observe calls in initStates.
     */
    private val mViewModel: SignUpFragmentViewModel by lazy { getViewModel<SignUpFragmentViewModel>() }
    /**
     * Assigned in configureSocialLogin, and only when the fragment has a context; reading it
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mFirebaseAuth: FirebaseAuth
    /**
     * An empty string means no email was passed in, so the email field is not prefilled.
     */
    private var emailAddressFromLogin = String.empty()
    /**
     * The vertical scroll target in pixels used by the focus listener; it is 10 only until
     * onCreate replaces it with the header dimension.
     */
    private var offset = 10f


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing arguments bundle or a missing key both give an empty string.
        emailAddressFromLogin = arguments?.getString(KEY_EMAIL) ?: String.empty()
        offset = resources.getDimension(R.dimen.headerHeightLarge)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_access_signup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initStates sets the button from the freshly inflated fields; configureUI then may
        // prefill the email and sets the button again.
        initStates()
        configureUI()
        configureSocialLogin()
    }

    private fun initStates() {
        // Both observers use the fragment itself as lifecycle owner, not viewLifecycleOwner.
        mViewModel.state.observe(this, ::updateUI)
        mViewModel.failure.observe(this, ::handleErrors)
        toggleSignupButton()
    }

    @Suppress("DEPRECATION")
    private fun configureUI() {
        requireView().findViewById<ImageView>(R.id.iv_shield)
            ?.bounce(resources.displayMetrics, -1, 750)

        requireView().findViewById<ImageView>(R.id.iv_shield_logo)
            ?.bounce(resources.displayMetrics, -1, 750)

        requireView().findViewById<ImageView>(R.id.iv_shield_logo)?.isActivated = true

        // The click does not sign up directly; it opens a dialog that repeats the typed email so
        // the user can confirm it first.
        requireView().findViewById<Button>(R.id.bt_create_account)?.let {
            it.setOnClickListener {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(getString(R.string.signup_confirm_dialog_title))
                builder.setMessage(String.format(getString(R.string.signup_confirm_dialog_text),
                    requireView().findViewById<EditText>(R.id.et_email).text.toString()))
                builder.setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    (activity as? AccessActivity)?.let { accessActivity ->
                        App.firebaseAnalytics?.logEvent("email_signup_started", Bundle())
                        accessActivity.showLoader()
                        // Arguments in order: first name, an empty last name, email, and the
                        // host's country code, or an empty string when that is null.
                        mViewModel.signUp(
                            requireView().findViewById<EditText>(R.id.et_first_name).text.toString(), "",
                            requireView().findViewById<EditText>(R.id.et_email).text.toString(),
                            accessActivity.getCountryCode() ?: String.empty()
                        )
                        dialog.dismiss()
                    } ?: return@setPositiveButton
                }
                builder.setNegativeButton(getString(R.string.go_back)) { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }

        // Passes the current email text on to the login fragment so the user does not retype it.
        requireView().findViewById<Button>(R.id.bt_login_instead)?.let {
            it.setOnClickListener {
                (activity as? AccessActivity)?.let { accessActivity ->
                    accessActivity.loadFragment(
                        EmailLoginFragment.newInstance(requireView().findViewById<EditText>(R.id.et_email)?.text.toString()), "loginFragment")
                } ?: return@setOnClickListener
            }
        }

        requireView().findViewById<EditText>(R.id.et_first_name)?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                // isActivated marks the field as invalid, and it changes only while the field has
                // focus; the button is recomputed on every change either way.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    val firstName = requireView().findViewById<EditText>(R.id.et_first_name)?.text.toString()

                    if (requireView().findViewById<EditText>(R.id.et_first_name)?.hasFocus() == true)
                        requireView().findViewById<EditText>(R.id.et_first_name)?.isActivated = !ValidateInput.humanName(firstName)

                    toggleSignupButton()
                }

                override fun afterTextChanged(editable: Editable) {

                }
            })
        }
        // The last-name field is hidden. Its watcher and focus listener stay attached, but
        // toggleSignupButton never reads it.
        requireView().findViewById<EditText>(R.id.et_last_name).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.et_last_name).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val lastName = requireView().findViewById<EditText>(R.id.et_last_name)?.text.toString()

                if (requireView().findViewById<EditText>(R.id.et_last_name)?.hasFocus() == true)
                    requireView().findViewById<EditText>(R.id.et_last_name)?.isActivated = !ValidateInput.humanName(lastName)

                toggleSignupButton()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        requireView().findViewById<EditText>(R.id.et_email).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val email = requireView().findViewById<EditText>(R.id.et_email)?.text.toString()

                if (requireView().findViewById<EditText>(R.id.et_email)?.hasFocus() == true)
                    requireView().findViewById<EditText>(R.id.et_email)?.isActivated = !ValidateInput.email(email)

                toggleSignupButton()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // Scrolls the form up so the focused field stays visible
        val focusChangeListener = View.OnFocusChangeListener { _, isFocused ->
            if (isFocused) {
                // After focus the scroll waits 100 ms, then goes to the same offset for each
                // field. Only the last-name and email fields get this listener; the first-name
                // field does not.
                requireView().findViewById<ScrollView>(R.id.sv_form)?.let { scrollView ->
                    scrollView.postDelayed({
                        scrollView.smoothScrollTo(0, offset.toInt())
                    }, 100)
                }
            }
        }

        requireView().findViewById<EditText>(R.id.et_last_name)?.let {
            it.onFocusChangeListener = focusChangeListener
        }
        requireView().findViewById<EditText>(R.id.et_email)?.let {
            it.onFocusChangeListener = focusChangeListener
        }

        // setText fires the email watcher, but that watcher only flags the field when it has
        // focus, so the invalid flag is set here directly from the prefilled value.
        if (emailAddressFromLogin.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.et_email)?.let {
                it.setText(emailAddressFromLogin)
            }
            requireView().findViewById<EditText>(R.id.et_email)?.let {
                it.isActivated = !ValidateInput.email(emailAddressFromLogin)
            }

            toggleSignupButton()
        }
    }

    /**
     * Calls FirebaseApp.initializeApp before FirebaseAuth.getInstance so that a default app exists
     * first; with no context it returns without assigning mFirebaseAuth.
     */
    private fun configureSocialLogin() {
        context?.let { context ->
            // Use this method to ensure an instance of [FirebaseApp] exists
            FirebaseApp.initializeApp(context)

            // Initialize Firebase Auth
            mFirebaseAuth = FirebaseAuth.getInstance()

        } ?: return
    }


    /**
     * Called from outside the fragment when the connection returns. It re-enables the fields and
     * recomputes the button from their contents.
     */
    fun isConnected() {
        toggleControls(true)
        toggleSignupButton()
    }

    /**
     * Locks the fields and forces the button off. The loader is left as it is.
     */
    fun isDisconnected() {
        toggleControls(false)
        requireView().findViewById<Button>(R.id.bt_create_account).isEnabled = false
    }

    /**
     * Loading clears any status message and locks the form; Render unlocks it, which also
     * re-checks the button, and then handles the specific result.
     */
    private fun updateUI(renderState: ScreenState<SignUpScreenState>) {
        when (renderState) {
            is ScreenState.Loading -> {
                (activity as? AccessActivity)?.hideStatus()
                toggleControls(false)
            }

            is ScreenState.Render -> {
                toggleControls(true)
                renderScreenState(renderState.renderState)
            }
        }
    }

    /**
     * States not matched here fall to the empty else branch and change nothing beyond the unlock
     * already done in updateUI.
     */
    private fun renderScreenState(renderState: SignUpScreenState) {
        when (renderState) {
            is SignUpScreenState.UserRegistered -> {
                (activity as? AccessActivity)?.let { accessActivity ->
                    App.firebaseAnalytics?.logEvent("register", Bundle().apply { putString("network", "email") })
                    accessActivity.hideLoader()
                    // The second argument, true, is passed only on this path after registration;
                    // the 409 and login-instead paths use the default.
                    accessActivity.loadFragment(EmailLoginFragment.newInstance(
                        requireView().findViewById<EditText>(R.id.et_email)?.text.toString(), true), "loginFragment")
                    // Builds a StyledDialog from the success title, text and button label.
                    val dialog = StyledDialog(requireActivity(), 2, getString(R.string.signup_success_dialog_title), getString(R.string.signup_success_dialog_text), getString(R.string.got_it))
                }
            }

            is SignUpScreenState.UserGoogleSignUp -> {
                // The toast greets the user by the first name from the returned account.
                Toast.makeText(
                    context,
                    getString(R.string.login_success, renderState.userAccount.firstname),
                    Toast.LENGTH_LONG
                ).show()
                val intent = ActivityHome.newIntent(requireContext()).apply {
                    // CLEAR_TOP together with NEW_TASK makes home the top of the task, so Back
                    // does not return to this form.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }
            else -> {}
        }
    }

    private fun handleErrors(failure: Failure) {
        // Every failure disables the inputs first. NullResult, 400 and 401 turn them back on, as do
        // the 409 dialog's dismissal, a later Render state or isConnected.
        toggleControls(false)

        // Failure types other than the three matched leave the inputs disabled, and the loader and
        // status unchanged.
        when (failure) {
            is Failure.NullResult -> {
                toggleControls(true)
                (activity as? AccessActivity)?.hideLoader()
                (activity as? AccessActivity)?.showStatus(getString(R.string.username_null))
            }
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.ServerErrorCode -> handleErrorCodes(failure)
            else -> {}
        }
    }

    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        // Codes other than 400, 401 and 409 match no branch, so the form stays locked and the
        // loader stays up until a later state or isConnected.
        when (errorCode.code) {
            400 -> {
                toggleControls(true)
                (activity as? AccessActivity)?.hideLoader()
                (activity as? AccessActivity)?.showStatus(getString(R.string.signup_400_error))
            }
            401 -> {
                toggleControls(true)
                (activity as? AccessActivity)?.hideLoader()
                (activity as? AccessActivity)?.showStatus(getString(R.string.signup_400_error))
            }
            409 -> {
                // The dismiss listener runs after either button and after a cancel, so this flag
                // records whether the positive button started the dismissal.
                var userChosePositive = false
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(getString(R.string.signup_401_error_dialog_title))
                builder.setMessage(getText(R.string.signup_401_error_dialog_message))
                builder.setPositiveButton(getString(R.string.log_in)) { dialog, _ ->
                    userChosePositive = true
                    dialog.dismiss()
                }
                builder.setNegativeButton(getString(R.string.go_back)) { dialog, _ ->
                    dialog.dismiss()
                }
                // Runs for every way the dialog closes: it unlocks the form and hides the loader
                // each time, and opens login with the current email only after the positive
                // button.
                builder.setOnDismissListener {
                    toggleControls(true)
                    (activity as? AccessActivity)?.hideLoader()

                    if (userChosePositive) {
                        (activity as? AccessActivity)?.let { accessActivity ->
                            accessActivity.loadFragment(
                                EmailLoginFragment.newInstance(requireView().findViewById<EditText>(R.id.et_email)?.text?.toString() ?: String.empty()
                            ),
                                "loginFragment"
                            )
                        }
                    }
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Enabling hands the button back to validation instead of switching it on; disabling forces it
     * off no matter what the fields contain.
     */
    private fun toggleControls(isEnabled: Boolean) {
        requireView().findViewById<EditText>(R.id.et_first_name)?.isEnabled = isEnabled
        requireView().findViewById<EditText>(R.id.et_last_name)?.isEnabled = isEnabled
        requireView().findViewById<EditText>(R.id.et_email)?.isEnabled = isEnabled

        if (isEnabled) toggleSignupButton()
        else {
            requireView().findViewById<Button>(R.id.bt_create_account)?.isEnabled = isEnabled
        }
    }

    /**
     * The button is on only when the first name passes humanName and the email passes email; when
     * the name fails, the email is not checked and the button stays off.
     */
    private fun toggleSignupButton() {
        val firstName = requireView().findViewById<EditText>(R.id.et_first_name)?.text.toString()
        val btButton = requireView().findViewById<Button>(R.id.bt_create_account)

        var isEnabled = false

        if (ValidateInput.humanName(firstName))
            isEnabled = ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email)?.text.toString())

        btButton?.isEnabled = isEnabled
    }

    companion object {

        /**
         * Public tag that callers can use when adding this fragment.
         */
        const val ARG_TAG = "signupFragment"

        private const val KEY_EMAIL = "emailAddress"

        /**
         * With the default empty email, onCreate reads back an empty string and configureUI skips
         * the prefill.
         */
        fun newInstance(emailAddressFromLogin: String = String.empty()): SignUpFragment =
            SignUpFragment().apply {
                arguments = Bundle().apply { putString(KEY_EMAIL, emailAddressFromLogin) }
            }
    }
}
