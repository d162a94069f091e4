/*
 * Lists service keys as selectable icon-over-label items. Each key picks a drawable, tinted with
 * the primary color, and gets its label from Center.getServiceName. It starts selected if it
 * appears in preselectedServicesItems. Selection lives on the view itself: a tap flips isSelected
 * and passes the row view, tagged with its key, to onServiceItemClicked.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.domain.models.Center

class CenterServicesRecyclerAdapter(
    var availableServiceItems: List<String>,
    var preselectedServicesItems: List<String>?,
    val onServiceItemClicked: (View) -> Unit
) : RecyclerView.Adapter<CenterServicesRecyclerAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return availableServiceItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_center_service, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(availableServiceItems[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvIconAndLabel: TextView = itemView.findViewById(R.id.tv_icon_and_label)

        fun onBind(serviceItem: String) {
            // orthokeratology reuses the contact lens icon, and any unlisted key falls back to the
            // question icon instead of failing.
            val resource = when (serviceItem) {
                "contact_lenses" -> R.drawable.svg_contact_lenses
                "orthokeratology" -> R.drawable.svg_contact_lenses
                "glasses" -> R.drawable.svg_glasses
                "audiology" -> R.drawable.svg_audiology
                "low_vision" -> R.drawable.svg_low_vision
                "sunglasses" -> R.drawable.svg_sunglasses
                "digital_habits" -> R.drawable.svg_digital_habits
                "presbyopia" -> R.drawable.svg_presbyopia
                "amblyopia" -> R.drawable.svg_amblyopia
                "dry_eye" -> R.drawable.svg_dry_eye
                "myopia_control" -> R.drawable.svg_myopia_control
                "periodic_revision" -> R.drawable.svg_calendar
                else -> R.drawable.ic_question
            }

            // Arguments are start, top, end, bottom, so the icon sits above the label.
            tvIconAndLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, ResourcesCompat.getDrawable(itemView.context.resources, resource, null), null, null
            )

            TextViewCompat.setCompoundDrawableTintList(
                tvIconAndLabel, ColorStateList.valueOf(ResourcesCompat.getColor(tvIconAndLabel.resources, R.color.primary, null))
            )

            tvIconAndLabel.text = Center.getServiceName(itemView.context, serviceItem)
            // Comparing with true makes a null list read as unselected. Each bind resets the state
            // from that list, so a toggle made on screen is lost when the row is rebound.
            tvIconAndLabel.isSelected = preselectedServicesItems?.contains(serviceItem) == true

            // Lets the click callback tell which service the view belongs to.
            itemView.tag = serviceItem

            tvIconAndLabel.setOnClickListener {
                // Flipped before the callback so it sees the new state.
                tvIconAndLabel.isSelected = !tvIconAndLabel.isSelected
                onServiceItemClicked(itemView)
            }
        }
    }
}
