/*
 * Lets the user edit one profile's display name, birth date, gender, ethnicity, parents survey
 * answer and avatar, and delete a child profile. The profile comes in as a fragment argument. It
 * is refreshed from the session the view model emits, and the server option lists then fill the
 * three spinners. Every field change goes through toggleSaveButton, which enables Save only when
 * the required inputs are valid and something differs from the stored profile. Save and delete go
 * to the view model, and its LiveData results and failures come back through updateUI and
 * handleFailure, which steer the host ProfileDetailActivity.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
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

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.IOException
import java.text.ParseException
import java.util.Calendar
import java.util.Date

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.defaultLong
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.core.extensions.validateSpinnerSelection
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProfileType
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.RequireFields
import org.drasalix.myopia.kotlin.presentation.adapters.DropdownMenuAdapter
import org.drasalix.myopia.kotlin.presentation.dialogs.WebViewDialog
import org.drasalix.myopia.kotlin.utils.TranslateTextType
import org.drasalix.myopia.kotlin.utils.UtilsTranslator

/**
 * Also serves as the date picker's listener, so onDateSet receives the date chosen in dpd.
 */
class ProfileEditFragment : Fragment(), DatePickerDialog.OnDateSetListener {

    /**
     * Obtained through Koin. Its state and failure LiveData drive every screen update, and it also
     * holds isAvatarSet, which is read at Save time.
     */
    private val mViewModel: ProfileEditFragmentViewModel by viewModel()

    /**
     * The adapters are assigned only in renderUtils, so selectUtils must run after it. Each list
     * starts with a choose-one placeholder at position 0.
     */
    private lateinit var adapterEth: DropdownMenuAdapter
    private lateinit var adapterGender: DropdownMenuAdapter
    private lateinit var adapterSurvey: DropdownMenuAdapter
    /**
     * Set from the argument in onCreate and replaced by the matching session account in
     * renderSession. hasChanged compares every field against it.
     */
    private lateinit var mProfile: Profile
    /**
     * Null until an image is picked. Any non-null value on its own makes hasChanged() true.
     */
    private var currentAvatar: Uri? = null
    /**
     * These touch flags keep the spinners' error mark off while selections are made only by code
     * (adapter assignment and selectUtils), until the user first presses that spinner.
     */
    private var parentsSurveySpinnerTouched: Boolean = false
    private var genderSpinnerTouched: Boolean = false
    private var webViewDialog: WebViewDialog? = null
    /**
     * Built in configureUI once the session is rendered. The click listener checks isInitialized
     * before showing it.
     */
    private lateinit var dpd: DatePickerDialog


    /**
     * A picked image counts only when the result is RESULT_OK and carries data. Setting
     * currentAvatar makes hasChanged() true, and isAvatarSet = true lets Save send the avatar
     * file.
     */
    private val requestPickImageResult: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                        if (data != null) {
                            (requireView().findViewById<View>(R.id.ua_avatar) as UserAvatar).setImageFromURI(requireContext(), data.data)
                            currentAvatar = data.data
                            mViewModel.isAvatarSet = true
                            toggleSaveButton()
                        }
                    }
                }

    // Check android permissions for accessing storage & camera to upload user avatar images
    private val requestCameraStoragePermissions: ActivityResultLauncher<Array<String>> =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                isGranted ->
                    val isGranted1 = !isGranted.containsValue(false)

                    // Every requested permission must be granted before picking is retried. Any
                    // denial leaves the screen unchanged.
                    if(isGranted1) {
                        obtainImageFromGalleryOrCamera()
                    }
                }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        App.firebaseAnalytics?.logEvent("fragment_profile_edit", Bundle())
        // A missing argument falls back to Profile.empty(), which onViewCreated checks.
        mProfile = arguments?.getParcelable(ARG_PROFILE) ?: Profile.empty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mProfile.isEmpty()) onBackPressed()
        // Observers are attached before session() is requested, so the state it posts is rendered.
        // Rendering the session then triggers the utils request.
        initStates()
        initListeners()
        mViewModel.session()
    }

    fun onBackPressed(): Boolean {
        return true
    }


    /**
     * States in Edit Profile fragment
     *
     */
    private fun initStates() {
        // Both observers are bound to viewLifecycleOwner, so updates stop once the view is
        // destroyed.
        mViewModel.state.observe(viewLifecycleOwner) { lifecycleState -> updateUI(lifecycleState) }
        mViewModel.failure.observe(viewLifecycleOwner) { failure -> handleFailure(failure) }
    }

    private fun initListeners() {
        // Open Date picker dialog
        val closeDialog = View.OnClickListener {
            // dpd is assigned in configureUI, so taps before the session has been rendered do
            // nothing.
            // The isAdded check stops a second tap from adding the same dialog fragment twice.
            if (::dpd.isInitialized && !dpd.isAdded) {
                dpd.show(parentFragmentManager, "DatePickerDialog")
            }
        }

        // The calendar button and the date text open the same picker.
        requireView().findViewById<ButtonCircular?>(R.id.bt_calendar)?.setOnClickListener(closeDialog)
        requireView().findViewById<TextView>(R.id.tv_dob)?.setOnClickListener(closeDialog)

        // Display name validations
        requireView().findViewById<EditText?>(R.id.et_display_name)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is read back from the view rather than from s. isActivated marks the
                // field invalid when ValidateInput.humanName rejects it.
                val displayName = requireView().findViewById<EditText>(R.id.et_display_name).text.toString()

                requireView().findViewById<EditText?>(R.id.et_display_name)?.isActivated = !ValidateInput.humanName(displayName)

                toggleSaveButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Save changes & edit profile
        requireView().findViewById<Button?>(R.id.bt_save)?.setOnClickListener {
            // showLoader disables Save and every input, so Save cannot be tapped again while the
            // request runs. updateUI or handleFailure re-enables them.
            showLoader()

            var imagePath: String? = null

            // The avatar bitmap is written to the cache directory whenever one is present, but its
            // path is passed on only if the user picked a new image (isAvatarSet). Otherwise
            // imagePath stays null.
            requireView().findViewById<UserAvatar?>(R.id.ua_avatar)?.bitmap?.let {
                try {
                    val uri = mViewModel.bitmapToFile(it, requireContext().cacheDir)

                    if (mViewModel.isAvatarSet) {
                        imagePath = uri.path!!
                    }
                } catch (e: IOException) {
                    // Not written: the profile is saved without a new avatar.
                    e.printStackTrace()
                }
            }

            // Spinner values go out as the selected Field objects, which may be the choose-one
            // placeholder, or null before adapters are set. The account code comes from the
            // app-wide current account.
            mViewModel.editProfile(
                    App.currentUserAccount.code,
                    mProfile,
                    requireView().findViewById<EditText>(R.id.et_display_name).text.toString(),
                    requireView().findViewById<TextView>(R.id.tv_dob).text.toString(),
                    imagePath,
                    requireView().findViewById<Spinner>(R.id.sp_ethnicity).selectedItem as Field?,
                    requireView().findViewById<Spinner>(R.id.sp_gender).selectedItem as Field?,
                    requireView().findViewById<Spinner>(R.id.sp_parents_survey).selectedItem as Field?)
        }

        // Delete kid's profile button
        requireView().findViewById<Button?>(R.id.bt_delete_child)?.setOnClickListener {
            // Deletion starts only if the dialog invokes this callback, and the loader is shown
            // right after the request is made.
            val callback = Runnable {
                mViewModel.deleteChild(mProfile)
                showLoader()
            }
            StyledDialog(activity, 3, callback, null,
                    getString(R.string.delete_profile_dialog_title, mProfile.getNameOrAlias("")),
                    getText(R.string.delete_profile_dialog_message),
                    getString(R.string.delete), getString(R.string.cancel))
        }

        // Display webview dialog with the delete account terms
        requireView().findViewById<Button>(R.id.bt_terms_delete_account).setOnClickListener {
            // A new dialog instance is created on each tap and kept in webViewDialog.
            webViewDialog = WebViewDialog.newInstance(1, Bundle())
            webViewDialog?.show(childFragmentManager, "webViewDialog")
        }

        // Gender selection
        requireView().findViewById<Spinner?>(R.id.sp_gender)?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Set on the first press and never cleared, so from then on every selection
                    // updates the error state.
                    genderSpinnerTouched = true
                }
                MotionEvent.ACTION_UP -> {
                    // performClick on release keeps standard click handling and accessibility
                    // click events working, since this listener intercepts touches.
                    v?.performClick()
                }
            }
            // Returning the spinner's own onTouchEvent result lets it still open its dropdown.
            v?.onTouchEvent(event) ?: true
        }

        requireView().findViewById<Spinner?>(R.id.sp_gender)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Before any touch, programmatic selections from renderUtils and selectUtils only
                // refresh Save and never mark the spinner invalid.
                if (genderSpinnerTouched) {
                    // isActivated is the error look. It is set when validateSpinnerSelection
                    // rejects the current selection against the choose-one text.
                    requireView().findViewById<Spinner?>(R.id.sp_gender)?.isActivated = !requireView().findViewById<Spinner>(R.id.sp_gender).validateSpinnerSelection(getString(R.string.choose_one))
                }
                toggleSaveButton()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                if (genderSpinnerTouched) {
                    requireView().findViewById<Spinner?>(R.id.sp_gender)?.isActivated = !requireView().findViewById<Spinner>(R.id.sp_gender).validateSpinnerSelection(getString(R.string.choose_one))
                }
                toggleSaveButton()
            }
        }

        // Parents survey selection
        requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    parentsSurveySpinnerTouched = true
                }
                MotionEvent.ACTION_UP -> {
                    v?.performClick()
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Same touch-gated validation as the gender spinner.
                if (parentsSurveySpinnerTouched) {
                    requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.isActivated = !requireView().findViewById<Spinner>(R.id.sp_parents_survey).validateSpinnerSelection(getString(R.string.choose_one))
                }
                toggleSaveButton()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                if (parentsSurveySpinnerTouched) {
                    requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.isActivated = !requireView().findViewById<Spinner>(R.id.sp_parents_survey).validateSpinnerSelection(getString(R.string.choose_one))
                }
                toggleSaveButton()
            }
        }

        // Ethnicity selection
        requireView().findViewById<Spinner?>(R.id.sp_ethnicity)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Ethnicity is optional. It has no touch flag or error mark and only feeds into
                // hasChanged().
                toggleSaveButton()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                toggleSaveButton()
            }
        }

        requireView().findViewById<UserAvatar?>(R.id.ua_avatar)?.setClickListener {
            // Tapping the avatar goes through the same permission check as the retry after
            // permissions are granted.
            obtainImageFromGalleryOrCamera()
        }
    }

    private fun obtainImageFromGalleryOrCamera() {
        (activity as? ProfileDetailActivity)?.apply {
            if (PermissionManager.checkCameraPermission(this) && PermissionManager.checkGalleryPermission(this)) {
                // When showPickImageAdviceDialog returns true, no picker is launched from here.
                if(!showPickImageAdviceDialog()) {
                    val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
                    requestPickImageResult.launch(intent)
                }
            } else {
                // Camera and storage read are requested together even when only one is missing.
                // The callback retries only when both are granted.
                requestCameraStoragePermissions.launch(arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ))
            }
        }
    }

    private fun configureUI() {
        // Delete kid's profile section button
        val deleteButton = requireView().findViewById<Button>(R.id.bt_delete_child)
        // Both delete buttons start hidden, and renderUtils later shows exactly one of them
        // depending on the profile type.
        deleteButton?.hide()
        val deleteInfoButton = requireView().findViewById<Button>(R.id.bt_terms_delete_account)
        deleteInfoButton.hide()
        (activity as? ProfileDetailActivity)?.hideStatus()
        hideLoader()
        requireView().findViewById<UserAvatar?>(R.id.ua_avatar)?.setImageFromString(requireContext(), mProfile.image)
        requireView().findViewById<UserAvatar?>(R.id.ua_avatar)?.showEditButton()
        // Setting the name fires the TextWatcher, which re-runs toggleSaveButton with the filled
        // value.
        requireView().findViewById<EditText?>(R.id.et_display_name)?.setText(mProfile.getNameOrAlias(""))
        // tv_dob shows formattedBirthday here. onDateSet writes DATE_API text, and hasChanged
        // compares the text with the raw birthday string.
        requireView().findViewById<TextView?>(R.id.tv_dob)?.text = mProfile.formattedBirthday
        val now = Calendar.getInstance()
        var date: Date? = null
        try {
            // The fixed default date is parsed first so the picker has a starting date. A stored
            // birthday that parses replaces it.
            date = Localization.DATE_API.parse("1995/05/15")
            // If the birthday fails to parse, the exception skips the assignment and the default
            // stays. If date ends up null, the picker opens on today.
            mProfile.birthday?.let { date = Localization.DATE_API.parse(it) }
        } catch (e: ParseException) {
        }
        date?.let {
            now.time = it
        }
        // Calendar's zero-based month is passed through unchanged, and onDateSet writes
        // monthOfYear straight back into a Calendar.
        dpd = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))

        dpd.version = DatePickerDialog.Version.VERSION_1
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Verify if the date is within a reasonable date
        val current = Calendar.getInstance()

        // Only years strictly between the current year minus 100 and the current year are
        // accepted. With current year Y, both Y−1 and Y−99 pass, while Y and Y−100 are rejected,
        // whatever the month and day.
        if (year < current[Calendar.YEAR] && year > current[Calendar.YEAR] - 100) {
            current.set(Calendar.YEAR, year)
            current.set(Calendar.MONTH, monthOfYear)
            current.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The accepted date is formatted with DATE_API, the same formatter configureUI parses
            // with, and the error mark is cleared.
            requireView().findViewById<TextView?>(R.id.tv_dob)?.text = Localization.DATE_API.format(current.time)
            requireView().findViewById<TextView?>(R.id.tv_dob)?.isActivated = false
        } else {
            // A rejected date leaves the previous tv_dob text in place and marks the field
            // invalid.
            Toast.makeText(requireContext(), getString(R.string.date_of_birth_error), Toast.LENGTH_LONG).show()
            requireView().findViewById<TextView?>(R.id.tv_dob)?.isActivated = true
        }

        // Runs in both branches so Save reflects the new text or error state.
        toggleSaveButton()
    }

    /**
     * The name counts as changed only when it differs from both the stored name and the alias.
     * With name "Ann" and alias "Annie", typing "Annie" is no change. An ethnicity whose id equals
     * Long.defaultLong() (the placeholder) is mapped to null first, so the placeholder matches a
     * profile without ethnicity. Gender and survey are compared with equals on the selected item,
     * and any picked avatar counts as a change.
     */
    private fun hasChanged() = (requireView().findViewById<EditText>(R.id.et_display_name)?.text.toString() != mProfile.name
            && requireView().findViewById<EditText>(R.id.et_display_name)?.text.toString() != mProfile.alias) || requireView().findViewById<TextView>(R.id.tv_dob)?.text.toString() != mProfile.birthday
            || requireView().findViewById<Spinner>(R.id.sp_gender)?.selectedItem != mProfile.gender
            || (requireView().findViewById<Spinner>(R.id.sp_ethnicity)?.selectedItem as Field?).let { if (it?.id == Long.defaultLong()) null else it } != mProfile.ethnicity
            || requireView().findViewById<Spinner>(R.id.sp_parents_survey)?.selectedItem != mProfile.survey || currentAvatar != null

    private fun toggleSaveButton() {
        // Save needs a name accepted by humanName, a non-empty date, gender and survey passing
        // validateSpinnerSelection, and at least one change. Ethnicity is not required.
        requireView().findViewById<Button?>(R.id.bt_save)?.isEnabled = ValidateInput.humanName(requireView().findViewById<EditText>(R.id.et_display_name)?.text.toString())
                && requireView().findViewById<TextView>(R.id.tv_dob)?.text.toString().isNotEmpty()
                && requireView().findViewById<Spinner>(R.id.sp_gender).validateSpinnerSelection(getString(R.string.choose_one))
                && requireView().findViewById<Spinner>(R.id.sp_parents_survey).validateSpinnerSelection(getString(R.string.choose_one))
                && hasChanged()
    }

    private fun handleFailure(failure: Failure?) {
        // Inputs are re-enabled first, whatever the failure kind. Kinds not listed show nothing
        // else.
        hideLoader()
        when (failure) {
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.ServerErrorCode -> handleErrorCodes(failure)
            is Failure.ServerException -> Toast.makeText(context, R.string.server_timeout_exception, Toast.LENGTH_LONG).show()
            is Failure.FeatureFailure -> handleFeatureFailure(failure)
            is Failure.ImageExtensionType -> Toast.makeText(context, R.string.image_extension_failure, Toast.LENGTH_LONG).show()
            is Failure.UploadAvatarFailure -> Toast.makeText(context, R.string.server_timeout_exception_avatar, Toast.LENGTH_LONG).show()
            else -> {}
        }
    }

    private fun handleErrorCodes(ServerErrorCode: Failure.ServerErrorCode) {
        // Only code 401 gets its own message, and any other code shows the generic server message.
        if (ServerErrorCode.code == 401) {
            Toast.makeText(context, getString(R.string.account_401_error), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, R.string.server_timeout_exception, Toast.LENGTH_LONG).show()
        }

    }

    private fun updateUI(screenState: ScreenState<ProfileEditFragmentScreenState>) {
        // Inputs are re-enabled first and disabled again only for Loading, so every Render leaves
        // the form usable.
        hideLoader()

        when (screenState) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState(screenState.renderState)
        }
    }

    private fun renderScreenState(screenState: ProfileEditFragmentScreenState?) {
        // renderSession calls utils(), so ShowUserUtils is rendered after the session once the
        // view model answers.
        if (screenState is ProfileEditFragmentScreenState.GetSession) {
            renderSession(screenState.session)
        } else if (screenState is ProfileEditFragmentScreenState.ShowUserUtils) {
            renderUtils(screenState.serverUtils)
        } else if (screenState is ProfileEditFragmentScreenState.ProfileEditedSuccess) {
            (activity as? ProfileDetailActivity)?.updateCurrentProfile(screenState.profile)
            App.firebaseAnalytics?.logEvent("profile_edited", Bundle())
            (activity as? ProfileDetailActivity)?.navigateToFragment("profileFragment")
        } else if (screenState is ProfileEditFragmentScreenState.ChildDeleted) {
            (activity as? ProfileDetailActivity)?.navigateToHome()
        } else if (screenState is ProfileEditFragmentScreenState.ImageUploaded) {
            // Nothing to render once the image is uploaded
        }
    }

    private fun renderUtils(serverUtils: ServerUtils) {
        // Copied into a new list so the choose-one placeholder can go in at position 0 without
        // changing serverUtils.
        val ethnicities = ArrayList(serverUtils.ethnicities)
        ethnicities.add(0, Field(Long.defaultLong(), getString(R.string.choose_one)))
        adapterEth = DropdownMenuAdapter(requireContext(), R.layout.item_dropdown, ethnicities)

        val genders = ArrayList<Field>()
        genders.add(Field(Long.defaultLong(), getString(R.string.choose_one)))

        for (gender in serverUtils.genders) {
            // Each gender name is translated with the current context. A null name or a missing
            // context gives a null label, but the server id is kept.
            var genderString: String? = null
            gender.name?.let{
                context.let { context ->
                    genderString = context?.let { it1 -> UtilsTranslator.translateSpinners(it, TranslateTextType.GENDER, it1) }
                }
            }
            genders.add(Field(gender.id, genderString))
        }
        adapterGender = DropdownMenuAdapter(requireContext(), R.layout.item_dropdown, genders)

        val surveyList = ArrayList<Field>()
        surveyList.add(Field(Long.defaultLong(), getString(R.string.choose_one)))

        for (survey in serverUtils.survey) {
            // Survey names are translated the same way, with a null label when the name or the
            // context is missing.
            val str = survey.name?.let { context?.let { it1 -> UtilsTranslator.translateSpinners(it, TranslateTextType.SURVEY, it1) } }
            surveyList.add(Field(survey.id, str))
        }

        adapterSurvey = DropdownMenuAdapter(requireContext(), R.layout.item_dropdown, surveyList)
        // Assigning adapters can fire onItemSelected for position 0. While the touch flags are
        // still false, this only refreshes Save.
        requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.adapter = adapterSurvey
        requireView().findViewById<Spinner?>(R.id.sp_ethnicity)?.adapter = adapterEth
        requireView().findViewById<Spinner?>(R.id.sp_gender)?.adapter = adapterGender

        // Selection happens only after all three adapters exist, since selectUtils reads them.
        selectUtils(mProfile)

        // Parent profiles get the account-deletion terms button, and any other type id gets the
        // child delete button.
        if (mProfile.type?.id == ProfileType.PARENT.field) {
            requireView().findViewById<Button?>(R.id.bt_terms_delete_account)?.show()
        } else {
            requireView().findViewById<Button?>(R.id.bt_delete_child)?.show()
        }
    }

    private fun selectUtils(profile: Profile) {
        if (profile.ethnicity != null) {
            // The position comes from the adapter's own lookup of the stored ethnicity.
            requireView().findViewById<Spinner?>(R.id.sp_ethnicity)?.setSelection(adapterEth.getPosition(profile.ethnicity))
        }

        if (profile.gender != null) {
            var spinnerPosition = 0
            var i = 0
            // The scan stops at the first match after position 0, and with no match the position
            // stays 0, the choose-one entry. For example, with items [choose-one, A, B] and stored
            // gender B, i=0 and i=1 miss and i=2 matches, so position 2 is selected.
            while (i < requireView().findViewById<Spinner>(R.id.sp_gender).count && spinnerPosition == 0) {
                if (adapterGender.getItem(i) == mProfile.gender) {
                    spinnerPosition = i
                }
                ++i
            }
            requireView().findViewById<Spinner?>(R.id.sp_gender)?.setSelection(spinnerPosition)
        }

        if (profile.survey != null) {
            var spinnerPosition = 0
            var i = 0
            // Same first-match scan as for gender, falling back to the placeholder at 0.
            while (i < requireView().findViewById<Spinner>(R.id.sp_parents_survey).count && spinnerPosition == 0) {
                if (adapterSurvey.getItem(i) == mProfile.survey) {
                    spinnerPosition = i
                }
                ++i
            }
            requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.setSelection(spinnerPosition)
        }
    }

    private fun renderSession(session: UserAccount) {
        var profile: Profile? = null
        // Looks for the account with the same code. If none matches, the argument profile stays in
        // use.
        for (entity in session.accounts) {
            if (entity.code == mProfile.code) {
                profile = entity
                break
            }
        }
        if (profile != null) mProfile = profile
        // configureUI runs before utils(): it hides both delete buttons, and renderUtils then
        // shows the right one.
        configureUI()
        mViewModel.utils()
    }

    fun isDisconnected() {
        // A network failure closes the screen through the activity's back handling.
        activity?.onBackPressed()
    }

    fun isConnected() {

    }

    private fun showLoader() {
        // Disables Save and every input while a request runs, and shows the host's loader too.
        requireView().findViewById<Button?>(R.id.bt_save)?.isEnabled = false
        requireView().findViewById<ButtonCircular?>(R.id.bt_calendar)?.isEnabled = false
        requireView().findViewById<UserAvatar?>(R.id.ua_avatar)?.isEnabled = false
        requireView().findViewById<EditText?>(R.id.et_display_name)?.isEnabled = false
        requireView().findViewById<TextView?>(R.id.tv_dob)?.isEnabled = false
        requireView().findViewById<Spinner?>(R.id.sp_gender)?.isEnabled = false
        requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.isEnabled = false
        requireView().findViewById<Spinner?>(R.id.sp_ethnicity)?.isEnabled = false
        (activity as? ProfileDetailActivity)?.showLoader()
    }

    private fun hideLoader() {
        // Save is not simply re-enabled here. toggleSaveButton decides from the current values.
        toggleSaveButton()
        requireView().findViewById<ButtonCircular?>(R.id.bt_calendar)?.isEnabled = true
        requireView().findViewById<UserAvatar?>(R.id.ua_avatar)?.isEnabled = true
        requireView().findViewById<EditText?>(R.id.et_display_name)?.isEnabled = true
        requireView().findViewById<TextView?>(R.id.tv_dob)?.isEnabled = true
        requireView().findViewById<Spinner?>(R.id.sp_gender)?.isEnabled = true
        requireView().findViewById<Spinner?>(R.id.sp_parents_survey)?.isEnabled = true
        requireView().findViewById<Spinner?>(R.id.sp_ethnicity)?.isEnabled = true
        (activity as? ProfileDetailActivity)?.hideLoader()
    }

    private fun handleFeatureFailure(featureFailure: Failure.FeatureFailure) {
        // Each validation failure shows its message and re-enables the form. Other feature
        // failures show nothing here.
        when (featureFailure) {
            is EditProfile.AliasNameWrong -> {
                Toast.makeText(context, getString(R.string.input_validation_alias_error), Toast.LENGTH_SHORT).show()
                hideLoader()
            }
            is EditProfile.WrongBirthday -> {
                Toast.makeText(context, getString(R.string.input_validation_date_error), Toast.LENGTH_SHORT).show()
                hideLoader()
            }
            is RequireFields -> {
                Toast.makeText(context, getString(R.string.input_validation_field_missing), Toast.LENGTH_SHORT).show()
                hideLoader()
            }
        }
    }

    override fun onResume() {
        (activity as? ProfileDetailActivity)?.updateToolbar(ARG_TAG)
        super.onResume()
    }

    companion object {

        const val ARG_TAG = "profileEditFragment"
        /**
         * ARG_PROFILE is the key that newInstance writes and onCreate reads.
         */
        const val ARG_PROFILE = "argProfile"


        /**
         * Stores the profile as a Parcelable argument, so it is restored along with the fragment.
         */
        fun newInstance(profile: Profile): ProfileEditFragment {
            val fragment = ProfileEditFragment()
            val args = Bundle()
            args.putParcelable(ARG_PROFILE, profile)
            fragment.arguments = args
            return fragment
        }

    }

}
