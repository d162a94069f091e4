/*
 * Shows a list of terms and finalities from a parcelled Terms container, lets the user tick each
 * row or open its full text, and reports the outcome to the host activity. onCreate reads the
 * arguments set by newInstance and picks which terms to report by country code. onViewCreated then
 * builds the list adapter and wires the buttons. The adapter calls back into onClickTerm and
 * onClickCheckBox with one row position, in which terms come first and finalities follow. Ticking
 * every term enables accept, which builds JSON status arrays, passes them with promo to
 * onTermsAccepted and dismisses; close calls onTermsDismissed instead.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Finality
import org.drasalix.myopia.kotlin.domain.models.Term
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.presentation.adapters.TermsDialogRecyclerAdapter

class TermsAndConditionsDialog : DialogFragment() {

    private var callingFragmentTag: String = ""

    private lateinit var termsContainer: Terms
    /**
     * Terms whose ids go into termsStatus on accept; assigned in onCreate only when the container
     * is not empty, as is finalities.
     */
    private lateinit var terms: List<Term>
    private var finalities: List<Finality>? = null

    /**
     * On accept this holds one {id, status} object per kept term, each with status "1".
     */
    private var termsStatus: JSONArray? = null
    private var finalitiesStatus: JSONArray? = null
    /**
     * Set to "0" in onCreate and passed to onTermsAccepted unchanged.
     */
    private var promo: String? = null

    /**
     * A single column, so the grid lays rows out as one vertical list.
     */
    private var recyclerViewColumns = 1
    private var mAdapterTerms: TermsDialogRecyclerAdapter? = null

    private var userInteractionListener: UserInteractionInterface? = null
    private var longTextDialog: LongTextDialog? = null

    private var countryCode = ""
    /**
     * Count of ticked term rows, compared with termsContainer.terms.size to enable accept.
     */
    private var termChecked = 0
    /** Indexes into finalities of the ticked finality rows. */
    private val checkedFinalities = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to Terms.empty() when the arguments or the parcel are absent; terms and
        // finalities are then left unassigned.
        termsContainer = arguments?.getParcelable(KEY_TERMS_CONTAINER) ?: Terms.empty()
        callingFragmentTag = arguments?.getString(KEY_CALLING_FRAGMENT_TAG) ?: "accessFragment"
        countryCode = arguments?.getString(KEY_COUNTRY_CODE) ?: ""

        // New arrays each time the fragment is created, so onCreate must run before the accept
        // listener fires.
        termsStatus = JSONArray()
        finalitiesStatus = JSONArray()
        promo = "0"

        // Outside "ES", only terms of type "drasalix" are kept, so only their ids are reported as
        // accepted. The adapter and the enable check still use the unfiltered
        // termsContainer.terms.
        if (!termsContainer.isEmpty()) {
            terms = if (countryCode != "ES") {
                termsContainer.terms.filter { term ->
                    term.type == "drasalix"
                }
            } else {
                termsContainer.terms
            }

            finalities = termsContainer.finalities
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.dialog_terms_and_conditions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts disabled; only shouldEnableAcceptButton turns it on, and that runs only after a
        // checkbox change.
        requireView().findViewById<Button>(R.id.bt_accept_terms)?.isEnabled = false

        // Runs after inflation because inflateTerms looks up the RecyclerView through requireView.
        inflateTerms(termsContainer)

        requireView().findViewById<Button>(R.id.bt_accept_terms)?.setOnClickListener {
            try {
                // Each kept term is sent with status "1", since accept is only enabled once every
                // term box is ticked.
                terms.map { term ->
                    termsStatus?.put(
                        JSONObject()
                            .put("id", term.id)
                            .put("status", "1")
                    )
                }
                // Every finality is reported, "1" when its row is ticked and "0" otherwise.
                finalities?.forEachIndexed { index, finality ->
                    finalitiesStatus?.put(
                        JSONObject()
                            .put("id", finality.id)
                            .put("status", if (index in checkedFinalities) "1" else "0")
                    )
                }
                // onTermsAccepted is called only if the listener and all three values are
                // non-null.
                termsStatus?.let {
                    finalitiesStatus?.let { finality ->
                        promo?.let { promo ->
                            userInteractionListener?.onTermsAccepted(
                                it,
                                finality,
                                promo
                            )
                        }
                    }
                }

            } catch (e: JSONException) {
                // A JSONException skips the callback, but the dialog is still dismissed below.
                e.printStackTrace()
            }


            this@TermsAndConditionsDialog.dismiss()
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            // The host is told before dismissing, so it can react to the user closing without
            // accepting.
            userInteractionListener?.onTermsDismissed()
            this@TermsAndConditionsDialog.dismiss()
        }
    }

    /**
     * Positions below terms.size open a term. Higher positions open a finality at position -
     * terms.size, e.g. with 3 terms, position 4 opens finality 1.
     */
    private fun onClickTerm(termsContainer: Terms, position: Int) {
        // The !! on name and text throws if the chosen term or finality has none.
        longTextDialog = if (position < termsContainer.terms.size) {
            val title = termsContainer.terms[position].name!!
            val text = termsContainer.terms[position].terms!!

            LongTextDialog.newInstance(title, text)
        } else {
            val title = termsContainer.finalities[position - termsContainer.terms.size].name!!
            val text = termsContainer.finalities[position - termsContainer.terms.size].text!!

            LongTextDialog.newInstance(title, text)
        }

        // Shown on childFragmentManager so the text dialog belongs to this dialog.
        longTextDialog?.show(childFragmentManager, "longTextDialog")
    }

    /**
     * Callback to when a checkbox state has changed.
     *
     * @param isChecked corresponds to the final state of the checkbox.
     * @param position the row: terms first, then finalities.
     */
    private fun onClickCheckBox(isChecked: Boolean, position: Int) {
        // Running count of ticked term boxes; finality rows are kept apart and don't count. It
        // depends on the adapter reporting each state change exactly once.
        if (position >= termsContainer.terms.size) {
            // E.g. with 3 terms, position 4 stores finality index 1; the set ignores a repeated
            // add.
            if (isChecked) checkedFinalities.add(position - termsContainer.terms.size)
            else checkedFinalities.remove(position - termsContainer.terms.size)
        } else if (isChecked) {
            termChecked++
        } else {
            --termChecked
        }

        shouldEnableAcceptButton()
    }

    private fun shouldEnableAcceptButton() {
        val button: Button? = requireView().findViewById(R.id.bt_accept_terms)
        // E.g. with 3 terms, accept is enabled only when termChecked is exactly 3; unticking one
        // drops it to 2 and disables it again.
        button?.isEnabled = termChecked == termsContainer.terms.size
    }

    /**
     * Initializes the Adapter that builds the list of terms and finalities.
     */
    private fun inflateTerms(termsContainer: Terms) {
        requireView().findViewById<RecyclerView>(R.id.rcv_terms_dialog)?.show()

        // The lambdas pass the adapter's position through unchanged, so both handlers rely on the
        // adapter ordering rows as terms, then finalities.
        mAdapterTerms = TermsDialogRecyclerAdapter(
            termsContainer,
            { it, position -> onClickTerm(it, position) },
            { isChecked, position -> onClickCheckBox(isChecked, position) }
        )
        requireView().findViewById<RecyclerView>(R.id.rcv_terms_dialog)?.adapter = mAdapterTerms
        requireView().findViewById<RecyclerView>(R.id.rcv_terms_dialog)?.layoutManager =
            GridLayoutManager(
                context,
                recyclerViewColumns,
                GridLayoutManager.VERTICAL,
                false
            )
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast uses the attached context, so the host activity must implement the
            // interface; a failed cast is rethrown with a clearer message.
            userInteractionListener = context as UserInteractionInterface?
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement TermsAndConditionsDialog.UserInteractionInterface")
        }
    }

    companion object {
        private const val KEY_TERMS_CONTAINER = "termsContainer"
        private const val KEY_COUNTRY_CODE = "countryCode"
        const val KEY_CALLING_FRAGMENT_TAG = "callingFragment"

        const val ARG_TAG = "termsAndConditionsFragment"

        /**
         * A null countryCode is stored as-is; onCreate then reads it as "" and applies the
         * non-"ES" filter.
         */
        fun newInstance(
            termsContainer: Terms,
            callingFragmentTag: String,
            countryCode: String?
        ) =
            TermsAndConditionsDialog().apply {
                val arguments = Bundle()
                arguments.putParcelable(KEY_TERMS_CONTAINER, termsContainer)
                arguments.putString(KEY_CALLING_FRAGMENT_TAG, callingFragmentTag)
                arguments.putString(KEY_COUNTRY_CODE, countryCode)

                this.arguments = arguments
            }
    }

    /**
     * Implemented by the host activity; onTermsAccepted receives termsStatus, finalitiesStatus and
     * promo as built by the accept button.
     */
    interface UserInteractionInterface {
        fun onTermsAccepted(termsStatus: JSONArray, finalitiesStatus: JSONArray, promo: String)
        fun onTermsDismissed()
    }
}
