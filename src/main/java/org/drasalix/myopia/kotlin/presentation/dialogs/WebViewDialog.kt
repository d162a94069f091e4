/*
 * Hosts a WebView inside a dialog that shows one of three pages, chosen by an integer type in its
 * arguments: the chat bot, the account-deletion terms, or a center's appointment calendar.
 * newInstance adds the type to a caller-supplied bundle. onCreate reads the type back and starts
 * observing the view model's screen state and failures. onViewCreated then configures the WebView,
 * sets the icon and title, and loads the URL. A WebViewClient hides the full-screen loader when a
 * page finishes and logs an analytics event when navigation reaches an appointment-confirmation
 * URL.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.presentation.centers.ChatActivityViewModel
import org.drasalix.myopia.kotlin.presentation.centers.ChatBotScreenState

class WebViewDialog : DialogFragment() {

    private val mViewModel: ChatActivityViewModel by viewModel()

    /**
     * Defaults to the chat-bot type when no type is supplied.
     */
    private var dialogType: Int = TYPE_AFFLELOU_CHAT_BOT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getInt returns 0 for a missing key, and 0 is the chat-bot type, so a null bundle and a
        // bundle without the key both give the chat bot.
        dialogType = arguments?.getInt(KEY_DIALOG_TYPE) ?: TYPE_AFFLELOU_CHAT_BOT

        // The observers use the fragment as their lifecycle owner, so they receive updates only
        // while the fragment is at least started.
        initStates()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // On phones the dialog window gravity is set to fill the full width, while on tablets
        // (R.bool.is_tablet) the existing gravity is left unchanged.
        dialog?.let {
            it.window?.let { window ->
                window.attributes?.let { layoutParams ->
                    when (resources.getBoolean(R.bool.is_tablet)) {
                        true -> {}
                        false -> layoutParams.gravity = Gravity.FILL_HORIZONTAL
                    }
                }
            }
        }

        return inflater.inflate(R.layout.dialog_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, nothing is configured or loaded, and only the close button below is
        // wired.
        arguments?.let { args ->
            requireView().findViewById<WebView>(R.id.wv_content)?.clearCache(true)
            // JavaScript, DOM storage and geolocation are enabled for the loaded pages. The cache
            // is cleared and bypassed, so each opening fetches fresh content, and HTTP resources
            // on HTTPS pages are blocked.
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.allowFileAccess = true
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.setBuiltInZoomControls(false)
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.javaScriptEnabled = true
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.setGeolocationEnabled(true)
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.domStorageEnabled = true
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            requireView().findViewById<WebView>(R.id.wv_content)?.settings?.defaultTextEncodingName = "utf-8"
            requireView().findViewById<WebView>(R.id.wv_content)?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // The loader overlay covers the WebView until a page completes. Later page
                    // finishes only hide a view that is already hidden.
                    requireView().findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
                    super.onPageFinished(view, url)
                }

                // Returning the default result lets the WebView load every URL itself, so this
                // hook only inspects URLs. A URL containing "confirmacion-cita" counts as a
                // completed booking. When the arguments also hold a non-empty Center, it logs
                // appointment_center_completed with that center's name, code and type.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    (request?.url.toString())?.let {
                        if (it.contains("confirmacion-cita")) {
                            args.getParcelable<Center?>(KEY_CENTER)?.let { center ->
                                if (!center.isEmpty()) App.firebaseAnalytics?.apply {
                                    logEvent(
                                        "appointment_center_completed", bundleOf(
                                            "center_name" to center.name,
                                            "center_id" to center.code,
                                            "center_type" to center.getStringType()
                                        )
                                    )
                                }
                            }
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            when (dialogType) {
                // Example: CHAT_URL_GENERAL already ends in ?minimizedChatBot=false, so the loaded
                // URL becomes ?minimizedChatBot=false&utm_canal=direct&… and only the first '?' of
                // the UTM string is replaced.
                TYPE_AFFLELOU_CHAT_BOT -> {
                    // the chat URL already has a query string, so the UTM parameters are appended with '&'
                    requireView().findViewById<WebView>(R.id.wv_content)?.loadUrl(CHAT_URL_GENERAL + UTM_URL_PARAMS.replaceFirst("?", "&"))
                    requireView().findViewById<ImageView>(R.id.iv_icon)?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.svg_chat, null))
                    requireView().findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.alain_afflelou_chat_bot)
                }
                TYPE_TERMS_DELETE_ACCOUNT -> {
                    requireView().findViewById<ImageView>(R.id.iv_icon)?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_baseline_lock_24, null))
                    requireView().findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.terms_and_conditions)

                    // An empty URL means no usable account credentials, so the dialog closes
                    // instead of loading a page.
                    val url = getUrlForTerms()
                    if (url.isEmpty()) dismiss()
                    else requireView().findViewById<WebView>(R.id.wv_content)?.loadUrl(url)
                }
                TYPE_APPOINTMENT -> {
                    requireView().findViewById<ImageView>(R.id.iv_icon)?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.svg_appointment, null))
                    requireView().findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.schedule_appointment)

                    // A missing Center leaves the WebView blank, and an empty Center closes the
                    // dialog. Unlike the chat URL, the calendar URL keeps the leading '?' of
                    // UTM_URL_PARAMS.
                    args.getParcelable<Center?>(KEY_CENTER)?.let {
                        if (it.isEmpty()) dismiss()
                        else requireView().findViewById<WebView>(R.id.wv_content)?.loadUrl(it.urlCalendar + UTM_URL_PARAMS)
                    }
                }
                else -> {}
            }
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.let {
            it.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Copies the current account's code and secret and the language from Localization.gcl() into
     * the companion fields, then fills TERMS_URL_DELETE_ACCOUNT in that order. A code of 0 or a
     * secret of "0" matches the companion defaults and yields the empty string. Example: code 42,
     * secret abc and language es give
     * ...session_user=42&session_code=abc&h=true&clean=true&lang=es.
     */
    private fun getUrlForTerms(): String {
        userCode = App.currentUserAccount.userCode
        userSecret = App.currentUserAccount.secret
        language = Localization.gcl().language

        if (userCode == 0 || userSecret == "0") return String.empty()

        return String.format(TERMS_URL_DELETE_ACCOUNT, userCode, userSecret, language)
    }

    private fun initStates() {
        mViewModel.screenState.observe(this, ::updateUI)
        mViewModel.failure.observe(this, ::handleErrors)
    }

    /**
     * Every failure, whatever its kind, reaches the single else branch, which shows a short
     * generic-error toast and then closes the dialog.
     */
    private fun handleErrors(failure: Failure?) {
        when (failure) {
            else -> {
                Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }
    }

    fun updateUI(screenState: ScreenState<ChatBotScreenState>?) {
    }

    companion object {
        const val ARG_TAG = "webViewDialog"

        /**
         * These companion fields are shared by all instances. getUrlForTerms overwrites them
         * before each use, and their initial values match the ones it rejects.
         */
        private var userCode: Int = 0
        private var userSecret: String = "0"
        private var language: String = "eng"

        const val KEY_DIALOG_TYPE = "dialog_type"
        /**
         * These are the values for KEY_DIALOG_TYPE. Any other value loads no page but still shows
         * the dialog with a working close button.
         */
        const val TYPE_AFFLELOU_CHAT_BOT = 0
        const val TYPE_TERMS_DELETE_ACCOUNT = 1
        const val TYPE_APPOINTMENT = 2

        const val KEY_PROFILE_CODE = "profile_code"
        const val KEY_CENTER = "center"


        const val CHAT_URL_GENERAL = "https://chatbot-host.example/?minimizedChatBot=false"
        const val CHAT_URL_SPECIFIC_CENTER = "https://chatbot-host.example/?minimizedChatBot=false&profileCode=%d&centerCode=%d"

        const val TERMS_URL_DELETE_ACCOUNT = "https://account.contentsite.example/configuration_gdpr.php?session_user=%d&session_code=%s&h=true&clean=true&lang=%s"

        /**
         * Begins with '?' for URLs that have no query string of their own. Callers whose URL
         * already has one replace that first '?' with '&'.
         */
        private const val UTM_URL_PARAMS = "?utm_canal=direct&" +
                "utm_source=website&" +
                "utm_campaign=01-sep-21-ESP_OPT_NAC_VAR_GEN_NOT_AppMiopia_1_PRO&" +
                "utm_medium=free&" +
                "utm_content=miopia&" +
                "utm_term=app"

        /**
         * The caller's bundle becomes the arguments itself, with no copy made. The type is written
         * into that same bundle, and onViewCreated and the URL hook read any KEY_CENTER it holds.
         */
        fun newInstance(dialogType: Int, dialogConfig: Bundle): WebViewDialog {
            val dialog = WebViewDialog()

            val args = dialogConfig
            args.putInt(KEY_DIALOG_TYPE, dialogType)
            dialog.arguments = args

            return dialog
        }
    }
}
