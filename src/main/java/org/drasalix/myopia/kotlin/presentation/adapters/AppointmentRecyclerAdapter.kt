/*
 * Binds each appointment to a list row showing the center's logo and name, the service, the start
 * time in the server zone and a status badge. ViewHolder.onBind works out the row's look from the
 * appointment's status, and first overwrites the model's own status with "completed" when the
 * appointment has ended and was not canceled. For completed appointments without a review, the
 * stars act as a picker and the rate button passes center, appointment and chosen rating to the
 * review callback. removeAppointment and setCanceled change the data and notify only the affected
 * position so that row rebinds.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.TimeZone
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center

/**
 * appointments is replaced with a new list by removeAppointment, so a list the caller passed in
 * keeps the removed item.
 */
class AppointmentRecyclerAdapter(var appointments: List<Appointment>,
                                 val onShowAppointmentDetails: (Appointment) -> Unit,
                                 val onShowCenterDetails: (Center) -> Unit,
                                 val onShowReviewDialog: (Center, Appointment, Int) -> Unit) : RecyclerView.Adapter<AppointmentRecyclerAdapter.ViewHolder>() {

    /**
     * Inner so the row's listeners can call the adapter's three callbacks.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val llContainer: LinearLayout = itemView.findViewById(R.id.ll_container)
        private val llRating: LinearLayout = itemView.findViewById(R.id.ll_appointment_rating)
        private val btRate: AppCompatButton = itemView.findViewById(R.id.bt_rate)
        private val ivStar1: ImageView = itemView.findViewById(R.id.iv_star_1)
        private val ivStar2: ImageView = itemView.findViewById(R.id.iv_star_2)
        private val ivStar3: ImageView = itemView.findViewById(R.id.iv_star_3)
        private val ivStar4: ImageView = itemView.findViewById(R.id.iv_star_4)
        private val ivStar5: ImageView = itemView.findViewById(R.id.iv_star_5)
        private val tvCenterName: TextView = itemView.findViewById(R.id.tv_center_name)
        private val uaCenterLogo: UserAvatar = itemView.findViewById(R.id.ua_center_logo)
        private val tvAppointmentPurpose: TextView = itemView.findViewById(R.id.tv_appointment_purpose)
        private val tvAppointmentMonth: TextView = itemView.findViewById(R.id.tv_appointment_month)
        private val tvAppointmentDay: TextView = itemView.findViewById(R.id.tv_appointment_day)
        private val tvAppointmentHour: TextView = itemView.findViewById(R.id.tv_appointment_hour)
        private val tvAppointmentStatus: TextView = itemView.findViewById(R.id.tv_appointment_status)
        private val ibMore: ImageButton = itemView.findViewById(R.id.ib_more)

        /**
         * Rows are recycled, so every view state and listener set here must be set again on each
         * bind, or a row would keep the previous appointment's look.
         */
        fun onBind(appointment: Appointment) {
            val center = appointment.center
            // Only timeInMillis is read back from this Calendar, so the GMT+0 zone does not change
            // the values passed to Localization.
            val startTime = Calendar.getInstance().apply {
                timeZone = TimeZone.getTimeZone("GMT+0")
                timeInMillis = appointment.startTimestamp
            }
            // Captured by the star and rate listeners of this bind; a tap on rate before any star
            // passes 0.
            var rating = 0

            uaCenterLogo.setCenterLogo(itemView.context, center)
            tvCenterName.text = center.getNiceName()
            tvAppointmentPurpose.text = Center.getServiceName(itemView.context, appointment.centerService)
            tvAppointmentHour.text = Localization.getDateHoursMinutesServerZone(startTime.timeInMillis)
            tvAppointmentMonth.text = Localization.getDateMonthShortServerZone(startTime.timeInMillis)
            tvAppointmentDay.text = Localization.getDateDayServerZone(startTime.timeInMillis)

            // Past appointments that were not canceled count as completed
            if (appointment.finishTimestamp < System.currentTimeMillis()
                    && appointment.status != "canceled") {
                // This writes to the shared model object, so later reads, including the popup
                // title and setCanceled, see "completed"; a pending appointment that finished an
                // hour ago becomes completed here.
                appointment.status = "completed"
            }

            // Clear the three flags first because each branch below sets at most one of them, and
            // a recycled view could still carry another row's flag.
            tvAppointmentStatus.isEnabled = true
            tvAppointmentStatus.isActivated = false
            tvAppointmentStatus.isSelected = false
            // A status other than these four matches no branch, so text, month colour and rating
            // visibility stay as the view last had them.
            when (appointment.status) {
                "completed" -> {
                    tvAppointmentStatus.text = itemView.context.getString(R.string.completed)
                    tvAppointmentStatus.isActivated = true
                    tvAppointmentMonth.setBackgroundColor(
                            ResourcesCompat.getColor(itemView.resources, R.color.primary, null))
                    llRating.show()
                    // Without a review the stars become an input; with one they only show the
                    // stored rating.
                    if (appointment.review.isEmpty()) {
                        btRate.show()
                        // Starts with all stars off, since rating is 0 at this point.
                        activateStars(rating)
                        ivStar1.setOnClickListener {
                            rating = 1
                            activateStars(rating)
                        }
                        ivStar2.setOnClickListener {
                            rating = 2
                            activateStars(rating)
                        }
                        ivStar3.setOnClickListener {
                            rating = 3
                            activateStars(rating)
                        }
                        ivStar4.setOnClickListener {
                            rating = 4
                            activateStars(rating)
                        }
                        ivStar5.setOnClickListener {
                            rating = 5
                            activateStars(rating)
                        }
                        // The rating is read when the button is clicked, so tapping star 4 and
                        // then star 2 before rating sends 2.
                        btRate.setOnClickListener {
                            onShowReviewDialog(center, appointment, rating)
                        }
                    } else {
                        btRate.hide()
                        // Listeners are removed so a reviewed row that reuses a former picker view
                        // cannot change its stars.
                        ivStar1.setOnClickListener(null)
                        ivStar2.setOnClickListener(null)
                        ivStar3.setOnClickListener(null)
                        ivStar4.setOnClickListener(null)
                        ivStar5.setOnClickListener(null)
                        // A review with no rating leaves every star off.
                        activateStars(appointment.review.rating ?: 0)
                    }
                }
                "pending" -> {
                    tvAppointmentStatus.text = itemView.context.getString(R.string.pending)
                    tvAppointmentStatus.isSelected = true
                    tvAppointmentMonth.setBackgroundColor(
                            ResourcesCompat.getColor(itemView.resources, R.color.primary, null))
                    // Hiding the rating row is enough here; any star listeners left from an
                    // earlier bind stay attached but out of sight.
                    llRating.hide()
                }
                "approved" -> {
                    // Approved shows no status text and keeps the enabled, not activated, not
                    // selected state set above.
                    tvAppointmentStatus.text = ""
                    tvAppointmentMonth.setBackgroundColor(
                            ResourcesCompat.getColor(itemView.resources, R.color.primary, null))
                    llRating.hide()
                }
                "canceled" -> {
                    tvAppointmentStatus.text = itemView.context.getString(R.string.cancelled)
                    // The disabled state, together with the gray month background, marks the
                    // canceled style.
                    tvAppointmentStatus.isEnabled = false
                    tvAppointmentMonth.setBackgroundColor(
                            ResourcesCompat.getColor(itemView.resources, R.color.gray, null))
                    llRating.hide()
                }
            }

            // A new PopupMenu is built on each tap, so the item title reflects the status at tap
            // time, including a status changed to "completed" during bind.
            ibMore.setOnClickListener {
                PopupMenu(ibMore.context, ibMore).apply {
                    menuInflater.inflate(R.menu.item_appointment_menu, menu)
                    menu.findItem(R.id.action_appointment_details).title =
                            if (appointment.status == "pending") ibMore.context.getString(R.string.edit_appointment)
                            else ibMore.context.getString(R.string.appointment_details)
                }.apply {
                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.action_appointment_details -> {
                                onShowAppointmentDetails(appointment)
                            }
                            R.id.action_center_details -> {
                                onShowCenterDetails(center)
                            }
                        }
                        // Every click is reported as handled, including items matching neither id.
                        return@setOnMenuItemClickListener true
                    }
                    show()
                }
            }

            // A tap anywhere on the row opens the same details as the menu item.
            llContainer.setOnClickListener {
                onShowAppointmentDetails(appointment)
            }
        }

        /**
         * Turns all five stars off, then lights the first numberOfStars of them; 3 lights stars 1
         * to 3, and 0 or any value outside 1 to 5 leaves all off.
         */
        private fun activateStars(numberOfStars: Int) {
            ivStar1.isActivated = false
            ivStar2.isActivated = false
            ivStar3.isActivated = false
            ivStar4.isActivated = false
            ivStar5.isActivated = false
            when (numberOfStars) {
                1 -> {
                    ivStar1.isActivated = true
                }
                2 -> {
                    ivStar1.isActivated = true
                    ivStar2.isActivated = true
                }
                3 -> {
                    ivStar1.isActivated = true
                    ivStar2.isActivated = true
                    ivStar3.isActivated = true
                }
                4 -> {
                    ivStar1.isActivated = true
                    ivStar2.isActivated = true
                    ivStar3.isActivated = true
                    ivStar4.isActivated = true
                }
                5 -> {
                    ivStar1.isActivated = true
                    ivStar2.isActivated = true
                    ivStar3.isActivated = true
                    ivStar4.isActivated = true
                    ivStar5.isActivated = true
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_appointment, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = appointments.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(appointments[position])
    }

    /**
     * The index is taken before removal, because after it the item can no longer be found; remove
     * drops the first element equal to the given one.
     */
    fun removeAppointment(appointment: Appointment) {
        appointments.indexOf(appointment).also {
            appointments = appointments.toMutableList().apply {
                remove(appointment)
            }
            notifyItemRemoved(it)
        }
    }

    /**
     * Sets the status on the first list element equal to the given appointment, then rebinds that
     * position so the row turns gray and disabled; because onBind leaves canceled appointments
     * alone, a past canceled one stays canceled.
     */
    fun setCanceled(appointment: Appointment) {
        (appointments.firstOrNull {
            it == appointment
        })?.apply {
            status = "canceled"
        }
        notifyItemChanged(appointments.indexOf(appointment))
    }
}
