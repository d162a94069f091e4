/*
 * Shows a Terms object as one flat list of rows, its terms first and then its finalities, each
 * inflated from item_term. Row actions go out through the two constructor callbacks: the checkbox
 * reports only its checked state, while the more button reports the whole Terms and the row's flat
 * position.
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

class TermsRecyclerAdapter (argTerms: Terms,
                            val onClickTerm:(terms: Terms, position: Int) -> Unit,
                            val onClickSwitch:(status: Boolean) -> Unit,)
    : RecyclerView.Adapter<TermsRecyclerAdapter.ViewHolder>()
{
    /**
     * Reassigning this does not redraw rows by itself; the new value is read on the next count and
     * bind.
     */
    var terms = argTerms

    /**
     * For example, 3 terms and 2 finalities give 5 rows, and rows 3 and 4 map to finalities 0 and
     * 1.
     */
    override fun getItemCount(): Int = terms.terms.size + terms.finalities.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun onBind(terms:Terms, position: Int) = with(itemView) {
            // Terms are listed first, followed by the finalities
            findViewById<TextView>(R.id.tv_term_heading)?.text =
                if (position < terms.terms.size)
                    // Here position is below the size, so the modulo leaves it unchanged.
                    terms.terms[position % terms.terms.size].name
                else
                    terms.finalities[position - terms.terms.size].name

            // The callback gets no position, so it cannot tell which row was toggled.
            findViewById<CheckBox>(R.id.cb_term_accept)?.setOnCheckedChangeListener { buttonView, isChecked ->
                onClickSwitch(isChecked)
            }
            findViewById<ImageButton>(R.id.ib_term_more)?.setOnClickListener {
                // The position captured here is the flat index across both lists, not an index
                // into finalities.
                onClickTerm(terms, position)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_term, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(terms, position)
    }
}
