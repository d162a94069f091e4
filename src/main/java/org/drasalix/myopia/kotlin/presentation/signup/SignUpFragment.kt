/*
 * Runs a sign-up screen. Text watchers on the name and email fields, plus click listeners on two
 * terms switches, keep the create-account button enabled only while the form validates. Pressing
 * the button opens a confirmation dialog, and confirming it shows the host's loader and sends the
 * first name, an empty last name, the email and a country code to the view model. The view model's
 * state LiveData drives updateUI: after an email registration it moves to login, and after a
 * Google sign-up it opens the home screen. Its failure LiveData drives handleErrors. Every view
 * lookup goes through requireView, so these handlers need a created view.
 */
package org.drasalix.myopia.kotlin.presentation.signup

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessInterface
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.login.LoginFragment

class SignUpFragment : Fragment() {

    companion object {
        const val ARG_TAG = "signupFragment"

        /**
         * Builds the fragment with an empty arguments bundle.
         */
        fun newInstance(): SignUpFragment {
            val fragment = SignUpFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Resolved lazily through Koin; its state and failure streams are observed in initStates.
     */
    internal val mViewModel: SignUpFragmentViewModel by viewModel()
    private val gso: GoogleSignInOptions by inject()
    /**
     * Assigned in initStates from the injected options, so reading it before onViewCreated throws.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Assigned only when configureSocialLogin finds a context; otherwise it stays uninitialized.
     */
    private lateinit var mFirebaseAuth: FirebaseAuth

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_access_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers and the initial button state are set up before configureUI attaches the input
        // listeners.
        initStates()
        configureUI()
        configureSocialLogin()
    }

    private fun initStates() {
        googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)

        // Binding to viewLifecycleOwner stops delivery when the view is destroyed and avoids
        // duplicate observers when the view is recreated.
        mViewModel.state.observe(viewLifecycleOwner, Observer(this::updateUI))
        mViewModel.failure.observe(viewLifecycleOwner, Observer(this::handleErrors))

        // Sets the button from whatever the fields and switches hold before any listener fires.
        toggleSignupButton()
    }

    private fun configureUI() {
        requireView().findViewById<Button>(R.id.bt_create_account)?.apply {
            setOnClickListener {
                val builder = AlertDialog.Builder(requireContext())

                builder.setTitle(getString(R.string.signup_confirm_dialog_title))
                // The email field's current text is substituted into the dialog message's format
                // string.
                builder.setMessage(String.format(getString(R.string.signup_confirm_dialog_text), requireView().findViewById<EditText>(R.id.et_email).text.toString()))

                // The confirm action runs only when the host is an AccessActivity; with any other
                // host, no sign-up request is sent.
                builder.setPositiveButton(getString(R.string.confirm),
                    DialogInterface.OnClickListener { dialog, _ ->
                        (lifecycleActivity as? AccessActivity)?.let {
                            it.showLoader()

                            // The last name is always sent as an empty string, because its field
                            // is hidden below.
                            mViewModel.signUp(
                                requireView().findViewById<EditText>(R.id.et_first_name).text.toString(),
                                "",
                                requireView().findViewById<EditText>(R.id.et_email).text.toString(),
                                it.getCountryCode()
                            )

                            dialog.dismiss()
                        }
                    })

                builder.setNegativeButton(getString(R.string.go_back)) { dialog, _ ->
                    dialog.dismiss()
                }

                val alertDialog = builder.create()
                alertDialog.show()
            }
        }

        requireView().findViewById<EditText>(R.id.et_first_name)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Every keystroke re-reads the field and re-runs validation for the whole form.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val firstName = requireView().findViewById<EditText>(R.id.et_first_name)?.text.toString()

                    // The invalid marker is updated only while the field has focus, so text set
                    // while it is unfocused does not flag it.
                    if (requireView().findViewById<EditText>(R.id.et_first_name)?.hasFocus() == true) {
                        // isActivated is true when the name fails humanName, so the activated
                        // style marks invalid input.
                        requireView().findViewById<EditText>(R.id.et_first_name)?.isActivated = !ValidateInput.humanName(firstName)
                    }

                    toggleSignupButton()
                }
            })
        }

        // The field is hidden, but its watcher below is still attached. toggleSignupButton does
        // not read it, so it never affects the button.
        requireView().findViewById<EditText>(R.id.et_last_name)?.visibility = View.GONE

        requireView().findViewById<EditText>(R.id.et_last_name)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val lastName = requireView().findViewById<EditText>(R.id.et_last_name)?.text.toString()

                    if (requireView().findViewById<EditText>(R.id.et_last_name)?.hasFocus() == true) {
                        requireView().findViewById<EditText>(R.id.et_last_name)?.isActivated = !ValidateInput.humanName(lastName)
                    }

                    toggleSignupButton()
                }
            })
        }

        requireView().findViewById<EditText>(R.id.et_email)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val email = requireView().findViewById<EditText>(R.id.et_email)?.text.toString()

                    if (requireView().findViewById<EditText>(R.id.et_email)?.hasFocus() == true) {
                        // Same focus rule as the name fields; isActivated turns true when
                        // ValidateInput.email rejects the text.
                        requireView().findViewById<EditText>(R.id.et_email)?.isActivated = !ValidateInput.email(email)
                    }

                    toggleSignupButton()
                }
            })
        }

        // Click listeners fire on user taps, so a switch changed from code does not re-evaluate
        // the button.
        requireView().findViewById<SwitchMaterial>(R.id.cb_terms_a)?.setOnClickListener {
            toggleSignupButton()
        }

        requireView().findViewById<SwitchMaterial>(R.id.cb_terms_b)?.setOnClickListener {
            toggleSignupButton()
        }

        (lifecycleActivity as AccessActivity).toogleBackArrow(true)
    }

    /**
     * Initializes Firebase with the fragment's context before fetching the auth instance; with no
     * context, neither step runs.
     */
    private fun configureSocialLogin() {
        context?.let {
            FirebaseApp.initializeApp(it)

            mFirebaseAuth = FirebaseAuth.getInstance()
        }
    }

    /**
     * Re-enables the fields, but the button still follows validation rather than being forced on.
     */
    fun isConnected() {
        toggleControls(true)
        toggleSignupButton()
    }

    /**
     * Used for NetworkConnection failures; it locks the fields and the button until isConnected is
     * called.
     */
    fun isDisconnected() {
        toggleControls(false)
        requireView().findViewById<Button>(R.id.bt_create_account).apply {
            isEnabled = false
        }
    }

    /**************************** States **************************** */
    private fun updateUI(screenState: ScreenState<SignUpScreenState>?) {
        // A null state or any other state type matches no branch and changes nothing.
        when (screenState) {
            is ScreenState.Loading -> {
                (lifecycleActivity as? AccessActivity)?.hideStatus()
                toggleControls(false)
            }
            is ScreenState.Render -> {
                toggleControls(true)
                // Controls are unlocked before rendering so the button reflects the current
                // validation.
                renderScreenState(screenState.renderState)
            }
        }
    }

    private fun renderScreenState(screenState: SignUpScreenState) {
        // Both outcomes leave this screen: a registration goes to login, and a Google sign-up
        // starts the home activity.
        when (screenState) {
            is SignUpScreenState.UserRegistered -> {
                (lifecycleActivity as? AccessActivity)?.let { ac ->
                    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(ac)
                    // Analytics parameter for the "register" event, recording email as the sign-up
                    // network.
                    val bundle = Bundle().apply {
                        putString("network", "email")
                    }
                    mFirebaseAnalytics.logEvent("register", bundle)

                    ac.hideLoader()

                    // The login fragment is given the email just used so the user need not retype
                    // it.
                    ac.loadFragment(LoginFragment.newInstance(
                        requireView().findViewById<EditText>(R.id.et_email)?.text.toString()
                    ), "loginFragment")

                    StyledDialog(
                        requireActivity(),
                        2,
                        getString(R.string.signup_success_dialog_title),
                        getString(R.string.signup_success_dialog_text),
                        getString(R.string.got_it)
                    )
                }
            }
            is SignUpScreenState.UserGoogleSignUp -> {
                // Greets the user with the first name from the returned user account.
                Toast.makeText(context,
                        getString(R.string.login_success, screenState.userAccount.firstname),
                        Toast.LENGTH_LONG
                ).show()

                startActivity(
                    ActivityHome.newInstance(requireContext()).apply {
                        // CLEAR_TOP together with NEW_TASK starts the home activity as a new task
                        // entry, clearing activities above an existing instance.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                )
            }
        }
    }

    /**************************** Errors **************************** */
    private fun handleErrors(failure: Failure?) {
        // Controls are locked for every failure. A null result, 400 or 401 unlocks them at once;
        // the 409 dialog unlocks them in its dismiss listener.
        toggleControls(false)
        // A null failure, or any failure type not listed here, leaves the controls locked and the
        // loader untouched.
        when (failure) {
            is Failure.NullResult -> {
                (lifecycleActivity as? AccessActivity)?.showStatus(getString(R.string.username_null))
                (lifecycleActivity as? AccessActivity)?.hideLoader()
                toggleControls(true)
            }
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.ServerErrorCode -> handleErrorCodes(failure)
        }
    }

    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        // 400 and 401 show the same status text. Any other code leaves the controls locked and the
        // loader showing.
        when (errorCode.code) {
            400 -> {
                (lifecycleActivity as? AccessActivity)?.showStatus(getString(R.string.signup_400_error))
                (lifecycleActivity as? AccessActivity)?.hideLoader()
                toggleControls(true)
            }
            401 -> {
                (lifecycleActivity as? AccessActivity)?.showStatus(getString(R.string.signup_400_error))
                (lifecycleActivity as? AccessActivity)?.hideLoader()
                toggleControls(true)
            }
            409 -> {
                val builder = AlertDialog.Builder(requireContext())
                // Captured by the button lambdas to carry the user's choice into the dismiss
                // listener, which runs for every way the dialog closes.
                var userChosePositive = false

                builder.setTitle(getString(R.string.signup_401_error_dialog_title))
                builder.setMessage(getText(R.string.signup_401_error_dialog_message))

                builder.setPositiveButton(getString(R.string.log_in),
                    DialogInterface.OnClickListener { dialog, _ ->
                        userChosePositive = true

                        dialog.dismiss()
                    })

                builder.setNegativeButton(getString(R.string.go_back)) { dialog, _ ->
                    dialog.dismiss()
                }

                // Runs after either button, a back press or an outside tap, so the controls are
                // always unlocked and the loader hidden. Only the log-in choice navigates.
                builder.setOnDismissListener {
                    toggleControls(true)
                    (lifecycleActivity as? AccessActivity)?.hideLoader()

                    // Stores the entered email on the activity before opening a login fragment
                    // created without arguments.
                    if (userChosePositive) {
                        (lifecycleActivity as? AccessActivity)?.setUserEmailAddressFromSignup(
                            requireView().findViewById<EditText>(R.id.et_email).text.toString()
                        )

                        (lifecycleActivity as? AccessInterface)?.loadFragment(LoginFragment.newInstance(), "loginFragment")
                    }
                }

                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

    /**************************** UI **************************** */
    private fun toggleControls(isEnabled: Boolean) {
        // The hidden last-name field is toggled along with the visible ones.
        requireView().findViewById<EditText>(R.id.et_first_name)?.isEnabled = isEnabled
        requireView().findViewById<EditText>(R.id.et_last_name)?.isEnabled = isEnabled
        requireView().findViewById<EditText>(R.id.et_email)?.isEnabled = isEnabled

        // Enabling recomputes the button from validation; disabling forces it off whatever the
        // input is.
        if (isEnabled) {
            toggleSignupButton()
        } else {
            requireView().findViewById<Button>(R.id.bt_create_account)?.isEnabled = isEnabled
        }
    }

    /**
     * The button is enabled only when the first name passes humanName, the email passes
     * ValidateInput.email and both terms switches are on. Last name is not read.
     */
    private fun toggleSignupButton() {
        // The first-name check runs first, and the && chain below skips the remaining lookups once
        // a check fails.
        val isActive =
            ValidateInput.humanName(
                requireView().findViewById<EditText>(R.id.et_first_name)?.text.toString())

        requireView().findViewById<Button>(R.id.bt_create_account)?.apply {
            // A missing switch counts as unchecked, because null == true is false.
            isEnabled = isActive &&
                    ValidateInput.email(requireView().findViewById<EditText>(R.id.et_email)?.text.toString()) &&
                    requireView().findViewById<SwitchMaterial>(R.id.cb_terms_a)?.isChecked == true &&
                    requireView().findViewById<SwitchMaterial>(R.id.cb_terms_b)?.isChecked == true
        }
    }

    /**************************** Social **************************** */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 101 is handled; results for any other code are ignored.
        if (requestCode == 101) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            try {
                // getResult throws ApiException when sign-in failed, which is caught below to show
                // a status message.
                val account = task.getResult(ApiException::class.java)
                signInSocial(account!!)
            } catch (e: ApiException) {
                (lifecycleActivity as? AccessActivity)?.showStatus(getString(R.string.google_signin_failure))
            }
        }
    }

    /**
     * Sends the account inside the Google sign-in result to the view model, but only while the
     * fragment has a context.
     */
    private fun signInSocial(acct: GoogleSignInAccount) {
        context?.let {
            mViewModel.googleLogin(acct.account)
        }
    }

}
