/*
 * Runs the sign-in entry screen: it shows the terms list from the view model, counts which term
 * switches are on, and lets Google, Facebook and email sign-up go ahead only when that count
 * equals the number of terms. onViewCreated wires the observers first and then the listeners, and
 * configureUI asks the view model for the terms. The ShowTerms render state then stores
 * termsFinalities and builds an adapter whose callbacks, onClickSwitch and onClickTerm, update the
 * counter and open text dialogs. Google results come back through the launcher registered in
 * onCreate, and Facebook results come back through callbackManager; both are passed to the view
 * model. The view model's state, failure and navigation streams then drive the loader, the error
 * messages and moving on to home or onboarding, while toggleControls turns the buttons off during
 * work and back on after failures or cancels.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.EventObserver
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.core.extensions.bounceOnce
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.presentation.access.login.EmailLoginFragment
import org.drasalix.myopia.kotlin.presentation.access.signup.SignUpFragment
import org.drasalix.myopia.kotlin.presentation.adapters.TermsRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.dialogs.LongTextDialog
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.onboarding.ActivityOnboarding

/**
 * Implements FacebookCallback so that both the official LoginButton and the LoginManager calls on
 * the styled button report to onSuccess, onCancel and onError through callbackManager.
 */
class AccessFragment : Fragment(), FacebookCallback<LoginResult> {

    /**
     * Created in onViewCreated after the listeners are set, which is safe because it is read only
     * inside click handlers; only its size is ever passed to the view model.
     */
    lateinit var mArrayTerms: ArrayList<Int>
    /**
     * Net count of switch toggles from onClickSwitch. It starts at 0, so while the terms list is
     * still empty the gate test 0 == 0 passes.
     */
    private var termSwitchesChecked: Int = 0
    private lateinit var mAdapterTerms: TermsRecyclerAdapter
    private lateinit var mFirebaseAuth: FirebaseAuth
    private lateinit var callbackManager: CallbackManager
    /**
     * Passed to every showStatus call so that dismissing the status bar turns the controls back
     * on.
     */
    private lateinit var onDismissStatusBarDelegate: StatusBar.UserInteractionInterface

    lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Registered in onCreate because registerForActivityResult must be called before the fragment
     * reaches STARTED.
     */
    lateinit var requestGoogleLoginResult: ActivityResultLauncher<Intent>

    private var longTextDialog: LongTextDialog? = null
    private val mViewModel: AccessFragmentViewModel by viewModel()
    private val gso: GoogleSignInOptions by inject()

    /**
     * Column count for the terms GridLayoutManager; with 1 the grid lays out as a single vertical
     * list.
     */
    private var recyclerViewColumns = 1
    /**
     * Stays Terms.empty() until a ShowTerms state arrives, so the gates and onClickTerm work on an
     * empty list before then.
     */
    var termsFinalities = Terms.empty()

    companion object {

        const val ARG_TAG = "accessFragment"
        const val ARG_QUERY = "argQuery"

        // queryLogin is stored under ARG_QUERY even when it is null.
        fun newInstance(queryLogin: String? = null): AccessFragment {
            val fragment = AccessFragment()
            val args = Bundle()
            args.putString(ARG_QUERY, queryLogin)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built once here so the status bar callbacks from handleErrors and onError all share the
        // same re-enable action.
        onDismissStatusBarDelegate = StatusBar.UserInteractionInterface {
            toggleControls(true)
        }

        // Must exist before onViewCreated, which registers the LoginButton with it, and before
        // onActivityResult forwards Facebook results to it.
        callbackManager = CallbackManager.Factory.create()

        // Google sign in not using firebase
        requestGoogleLoginResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK is handled; a cancelled Google picker does nothing, so the
                // controls stay as they were.
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                try {
                    // getResult throws ApiException when sign-in failed; on success the account
                    // goes to googleLogin, and the outcome comes back through the state and
                    // failure observers.
                    mViewModel.googleLogin(task.getResult(ApiException::class.java).account)
                } catch (e: ApiException) {
                    // The toast is the only reaction here; the controls are not toggled.
                    Toast.makeText(
                        activity,
                        getString(R.string.google_signin_failure),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_access, container, false)

    /**
     * Order matters: the observers must exist before configureUI calls showTerms, so the ShowTerms
     * state is caught, and googleSignInClient is set before any Google click can use it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeObservers()
        initListeners()
        configureUI()
        configureSocialLogin()

        mArrayTerms = ArrayList()

    }

    private fun configureUI() {

        requireView().findViewById<ImageView>(R.id.iv_shield)?.let {
            it.bounce(resources.displayMetrics, -1, 750)
        }

        requireView().findViewById<ImageView>(R.id.iv_shield_logo)?.let {
            it.bounce(resources.displayMetrics, -1, 750)
        }

        // The create-account button is enabled right away; toggleControls on the next line then
        // enables it again along with the others.
        requireView().findViewById<ImageView>(R.id.iv_shield_logo)?.isActivated = true
        requireView().findViewById<Button>(R.id.bt_create_account)?.isEnabled = true

        toggleControls(true)
        // The result comes back asynchronously as ShowTerms in renderScreenState, which calls
        // inflateTerms.
        mViewModel.showTerms()
    }

    private fun initListeners() {

        val fbLoginButton = requireView().findViewById<LoginButton>(R.id.bt_facebook_official)
        // The official button's results come back through onActivityResult, then callbackManager,
        // to this fragment's FacebookCallback methods.
        fbLoginButton.registerCallback(callbackManager, this)

        requireView().findViewById<Button>(R.id.bt_google_styled)?.let { button ->
            button.setOnClickListener {
                // The lambda runs only if every term switch is on; otherwise the user gets a toast
                // and the list bounces, and the application type is not changed.
                shouldEnableAcceptButton({
                    App.sharedPreferencesManager.applicationType = ApplicationType.PARENT

                    // Every click refills mArrayTerms with all term ids. The saved count is the
                    // list size after this refill.
                    mArrayTerms.clear()
                    termsFinalities.terms.map { mArrayTerms.add(it.id) }
                    mViewModel.saveNumberOfTerms(mArrayTerms.size)
                    //init intent
                    val signInIntent = googleSignInClient.signInIntent
                    // The result arrives in the callback registered in onCreate.
                    requestGoogleLoginResult.launch(signInIntent)

                }, "google")
            }
        }

        requireView().findViewById<Button>(R.id.bt_facebook_styled)?.let {
            it.setOnClickListener{
                shouldEnableAcceptButton({
                    App.sharedPreferencesManager.applicationType = ApplicationType.PARENT

                    mArrayTerms.clear()
                    termsFinalities.terms.map { mArrayTerms.add(it.id) }
                    mViewModel.saveNumberOfTerms(mArrayTerms.size)
                    // Asks for public_profile and email; the result comes back through
                    // onActivityResult to onSuccess, onCancel or onError.
                    LoginManager.getInstance().logInWithReadPermissions(this, mutableListOf("public_profile","email"))

                }, "facebook")
            }
        }

        requireView().findViewById<Button>(R.id.bt_email_login)?.let { button ->
            button.setOnClickListener {
                // Email login skips the terms gate and only navigates when the host is an
                // AccessActivity.
                App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
                if (activity is AccessActivity) {
                    (activity as AccessActivity).loadFragment(EmailLoginFragment.newInstance(), "loginFragment")
                }
            }
        }

        requireView().findViewById<Button>(R.id.bt_create_account)?.let { button ->
            button.setOnClickListener {

                // Unlike the social buttons, this saves the count before the gate check: with 3
                // terms and 2 switches on, the list stays empty and saveNumberOfTerms(0) runs,
                // then the toast appears.
                mArrayTerms.clear()
                if (termSwitchesChecked == termsFinalities.terms.size) {
                    termsFinalities.terms.map { mArrayTerms.add(it.id) }
                }

                mViewModel.saveNumberOfTerms(mArrayTerms.size)
                shouldEnableAcceptButton({
                    App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
                    if (activity is AccessActivity) {
                        (activity as AccessActivity).loadFragment(SignUpFragment.newInstance(), "signupFragment")
                    }
                }, "email")
            }
        }

        requireView().findViewById<Button>(R.id.bt_child_login)?.let { button ->
            button.setOnClickListener {
                // Child login sets CHILD and hands off to the activity's permission check and QR
                // scan; no terms check applies.
                App.sharedPreferencesManager.applicationType = ApplicationType.CHILD
                if (activity is AccessActivity) {
                    (activity as AccessActivity).checkPermissionsAndQRScan()
                }
            }
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_about_qr)?.let { button ->
            button.setOnClickListener {
                // Builds a StyledDialog with the QR title, explanation and button text, and only
                // when the host is an AccessActivity.
                if (activity is AccessActivity) {
                    (activity as AccessActivity).let { activity ->
                        StyledDialog(
                            activity, 1,
                            getString(R.string.connect_device_qr),
                            getText(R.string.connect_device_qr_explanation),
                            getString(R.string.got_it)
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on every ShowTerms state and replaces the adapter and layout manager each time; the
     * switch counter is kept as it was.
     */
    private fun inflateTerms(terms: Terms) {
        requireView().findViewById<LinearLayout>(R.id.terms_container)?.show()
        requireView().findViewById<RecyclerView>(R.id.rcv_login_terms)?.show()

        // Function references let the adapter report term taps and switch changes back to this
        // fragment.
        mAdapterTerms = TermsRecyclerAdapter(terms, ::onClickTerm, ::onClickSwitch)
        requireView().findViewById<RecyclerView>(R.id.rcv_login_terms)?.adapter =
            mAdapterTerms
        requireView().findViewById<RecyclerView>(R.id.rcv_login_terms)?.layoutManager =
            GridLayoutManager(context, recyclerViewColumns, RecyclerView.VERTICAL, false)
    }

    /**
     * Adds 1 or subtracts 1 for each report; with 3 terms, turning all three on gives 3 and passes
     * the gate, and turning one back off gives 2.
     */
    internal fun onClickSwitch(isChecked: Boolean) {
        if (isChecked) {
            termSwitchesChecked++
        } else {
            termSwitchesChecked--
        }
    }

    /**
     * network only picks the analytics event; "email" matches no branch, so nothing is logged for
     * it before function runs.
     */
    private fun shouldEnableAcceptButton(
        function: () -> Unit,
        network: String
    ) {
        // Needs an exact match with the terms count.
        if (termSwitchesChecked == termsFinalities.terms.size) {

            // log network being used to create/login the account
            // facebook access started or Google access started
            when (network) {
                "google" -> App.firebaseAnalytics?.logEvent("ggle_access_started", Bundle())
                "facebook" -> App.firebaseAnalytics?.logEvent("facebook_access_started", Bundle())
            }

            function()
        } else {
            Toast.makeText(
                context,
                getString(R.string.please_accept_terms_first),
                Toast.LENGTH_LONG
            ).show()

            // Bounces the terms list once to point the user at the switches.
            requireView().findViewById<RecyclerView>(R.id.rcv_login_terms)?.let {
                it.bounceOnce(resources.displayMetrics)
            }
        }
    }

    internal fun onClickTerm(terms: Terms, position: Int) {
        // Positions past the terms list are read from finalities after subtracting the terms count.
        // With 3 terms, position 4 opens finalities[1].
        longTextDialog = if (position < terms.terms.size) {
            // The !! operators throw if a term's name or text is null.
            LongTextDialog.newInstance(
                terms.terms[position].name!!,
                terms.terms[position].terms!!
            )
        } else {
            LongTextDialog.newInstance(
                terms.finalities[position - terms.terms.size].name!!,
                terms.finalities[position - terms.terms.size].text!!
            )
        }
        // Shown on childFragmentManager under one tag, and longTextDialog keeps the latest
        // instance.
        longTextDialog?.show(childFragmentManager, "longTextDialog")
    }

    // ==========================================================
    //                  Social Login Methods
    // ==========================================================
    private fun configureSocialLogin() {
            // If context is null, initializeApp is skipped and mFirebaseAuth stays uninitialized.
            context?.let {
                FirebaseApp.initializeApp(it)
                mFirebaseAuth = FirebaseAuth.getInstance()
            }
    }

    // ==========================================================
    //                  Viewmodel Methods
    // ==========================================================
    private fun initializeObservers() {
        // Built from the options injected by Koin; requireActivity throws if the fragment is not
        // attached.
        googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)

        with(mViewModel) {
            // state and failure use the fragment as lifecycle owner, while navigation uses
            // viewLifecycleOwner wrapped in EventObserver.
            state.observe(this@AccessFragment, Observer(::updateUI))
            failure.observe(this@AccessFragment, Observer(::handleErrors))
            navigation.observe(viewLifecycleOwner, EventObserver(::handleNavigation))
        }
    }

    private fun handleNavigation(event: NavigationScreenState) {
        // Home is started with CLEAR_TOP and NEW_TASK; onboarding below uses CLEAR_TASK and
        // NEW_TASK.
        if (event is NavigationScreenState.NavigateToHomeActivity) {
            // isSocialSignUp holds the network name; only "google" and "facebook" log a login
            // event.
            when (event.isSocialSignUp) {
                "google" -> App.firebaseAnalytics?.logEvent("login", Bundle().apply {
                    putString("network", "google")
                })
                "facebook" -> App.firebaseAnalytics?.logEvent("login", Bundle().apply {
                    putString("network", "facebook")
                })
            }
            ActivityHome.newIntent(requireContext()).apply { this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK }.also {
                startActivity(it)
            }
        } else if (event is NavigationScreenState.NavigateToWowVisualTest) {
            // The register event logs event.isSocialSignUp as the network, whatever its value.
            App.firebaseAnalytics?.logEvent("register", Bundle().apply {
                putString("network", event.isSocialSignUp)
            })

            if (activity is AccessActivity) {
                (activity as AccessActivity).let { activity ->
                    ActivityOnboarding.newIntent(activity).apply { this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK }?.also {
                        startActivity(it)
                    }
                }
            }
        }
    }

    /**
     * Loading shows the loader and turns the controls off; Render hides the loader but leaves
     * turning them back on to later code paths.
     */
    private fun updateUI(screenState: ScreenState<AccessFragmentScreenState>) {
        when (screenState) {
            is ScreenState.Loading -> {
                (activity as? AccessActivity)?.showLoader()
                toggleControls(false)
            }
            is ScreenState.Render -> {

                (activity as? AccessActivity)?.hideLoader()

                renderScreenState(screenState.renderState)
            }
        }
    }

    private fun renderScreenState(screenState: AccessFragmentScreenState) {
        when (screenState) {
            is AccessFragmentScreenState.ShowUser -> {
                // Shows a success toast with the user's first name.
                Toast.makeText(
                    context,
                    getString(R.string.login_success, screenState.userAccount.firstname),
                    Toast.LENGTH_LONG
                ).show()
            }

            is AccessFragmentScreenState.ShowTerms -> {
                // Stored before inflateTerms so the gates and onClickTerm use the same list as the
                // adapter.
                termsFinalities = screenState.terms
                inflateTerms(termsFinalities)
                App.firebaseAnalytics?.logEvent("show_terms", Bundle())
            }
        }
    }

    /**
     * Always hides the loader first; NetworkConnection leaves the controls as they are, and every
     * other branch turns them back on and shows a status message.
     */
    private fun handleErrors(failure: Failure) {

        (activity as? AccessActivity)?.hideLoader()

        when (failure) {
            is Failure.NullResult -> {
                toggleControls(true)
                (activity as? AccessActivity)?.showStatus(getString(R.string.username_null), onDismissStatusBarDelegate)
            }

            is Failure.NetworkConnection -> {
                // do nothing
            }

            is Failure.ServerErrorCode -> {
                toggleControls(true)
                // Codes 400, 401, 403 and 500 each get their own message; any other code gets the
                // generic error.
                when (failure.code) {
                    400 -> {
                        (activity as? AccessActivity)?.showStatus(getString(R.string.fb_login_401), onDismissStatusBarDelegate)
                    }

                    401 -> {
                        (activity as? AccessActivity)?.showStatus(getString(R.string.login_401_error), onDismissStatusBarDelegate)
                    }
                    403 -> {
                        (activity as? AccessActivity)?.showStatus(getString(R.string.login_403_error), onDismissStatusBarDelegate)
                    }
                    500 -> {
                        (activity as? AccessActivity)?.showStatus(getString(R.string.serverBusy), onDismissStatusBarDelegate)
                    }
                    else -> {
                        (activity as? AccessActivity)?.showStatus(getString(R.string.generic_error), onDismissStatusBarDelegate)
                    }
                }
            }
            is Failure.CreateProfileFailure -> {
                toggleControls(true)
                (activity as? AccessActivity)?.showStatus(getString(R.string.signup_error_profile_creation), onDismissStatusBarDelegate)
            }
            else -> {
                toggleControls(true)
                (activity as? AccessActivity)?.showStatus(getString(R.string.generic_error), onDismissStatusBarDelegate)
            }
        }
    }

    /**
     * Public hooks that turn all controls on or off.
     */
    fun isConnected() {
        toggleControls(true)
    }

    fun isDisconnected() {
        toggleControls(false)
    }

    /**
     * requireView throws if the fragment has no view, so this may only run while the view exists;
     * each lookup is null-safe.
     */
    private fun toggleControls(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.bt_create_account)?.isEnabled = enabled
        requireView().findViewById<Button>(R.id.bt_google_styled)?.isEnabled = enabled
        requireView().findViewById<Button>(R.id.bt_facebook_styled)?.isEnabled = enabled
        requireView().findViewById<Button>(R.id.bt_email_login)?.isEnabled = enabled
        requireView().findViewById<Button>(R.id.bt_child_login)?.isEnabled = enabled
        requireView().findViewById<RecyclerView>(R.id.rcv_login_terms)?.let {
            it.isEnabled = enabled
        }
    }

    /**
     * Facebook login results arrive here and are passed to callbackManager. That dispatches to
     * onSuccess, onCancel or onError. Controls are disabled first; after onSuccess they stay
     * disabled until a state or failure re-enables them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        toggleControls(false)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    // ==========================================================
    //                  OnTermsDismissedListener
    // ==========================================================

    fun onTermsAccepted(termsStatus: JSONArray, finalitiesStatus: JSONArray, promotionsAccepted: String) {
        (activity as? AccessActivity)?.showLoader()
        // Both view model calls need uAccount to be non-null; acceptTerms is sent with user.code
        // before handleUser runs.
        toggleControls(false)
        mViewModel.uAccount?.let { user -> mViewModel.acceptTerms(termsStatus, finalitiesStatus, promotionsAccepted, user.code) }
        mViewModel.uAccount?.let { user -> mViewModel.handleUser(user) }
    }

    fun onTermsDismissed() {
        // Only a toast; the controls are not changed.
        Toast.makeText(context, getString(R.string.must_accept_terms_and_conditions), Toast.LENGTH_LONG).show()
    }

    // ==========================================================
    //                       Facebook
    // ==========================================================

    override fun onSuccess(result: LoginResult) {
        // The access token goes to the view model, which reports back through the observers.
        mViewModel.facebookLogin(result.accessToken)
    }

    override fun onCancel() {
        // A cancel turns the controls back on straight away, since onActivityResult turned them
        // off.
        toggleControls(true)
    }

    override fun onError(error: FacebookException) {
        // toggleControls runs when the message is null, or when the let block gives null, for
        // example when the host is not an AccessActivity; otherwise dismissing the status bar
        // turns the controls back on.
        error.message?.let { message ->
            (activity as? AccessActivity)?.showStatus(message, onDismissStatusBarDelegate)
        } ?: toggleControls(true)
    }

}
