/*
 * Backs a dropdown of Field items, drawing both the closed selection and every open row with
 * item_dropdown and the Field's name.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.domain.models.Field

class DropdownMenuAdapter(
    context: Context,
    textViewResourceId: Int,
    private val arrayOfString: List<Field>
) : ArrayAdapter<Field>(context, textViewResourceId, arrayOfString) {

    /**
     * convertView is ignored in both overrides, so each call inflates a fresh view.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) = customView(position, parent)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = customView(position, parent)

    private fun customView(position: Int, parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dropdown, parent, false)

        val tvSpinnerItem = view.findViewById<TextView>(R.id.tv_spinner_item)
        // Reads from arrayOfString, the same list given to ArrayAdapter, so positions match its
        // items.
        tvSpinnerItem.text = arrayOfString[position].name

        return view
    }
}
