/*
 * Re-checks an appointment dialog's email field on each text change and has the dialog re-evaluate
 * its confirm button.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import org.drasalix.myopia.java.utils.ValidateInput

class EmailTextWatcher(private val editText: EditText, private val dialog: CenterAppointmentDialog): TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val invalid = ValidateInput.email(editText.text.toString())
        // The activated state follows the check only while the field has focus, so text set while
        // it is unfocused leaves the state as it was. The button is refreshed either way.
        if (editText.hasFocus()){
            editText.isActivated = !invalid
        }
        dialog.toggleConfirmButton()
    }

    override fun afterTextChanged(text: Editable?) {

    }

}
