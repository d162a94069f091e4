/*
 * Re-checks the dialog's name field with ValidateInput.humanName on every change and then
 * refreshes the dialog's confirm button.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import org.drasalix.myopia.java.utils.ValidateInput

class HumanNameTextWatcher(private val editText: EditText, private val dialog: CenterAppointmentDialog): TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val invalid = ValidateInput.humanName(editText.text.toString())
        // The field's own text is read, not the callback argument. Activation changes only when
        // focused, but the confirm button is re-evaluated on every edit.
        if (editText.hasFocus()){
            editText.isActivated = !invalid
        }
        dialog.toggleConfirmButton()
    }

    override fun afterTextChanged(text: Editable?) {

    }

}
