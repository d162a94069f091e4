/*
 * Watches the dialog's phone field, setting its activated state from ValidateInput.phone and
 * prompting the dialog to toggle its confirm button.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import org.drasalix.myopia.java.utils.ValidateInput

class PhoneTextWatcher(private val editText: EditText, private val dialog: CenterAppointmentDialog): TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val invalid = ValidateInput.phone(editText.text.toString())
        // Without focus the activated state is left alone, for example when text is set
        // programmatically. toggleConfirmButton still runs on every change.
        if (editText.hasFocus()){
            editText.isActivated = !invalid
        }
        dialog.toggleConfirmButton()
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
