/*
 * Lists one Terms object as rows, with its terms first and its finalities after them, each row
 * having a title, a checkbox and an info button. Both callbacks receive the flat row position. A
 * position below terms.terms.size is a term; any other position is the finality at that position
 * minus the term count.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.domain.models.Terms

class TermsDialogRecyclerAdapter(
    argTerms: Terms,
    val onClickTerm: (Terms, Int) -> Unit,
    val onClickCheckBox: (Boolean, Int) -> Unit
) : RecyclerView.Adapter<TermsDialogRecyclerAdapter.ViewHolder>() {

    /**
     * Read on every bind and by getItemCount.
     */
    var terms: Terms = argTerms

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun onBind(terms: Terms, position: Int) = with(itemView) {
            // Terms come first, finalities follow them in the list
            findViewById<TextView>(R.id.tv_term_title).text = if (position < terms.terms.size) {
                // The position is already below the size here, so the modulo leaves it unchanged.
                terms.terms[position % terms.terms.size].name
            } else {
                // With 3 terms, position 4 maps to finalities[1].
                terms.finalities[position - terms.terms.size].name
            }

            // Rebinding replaces the listener of a recycled row. The callback gets the checked
            // state and the row, in the same index space as onClickTerm.
            findViewById<CheckBox>(R.id.cb_terms_1).setOnCheckedChangeListener { _, isChecked ->
                onClickCheckBox.invoke(isChecked, position)
            }

            findViewById<ImageButton>(R.id.ib_terms_1).setOnClickListener {
                // Passes the whole Terms object with the flat position, so the receiver must split
                // term from finality itself.
                onClickTerm.invoke(terms, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_dialog_term,
                    parent,
                    false
                )
        )
    }

    override fun getItemCount(): Int {
        // One row for each term and each finality; with 3 terms and 2 finalities there are 5 rows.
        return terms.terms.size + terms.finalities.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(terms, position)
    }

}
