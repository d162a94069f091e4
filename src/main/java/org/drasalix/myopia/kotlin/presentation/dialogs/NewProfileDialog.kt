/*
 * Collects a new child profile (name, date of birth, gender, parents survey answer and an optional
 * avatar) in a dialog and passes it to NewProfileDialogViewModel for creation. onViewCreated
 * registers observers, builds the date picker and attaches input listeners. Each edit re-runs
 * toggleSaveButton, which enables the add button only when all four required fields validate.
 * Pressing add writes the avatar bitmap to the cache directory and calls createNewProfile. Results
 * come back through the view model's state stream to updateUI and through its failure stream to
 * handleErrors, which tell the host captured in onAttach about success or about the failures that
 * close the dialog.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.IOException
import java.util.Calendar

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.default
import org.drasalix.myopia.kotlin.core.extensions.validateSpinnerSelection
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2
import org.drasalix.myopia.kotlin.domain.uc.profile.RequireFields
import org.drasalix.myopia.kotlin.presentation.adapters.DropdownMenuAdapter
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.utils.Notifications
import org.drasalix.myopia.kotlin.utils.TranslateTextType
import org.drasalix.myopia.kotlin.utils.UtilsTranslator

/**
 * Implements OnDateSetListener so that the date picker built in configureUI reports its choice to
 * onDateSet.
 */
class NewProfileDialog : DialogFragment, DatePickerDialog.OnDateSetListener {

    companion object {
        const val ARG_TAG = "newProfileDialog"
    }

    /**
     * Listener of the host, set in onAttach
     */
    private var mListenerCreate: OnCreateProfile? = null

    private val mDialogViewModel: NewProfileDialogViewModel by viewModel()

    /**
     * Created in configureUI, which runs from onViewCreated, so any click listener that uses it
     * may only fire after the view exists.
     */
    private lateinit var dpd: DatePickerDialog

    /**
     * Reassigned by each adapter created in renderUtils; after that method it refers to the survey
     * adapter, while each spinner keeps the adapter it was given.
     */
    private lateinit var spinnerAdapter: DropdownMenuAdapter

    /**
     * Stay false until the user presses on the matching spinner. This keeps the item-selected
     * callbacks that fire when an adapter is set from marking an untouched spinner as invalid.
     */
    private var genderSpinnerTouched: Boolean = false
    private var parentsSurveySpinnerTouched: Boolean = false

    /**
     * Optional callbacks given at construction and copied into the view model in onViewCreated.
     */
    private val onCreateProfileSuccess: ((profileCreated: Profile, dialog: Dialog) -> Unit)?
    private val onCreateProfileFailure: (() -> Unit)?

    constructor() : this(null)

    /**
     * The no-argument constructor delegates here with both callbacks null, and either callback may
     * be omitted.
     */
    constructor(onCreateProfileSuccess: ((profileCreated: Profile, dialog: Dialog) -> Unit)? = null,
                onCreateProfileFailure: (() -> Unit)? = null){
        this.onCreateProfileSuccess = onCreateProfileSuccess
        this.onCreateProfileFailure = onCreateProfileFailure
    }

    /**
     * Generic listener
     */
    interface OnCreateProfile {
        /**
         * Implemented by the host activity. The dialog is passed through so that the host can act
         * on it after a profile is created.
         */
        fun onCreateProfile(profileCreated: Profile, dialog: Dialog?)
        fun onCreateProfileFailure()
    }

    /*** Override methods ***/

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle has to run here, before the framework builds the Dialog, for the theme to
        // apply.
        super.onCreate(savedInstanceState)
        App.firebaseAnalytics?.logEvent("dialog_new_profile", Bundle())
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth) //Dialog theme without action bar
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs on every view creation. renderUtils fills the spinners when a ShowUserUtils state
        // arrives through the observer registered in initStates.
        mDialogViewModel.utils()
        // Clearing the window background lets the inflated layout's own shape show without the
        // default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //Specify a transparent background
        return inflater.inflate(R.layout.dialog_add_profile, container, false) //Inflate the dialog_add_profile layout and use it as the UI for this dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered first so that states emitted while the listeners are being
        // wired are not missed. The ordering of the last two lines matters too: a callback is
        // copied only when it is non-null, so a null argument leaves whatever the view model
        // already holds.
        initStates()
        configureUI()
        configureListeners()
        onCreateProfileSuccess?.let{ mDialogViewModel.onProfileSuccess = it }
        onCreateProfileFailure?.let{ mDialogViewModel.onProfileFailure = it }
    }

    private fun initStates() {
        // Both observers are bound to the fragment's own lifecycle rather than to the view's
        // lifecycle.
        mDialogViewModel.state.observe(this, ::updateUI)
        mDialogViewModel.failure.observe(this, ::handleErrors)
    }

    private fun configureUI() {
        // Runs with empty fields, so toggleSaveButton inside hideLoader starts the add button
        // disabled.
        hideLoader()

        // Init DatePicker, 30 years back from today
        val now = Calendar.getInstance() // Get Current Date
        // The picker opens on the same day and month 30 years before today. Choosing that date
        // passes the year check in onDateSet.
        now.add(Calendar.YEAR, -30)
        dpd = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        dpd.version = DatePickerDialog.Version.VERSION_1
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Checks the year lies within the last 100 years
        val calendar = Calendar.getInstance()
        // Both bounds are strict. Only years from 99 years ago up to last year are accepted, so a
        // date in the current year, or one exactly 100 years back, is rejected. The check covers
        // the year only, not month or day.
        if (year < calendar.get(Calendar.YEAR) && year > calendar.get(Calendar.YEAR) - 100) {
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, monthOfYear)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The text is stored in Localization.DATE_API format, which is the string later sent
            // as the date of birth. Clearing isActivated removes the invalid mark.
            requireView().findViewById<TextView>(R.id.tv_dob)?.text = Localization.DATE_API.format(calendar.time)
            requireView().findViewById<TextView>(R.id.tv_dob)?.isActivated = false
        } else {
            // A rejected pick marks the field invalid but keeps any earlier text. The non-empty
            // check in toggleSaveButton can therefore still pass on a previously accepted date.
            Toast.makeText(requireContext(), getString(R.string.date_of_birth_error), Toast.LENGTH_LONG).show()
            requireView().findViewById<TextView>(R.id.tv_dob)?.isActivated = true
        }
        toggleSaveButton()
    }

    private fun configureListeners() {
        // Add profile button listener
        requireView().findViewById<Button>(R.id.bt_add_profile)?.setOnClickListener {
            // The bitmap is read from the avatar view on every press, whether or not the user
            // picked an image.
            val bmpAvatar = requireView().findViewById<UserAvatar>(R.id.ua_avatar).bitmap
            var avatarImagePath = ""

            // The bitmap is always written when present. Its path is kept only if a gallery image
            // was set, so a default avatar yields an empty path.
            bmpAvatar?.let {
                // Save the avatar image file
                val folder = requireContext().cacheDir
                // An IOException leaves avatarImagePath empty and creation continues.
                try {
                    val fileToSave = mDialogViewModel.bitmapToFile(bmpAvatar, folder)
                    if (mDialogViewModel.isAvatarSet){
                        avatarImagePath = fileToSave.path!!
                    }
                } catch (e: IOException) {
                    // Not written: the profile is created without the avatar.
                    e.printStackTrace()
                }
            }

            // All values are read as they appear on screen; validation against them happens in the
            // view model. Spinner selections are cast to Field and may be null.
            val childName = requireView().findViewById<EditText>(R.id.et_name)?.text.toString()
            val childDateOfBirth = requireView().findViewById<TextView>(R.id.tv_dob)?.text.toString()
            val childGender = (requireView().findViewById<Spinner>(R.id.sp_gender)?.selectedItem as Field?)
            val parentsSurvey = (requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.selectedItem as Field?)

            mDialogViewModel.createNewProfile(childName, avatarImagePath, childDateOfBirth,
                    childGender, parentsSurvey)
        }

        // Close button listener
        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            dismiss()
        }

        // Open Calendar on: DOB field or Calendar Button
        val clickListenerDOB =  View.OnClickListener {
            // Guards against showing the same picker instance twice when clicks arrive before it
            // is attached.
            if (!dpd.isAdded) {
                dpd.show(parentFragmentManager, "DatePickerDialog")
            }
        }
        requireView().findViewById<ButtonCircular>(R.id.bt_calendar)?.setOnClickListener(clickListenerDOB)
        requireView().findViewById<TextView>(R.id.tv_dob)?.setOnClickListener(clickListenerDOB)

        // Child name field listener
        requireView().findViewById<EditText>(R.id.et_name)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {

            }

            // Validation marks appear only while the name field has focus, so text set while the
            // field is unfocused is not flagged. The save button state is still recomputed on
            // every change.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
                val fullName = requireView().findViewById<EditText>(R.id.et_name).text.toString()
                if (requireView().findViewById<EditText>(R.id.et_name).hasFocus()) {
                    requireView().findViewById<EditText>(R.id.et_name)?.isActivated = !ValidateInput.humanName(fullName)
                }
                toggleSaveButton()
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        // Child gender spinner listener
        requireView().findViewById<Spinner>(R.id.sp_gender)?.setOnTouchListener { view, event ->
            if (event != null) {
                // ACTION_DOWN records that the user interacted with the spinner. ACTION_UP calls
                // performClick for accessibility.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        genderSpinnerTouched = true
                    }
                    MotionEvent.ACTION_UP -> {
                        view.performClick()
                    }
                }
            }
            // Returning the spinner's own handling keeps its normal touch behaviour, such as
            // opening the dropdown.
            view?.onTouchEvent(event) ?: true
        }
        requireView().findViewById<Spinner>(R.id.sp_gender)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // Before the first touch, only the save button state is updated and the spinner is
                // not marked. isActivated flags the placeholder as invalid.
                if (genderSpinnerTouched) {
                    requireView().findViewById<Spinner>(R.id.sp_gender)?.let{
                        it.isActivated = !it.validateSpinnerSelection(getString(R.string.choose_one))
                    }
                }
                toggleSaveButton()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
                if (genderSpinnerTouched) {
                    requireView().findViewById<Spinner>(R.id.sp_gender)?.let{
                        it.isActivated = !it.validateSpinnerSelection(getString(R.string.choose_one))
                    }
                }
                toggleSaveButton()
            }
        }

        // Parents survey spinner listener
        requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.setOnTouchListener { view, event ->
            if (event != null) {
                // Same touch tracking as the gender spinner, here for the survey spinner's flag.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        parentsSurveySpinnerTouched = true
                    }
                    MotionEvent.ACTION_UP -> {
                        view.performClick()
                    }
                }
            }
            view?.onTouchEvent(event) ?: true
        }

        requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The survey spinner shows the invalid mark only after the user has touched it,
                // mirroring the gender spinner.
                if (parentsSurveySpinnerTouched) {
                    requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.let{
                        it.isActivated = !it.validateSpinnerSelection(getString(R.string.choose_one))
                    }
                }
                toggleSaveButton()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
                if (parentsSurveySpinnerTouched) {
                    requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.let{
                        it.isActivated = !it.validateSpinnerSelection(getString(R.string.choose_one))
                    }
                }
                toggleSaveButton()
            }
        }

        //Listener user image for permission request
        val avatarChange = View.OnClickListener {
            // A tap on the avatar enters the permission and gallery flow, which may call itself
            // again once permissions are granted.
            obtainImageFromGalleryOrCamera()
        }
        requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.setClickListener(avatarChange)
    }

    /**
     * Requests both permissions together, even when only one is missing. The answer arrives in the
     * requestCameraAndGalleryPermissions launcher below.
     */
    private fun requestCameraAndGalleryPermissions() {
        requestCameraAndGalleryPermissions.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        )
    }

    /**
     * Main method to get a picture either from the Gallery or the Camera
     */
    private fun obtainImageFromGalleryOrCamera(){
        (activity as? ActivityHome)?.let{ activityHome ->
            if (!PermissionManager.checkCameraPermission(activityHome)
                || !PermissionManager.checkGalleryPermission(activityHome)
            ) {
                // If either check fails, both permissions are requested. Nothing else happens when
                // the host is not an ActivityHome.
                requestCameraAndGalleryPermissions()
            } else {
                // permission already granted
                if (!activityHome.showPickImageAdviceDialog()) {
                    // When showPickImageAdviceDialog returns true, no picker is launched here.
                    // Otherwise a gallery pick for any image type starts, and its result goes to
                    // requestImageFromGallery.
                    val intentFromGallery = Intent(Intent.ACTION_PICK)
                    intentFromGallery.type = "image/*"
                    requestImageFromGallery.launch(intentFromGallery)
                }
            }
        }
    }

    /**
     * Listener for Camera and Gallery permission requests
     */
    private val requestCameraAndGalleryPermissions: ActivityResultLauncher<Array<String>> = this.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted: Map<String, Boolean> ->
        var areAllGranted = true
        // areAllGranted starts true, so the flow continues only if every returned value is true.
        // After a grant the flow re-enters obtainImageFromGalleryOrCamera, which checks
        // permissions again before picking.
        for (b in isGranted.values) if (b == false) areAllGranted = false
        if (areAllGranted) {
            // permission granted
            obtainImageFromGalleryOrCamera() //Continue operation after having the permissions
        } else {
            // permission denied
            Toast.makeText(requireContext(), getString(R.string.please_grant_permissions), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Listener for Gallery image result
     */
    private val requestImageFromGallery: ActivityResultLauncher<Intent> = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled pick or a missing result Intent changes nothing. isAvatarSet is raised
            // only after the image URI is applied to the avatar view.
            result.data?.let {
                requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.setImageFromURI(requireContext(), it.data)
                mDialogViewModel.isAvatarSet = true
            }
        }
    }

    /**
     * Called after every field change, after a date pick and from hideLoader. The button is
     * enabled only when all four checks pass. For example, a valid name and date with a chosen
     * gender but a survey still on the placeholder leave it disabled.
     */
    private fun toggleSaveButton() {
        requireView().findViewById<Button>(R.id.bt_add_profile)?.let { btAddProfile ->
            val nameValid = ValidateInput.humanName(requireView().findViewById<EditText>(R.id.et_name)?.text.toString())

            // Validate DOB
            val dobValid = requireView().findViewById<TextView>(R.id.tv_dob)?.text.toString().isNotEmpty()

            // Validate Gender spinner
            var genderSpinnerValid = requireView().findViewById<Spinner>(R.id.sp_gender)?.let{
                it.validateSpinnerSelection(getString(R.string.choose_one))
            } ?: false

            // Validate Survey spinner
            var spinnerSurveyValid = requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.let{
                it.validateSpinnerSelection(getString(R.string.choose_one))
            } ?: false

            // The date of birth counts as valid as soon as it has any text, because onDateSet
            // writes text only for accepted years. Each spinner is compared against the
            // placeholder text that renderUtils puts first.
            val isValid = nameValid && dobValid && genderSpinnerValid && spinnerSurveyValid
            btAddProfile.isEnabled = isValid
        }
    }

    /**
     * Every failure first re-enables the inputs. Each branch below decides whether the dialog
     * stays open for correction.
     */
    private fun handleErrors(failure: Failure) {
        hideLoader()

        when (failure) {
            is Failure.NullResult -> {
                Toast.makeText(context, getString(R.string.username_null), Toast.LENGTH_SHORT).show()
            }
            is Failure.NetworkConnection -> {
                Toast.makeText(context, getString(R.string.status_offline), Toast.LENGTH_SHORT).show()
            }
            is Failure.ServerErrorCode -> {
                handleErrorCodes(failure)
            }
            is Failure.ServerException -> {
                // These three server-side failures close the dialog and notify the host. Only the
                // host listener from onAttach is called here, not the view model callbacks.
                dismiss()

                Toast.makeText(context, R.string.server_timeout_exception, Toast.LENGTH_LONG).show()
                mListenerCreate?.onCreateProfileFailure()
            }
            is Failure.CreateProfileFailure -> {
                dismiss()

                Toast.makeText(context, R.string.server_timeout_exception_create_profile, Toast.LENGTH_LONG).show()
                mListenerCreate?.onCreateProfileFailure()
            }
            is Failure.UploadAvatarFailure -> {
                dismiss()

                Toast.makeText(context, R.string.server_timeout_exception_avatar, Toast.LENGTH_LONG).show()
                mListenerCreate?.onCreateProfileFailure()
            }
            is RequireFields -> {
                // Validation failures only show a message, leaving the dialog open with its inputs
                // enabled.
                Toast.makeText(activity, R.string.input_validation_field_missing, Toast.LENGTH_SHORT).show()
            }
            is CreateProfileV2.WrongBirthday -> {
                Toast.makeText(activity, R.string.date_of_birth_error, Toast.LENGTH_SHORT).show()
            }
            is CreateProfileV2.AccountNameWrong -> {
                Toast.makeText(activity, R.string.error_first_name, Toast.LENGTH_SHORT).show()
            }
            is CreateProfileV2.WrongGender -> {
                Toast.makeText(activity, R.string.error_gender, Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        // HTTP 401 (unauthorized) gets an account-specific message. Every other code shows the
        // server timeout text and keeps the dialog open.
        if (errorCode.code == 401) {
            Toast.makeText(context, getString(R.string.account_401_error), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, getString(R.string.server_timeout_exception), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each state first re-enables every input. A Loading state then disables them again, so the
     * inputs never remain locked once a Render state arrives.
     */
    private fun updateUI(state: ScreenState<NewProfileScreenState>) {
        hideLoader()
        when(state) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState(state.renderState)
        }
    }

    /**
     * States other than the two handled below are ignored.
     */
    private fun renderScreenState(renderState: NewProfileScreenState) {
        when(renderState) {
            is NewProfileScreenState.ChildProfileCreated -> {
                // This branch leaves the dialog open; dismissing it is left to the host, which
                // receives the Dialog. The analytics event records the new profile's code as
                // child_id.
                mListenerCreate?.onCreateProfile(renderState.newChildProfile, dialog)
                App.firebaseAnalytics?.let { firebaseAnalytics ->
                    firebaseAnalytics.logEvent("child_profile_created", Bundle().apply { putInt("child_id",
                            renderState.newChildProfile.code
                    ) })
                }
                // A local notification is raised only when no centre is known and the last known
                // country code equals ES.
                if (App.currentCenterList.isEmpty() && App.lastKnownCountry == "ES") {
                    val args2 = Bundle()
                    args2.putString("arg", "centerActivity")
                    args2.putString("title", getString(R.string.notification_connect_center_title))
                    args2.putString("body", getString(R.string.notification_connect_center_body))
                    Notifications.showRegular(context, args2)
                }
            }
            is NewProfileScreenState.ShowUserUtils -> renderUtils(renderState.serverUtils)
            else -> {}
        }
    }

    /**
     * Each list starts with a placeholder entry that uses the id from Long.default() and the
     * choose_one text, which toggleSaveButton and the spinner listeners treat as no choice.
     */
    private fun renderUtils(serverUtils: ServerUtils) {
        // Gender options, placeholder entry first
        val fields = arrayListOf<Field>()
        fields.add(Field(Long.default(), getString(R.string.choose_one)))
        for (gender in serverUtils.genders) {
            // A label is translated only when both the context and the server name are non-null.
            // Otherwise the entry is created with a null label.
            fields.add(Field(gender.id, context?.let { gender.name?.let { name ->
                UtilsTranslator.translateSpinners(name, TranslateTextType.GENDER, it)
            } }))
        }
        // Setting an adapter makes the spinner select position 0 and fire onItemSelected. The
        // touched flag keeps that selection from being marked invalid.
        spinnerAdapter = DropdownMenuAdapter(requireContext(), R.layout.item_dropdown, fields)
        requireView().findViewById<Spinner>(R.id.sp_gender)?.setAdapter(spinnerAdapter)

        // Parents survey options, placeholder entry first
        val surveys = arrayListOf<Field>()
        surveys.add(Field(Long.default(), getString(R.string.choose_one)))
        for (survey in serverUtils.survey) {
            surveys.add(Field(survey.id, context?.let { survey.name?.let { name ->
                UtilsTranslator.translateSpinners(name, TranslateTextType.SURVEY, it)
            } }))
        }
        spinnerAdapter = DropdownMenuAdapter(requireContext(), R.layout.item_dropdown, surveys)
        requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.setAdapter(spinnerAdapter)
    }

    /**
     * Locks every input, including the close button, while a request is running, and puts the add
     * button into its loading state.
     */
    private fun showLoader() {
        // Disable all the inputs
        requireView().findViewById<Button>(R.id.bt_add_profile)?.showLoader()
        requireView().findViewById<ButtonCircular>(R.id.bt_calendar)?.isEnabled = false
        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.isEnabled = false
        requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.isEnabled = false
        requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.hideEditButton()
        requireView().findViewById<EditText>(R.id.et_name)?.isEnabled = false
        requireView().findViewById<TextView>(R.id.tv_dob)?.isEnabled = false
        requireView().findViewById<Spinner>(R.id.sp_gender)?.isEnabled = false
        requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.isEnabled = false
    }

    /**
     * Restores every input but lets toggleSaveButton decide whether the add button is enabled,
     * rather than enabling it unconditionally.
     */
    private fun hideLoader() {
        // Enable all the inputs
        requireView().findViewById<Button>(R.id.bt_add_profile)?.hideLoader()
        toggleSaveButton()
        requireView().findViewById<ButtonCircular>(R.id.bt_calendar)?.isEnabled = true
        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.isEnabled = true
        requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.isEnabled = true
        requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.showEditButton()
        requireView().findViewById<EditText>(R.id.et_name)?.isEnabled = true
        requireView().findViewById<TextView>(R.id.tv_dob)?.isEnabled = true
        requireView().findViewById<Spinner>(R.id.sp_gender)?.isEnabled = true
        requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.isEnabled = true
    }

    /**
     * The attaching context must implement OnCreateProfile; otherwise a ClassCastException naming
     * the activity is thrown. This runs before onCreate, so mListenerCreate is set before any
     * state reaches the dialog.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as the profile creation listener
            mListenerCreate = context as OnCreateProfile
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException(activity.toString() + " must implement OnCreateProfile")
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDismiss(dialog: DialogInterface){
        super.onDismiss(dialog)
    }
}
