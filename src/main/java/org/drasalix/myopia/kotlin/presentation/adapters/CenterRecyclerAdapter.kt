/*
 * Shows centers in a RecyclerView, one row per entry of centers, each inflated from item_center
 * and filled by ViewHolder.onBind. The list can be replaced with setData, grown by one with
 * addData (which re-sorts by distance to userLocation before notifying), or emptied with clean.
 * Tapping a row hands its center to onCenterMapRequest.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center

class CenterRecyclerAdapter(
    centers: List<Center>,
    userLocation: Location?,
    val onCenterMapRequest: (Center, Boolean) -> Unit
) : RecyclerView.Adapter<CenterRecyclerAdapter.ViewHolder>() {

    var centers = centers
    var userLocation = userLocation

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_center, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return centers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val center = centers[position]
        holder.onBind(center)
    }

    fun setData(centers: List<Center>) {
        this.centers = centers
        // The new list may be shorter or longer, so every row is rebound.
        notifyDataSetChanged()
    }

    fun addData(center: Center) {
        // Centers are kept ordered by distance to the user's location
        centers = centers.toMutableList().also {
            it.add(center)
        }.sortedBy {
            // With a null userLocation every key is null, and since sortedBy is stable the new
            // center stays last; e.g. existing distances 50 and 200 m plus a new one at 120 m give
            // [50, 120, 200].
            userLocation?.distanceTo(it.location)
        }
        // Looked up after sorting, so the example above notifies position 1; with an equal center
        // already present, indexOf gives the first match.
        notifyItemInserted(centers.indexOf(center))
    }

    fun clean() {
        // Read before clearing so the range covers every old row; an empty list notifies zero
        // rows.
        val previousSize = centers.size
        centers = emptyList()
        notifyItemRangeRemoved(0, previousSize)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val llContainer: LinearLayout = itemView.findViewById(R.id.ll_container)
        private val tvCenterName: TextView = itemView.findViewById(R.id.tv_center_name)
        private val uaCenterLogo: UserAvatar = itemView.findViewById(R.id.ua_center_logo)
        private val tvCenterAddress: TextView = itemView.findViewById(R.id.tv_center_address)

        fun onBind(center: Center) {
            // Uses App.lastKnownLocation, not this adapter's userLocation.
            uaCenterLogo.setCenterLogo(
                itemView.context,
                center,
                App.lastKnownLocation
            )

            tvCenterName.text = center.getNiceName()
            if (center.getAddressWithCity().isEmpty()) {
                tvCenterAddress.hide()
            } else {
                tvCenterAddress.text = center.getAddressWithCity()
                // Rows are recycled, so this undoes a hide() left by an earlier center with no
                // address.
                tvCenterAddress.show()
            }

            // Reset on each bind so a recycled row reports its current center; the flag passed is
            // always true here.
            llContainer.setOnClickListener {
                onCenterMapRequest(center, true)
            }
        }
    }
}
