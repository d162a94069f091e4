/*
 * Displays Field items in a spinner by inflating R.layout.spinner_item and showing each Field's
 * name. The closed spinner and its dropdown rows share one view builder.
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

class SpinnerFieldAdapter(
    context: Context,
    textViewResourceId: Int,
    private val arrayOfString: List<Field>
) : ArrayAdapter<Field>(context, textViewResourceId, arrayOfString) {

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        return customView(position, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    /**
     * Passing parent with attachToRoot false gives the row its layout params without attaching it,
     * leaving attachment to the spinner.
     */
    private fun customView(position: Int, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.spinner_item, parent, false)

        val tvSpinnerItem: TextView = view.findViewById(R.id.tv_spinner_item)
        // position indexes the same list given to ArrayAdapter, so it stays within 0 until
        // getCount.
        tvSpinnerItem.text = arrayOfString[position].name

        return view
    }
}
