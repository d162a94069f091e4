package org.drasalix.myopia.kotlin.core.extensions

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.drasalix.myopia.R

//create extension type of alert dialog
fun <T> AlertDialog.Builder.buildComplexDialog(view: View? = null, title: String? = null, positiveButtonText : String? = context.getString(R.string.confirm), negativeButtonText : String? = context.getString(R.string.cancel), model : T? = null, onPressOk : ((View?, T? , AlertDialog) -> Unit)? = null, onPressCancel : ((View?, T?, AlertDialog) -> Unit)? = null): AlertDialog {
    this.setTitle(title)
    this.setView(view)
    if(positiveButtonText != null)
        // Listeners are attached in the show listener instead, so pressing a button does not close
        // the dialog; callbacks must dismiss it through the dialog they receive.
        this.setPositiveButton(positiveButtonText, null)
    if(negativeButtonText != null)
        this.setNegativeButton(negativeButtonText, null)
    val dialog = create()

    // getButton returns the buttons only after the dialog has been shown.
    dialog.setOnShowListener { dialogInterface ->
        val dialogPositiveButtonClick: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val dialogNegativeButtonClick: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        dialogPositiveButtonClick.setOnClickListener {
            onPressOk?.invoke(view, model, dialog)

        }
        dialogNegativeButtonClick.setOnClickListener {
            onPressCancel?.invoke(view, model, dialog)

        }
    }
    return dialog
}
