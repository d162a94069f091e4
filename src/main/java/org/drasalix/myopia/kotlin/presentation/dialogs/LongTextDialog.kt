/*
 * Shows a plain title and an HTML-formatted body, both passed as strings in the arguments bundle
 * that newInstance builds. onCreate copies them into fields, and onCreateView stretches the window
 * across the width on non-tablet configurations. onViewCreated then fills the two text views and
 * wires the close button.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.extensions.empty

class LongTextDialog : DialogFragment() {

    private var dialogTitle: String = String.empty()
    private var dialogContent: String = String.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key leaves the field empty rather than null.
        dialogTitle = arguments?.getString(KEY_DIALOG_TITLE) ?: String.empty()
        dialogContent = arguments?.getString(KEY_DIALOG_CONTENT) ?: String.empty()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_long_text, container, false)
        dialog?.window?.also { window ->
            window.attributes?.also { attributes ->
                if (!resources.getBoolean(R.bool.is_tablet)) {
                    attributes.gravity = Gravity.FILL_HORIZONTAL
                }
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_title)?.also { textView ->
            textView.text = dialogTitle
        }

        // The content is parsed as HTML in compact mode, which separates block elements with
        // single line breaks; the two-argument fromHtml needs API level 24.
        view.findViewById<TextView>(R.id.tv_content)?.also { textView ->
            textView.text = Html.fromHtml (dialogContent, Html.FROM_HTML_MODE_COMPACT)
        }

        view.findViewById<ButtonCircular>(R.id.bt_close)?.also { button ->
            button.setOnClickListener {
                dismiss()
            }
        }
    }

    companion object {

        const val ARG_TAG = "longTextDialog"
        const val KEY_DIALOG_TITLE = "dialogTitle"
        const val KEY_DIALOG_CONTENT = "dialogContent"

        /**
         * Both strings go into the arguments bundle, so they come back when the fragment is
         * recreated.
         */
        fun newInstance(dialogTitle: String, dialogContent: String): LongTextDialog {
            return LongTextDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_DIALOG_TITLE, dialogTitle)
                    putString(KEY_DIALOG_CONTENT, dialogContent)
                }
            }
        }
    }
}
