/*
 * Shows one row per profile in a RecyclerView. Each row shows that profile's screen time, mean
 * distance and pie chart slices, taken from three caches indexed by position and kept alongside
 * the profile list. updateProfileHabitsData fills the caches and then asks that row to rebind.
 * onBind reads the caches and grows them by one default slot when a new row lies past their end.
 * Taps go out through the two callbacks: a row tap and the details menu item pass 0, connect
 * device passes 1, and delete passes the profile alone.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.data.PieEntry
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.PieChartView
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.core.extensions.tintDrawableStart
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Profile

class ProfileRecyclerAdapter(
    argProfiles: List<Profile>,
    val onClickInProfile: (Profile, Int) -> Unit,
    val onDeleteProfile: (Profile) -> Unit
) : RecyclerView.Adapter<ProfileRecyclerAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by the update methods; an index into this list is also the index into
     * each of the three caches below.
     */
    var profiles: List<Profile> = argProfiles
    /**
     * Starts with one empty slice list per initial profile, so onBind can index every initial row
     * before any habits data has arrived.
     */
    private val pieChartDataList = ArrayList<List<PieEntry>>(argProfiles.size)
        .apply { for (i in 1..argProfiles.size) this.add(ArrayList()) }
    /**
     * Starts at 0 for each initial profile; onBind compares the value with the profile's
     * dailyScreenTimeLimit.
     */
    private val screenTimeList = ArrayList<Float>(profiles.size).apply { for (i in 1..profiles.size) this.add(0f) }
    /**
     * Shown truncated to an integer in the habits text.
     */
    private val distanceList = ArrayList<Float>(profiles.size).apply { for (i in 1..profiles.size) this.add(0f) }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looked up once per holder, while its click listener is replaced on every bind so the
         * popup acts on the currently bound profile.
         */
        private val ibMoreInfo = itemView.findViewById<ImageButton>(R.id.ib_profile_more)

        fun onBind(profile: Profile, position: Int) = with(itemView) {
            if (position < itemCount) {
                // A row inserted by updateProfilesListOnChildCreation has no cache slot yet, so a
                // zero is appended to both lists together to keep their lengths equal.
                if (position >= screenTimeList.size) {
                    screenTimeList.add(0f)
                    distanceList.add(0f)
                }
                val _screenTime = screenTimeList[position]
                val _distance = distanceList[position]
                findViewById<TextView>(R.id.tv_profile_habits)?.apply {
                    text = context.getString(
                        R.string.service_notification_text,
                        Utils.formatTextHoursAndMinutes(context, _screenTime, 0),
                        _distance.toInt()
                    )
                    // The limit is inclusive: a screen time of 120 against a limit of 120 already
                    // shows the warning colour on both the text and its start drawable.
                    if (_screenTime >= profile.dailyScreenTimeLimit) {
                        this.setTextColor(itemView.context.getColor(R.color.statusWarning))
                        this.tintDrawableStart(itemView.context.getColor(R.color.statusWarning))
                    } else {
                        this.setTextColor(itemView.context.getColor(R.color.lesserText))
                        this.tintDrawableStart(itemView.context.getColor(R.color.darkGray))
                    }
                }

                // Same padding as for the screen time cache, with an empty slice list as the
                // default.
                if (position >= pieChartDataList.size) pieChartDataList.add(ArrayList())
                findViewById<PieChartView>(R.id.pcv_distance)?.setSlicePercentages(pieChartDataList[position])

                findViewById<UserAvatar>(R.id.ua_avatar)?.setImageFromString(
                    itemView.context, profiles[position].image
                )

                val tvProfileStatus: TextView? = findViewById(R.id.tv_profile_connected_status)

                // The status label is shown only for profiles without their own connected device,
                // always as deactivated "not connected" text.
                if (profiles[position].hasOwnDeviceConnected()) tvProfileStatus?.hide()
                else {
                    tvProfileStatus?.show()
                    tvProfileStatus?.isActivated = false
                    tvProfileStatus?.text = itemView.resources.getString(R.string.not_connected)
                }

                // A plain row tap sends the same code, 0, as the details menu item.
                setOnClickListener {
                    onClickInProfile.invoke(profile, 0)
                }

                // For the parent profile the status label is hidden even if the branch above
                // showed it, and the name is wrapped in the format_name_you string; every name
                // falls back to the profile string.
                if (profile.isParentProfile) {
                    tvProfileStatus?.hide()
                    findViewById<TextView>(R.id.tv_profile_name)?.apply {
                        text = context.getString(R.string.format_name_you, profile.getNameOrAlias(itemView.resources.getString(R.string.profile)))
                    }
                } else {
                    findViewById<TextView>(R.id.tv_profile_name)?.apply {
                        text = profile.getNameOrAlias(itemView.resources.getString(R.string.profile))
                    }
                }

                ibMoreInfo.setOnClickListener {
                    val popup = PopupMenu(ibMoreInfo.context, ibMoreInfo)
                    popup.menuInflater.inflate(R.menu.item_profile_menu, popup.menu)

                    // Connect and delete are hidden for the parent profile, which leaves it only
                    // the details item.
                    popup.menu.findItem(R.id.action_connect_device).isVisible = !profile.isParentProfile
                    popup.menu.findItem(R.id.action_delete_profile).isVisible = !profile.isParentProfile

                    popup.setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.action_connect_device -> onClickInProfile.invoke(profile, 1)
                            R.id.action_profile_details -> onClickInProfile.invoke(profile, 0)
                            R.id.action_delete_profile -> onDeleteProfile.invoke(profile)
                        }
                        // Reports the click as handled for any item, including ids the when does
                        // not match.
                        return@setOnMenuItemClickListener true
                    }
                    popup.show()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_profile,
                    parent,
                    false
                )
        )
    }

    override fun getItemCount(): Int {
        return profiles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < profiles.size) holder.onBind(profiles[position], position)
    }

    fun updateProfilesList(argProfiles: List<Profile>) {
        // Compares the lists by content, so an equal new list triggers no rebind. The new list may
        // be shorter or longer, so every row is rebound.
        if (argProfiles != profiles) {
            profiles = argProfiles
            notifyDataSetChanged()
        }
    }

    /**
     * Only the row at newProfilePosition is announced, so the new list should differ from the old
     * one by exactly that insertion; an equal list changes nothing.
     */
    fun updateProfilesListOnChildCreation(argProfiles: List<Profile>, newProfilePosition: Int) {
        if (argProfiles != profiles) {
            profiles = argProfiles
            notifyItemInserted(newProfilePosition)
        }
    }

    fun deleteProfile(profileCode: Int) {
        // Finds the index of the first profile whose code matches.
        val profilePosition = profiles.indexOf(profiles.firstOrNull { it.code == profileCode })
        profiles = profiles.toMutableList().apply { this.remove(profiles[profilePosition]) }
        // The caches drop the same slot, so the following profiles keep their own habits.
        listOf(pieChartDataList, screenTimeList, distanceList).forEach { if (profilePosition < it.size) it.removeAt(profilePosition) }
        notifyItemRemoved(profilePosition)
    }

    /**
     * Stores today's habits for the row whose profile code matches, then rebinds only that row.
     */
    fun updateProfileHabitsData(profile: Profile, archiveDataToday: ArchiveData, todayStream: MeasurementStream? = null) {
        val profilePosition = profiles.indexOf(profiles.firstOrNull { it.code == profile.code })

        // A code not found in the list leaves the caches unchanged.
        if (profilePosition == -1 || profilePosition > profiles.size - 1) return

        var _screenTime = archiveDataToday.getScreenTime()
        var _pieChartData = archiveDataToday.getPieChartData(0)
        var _meanDistance = archiveDataToday.getMeanDistance(true)

        // For the parent profile, live stream data is merged with the archive. If the archive time
        // exceeds the stream total, the four slices and the times are summed: for example, 90 and
        // 30 give 120. Otherwise the stream's time and slices replace the archive's: for example,
        // 20 and 30 give 30. The mean distance is always taken from the stream divided by 10.
        if (profile.isParentProfile && todayStream != null) {
            val totalTimeMin = todayStream.totalTimeMin
            val pcData = todayStream.getPieChartData(0)
            if (_screenTime > totalTimeMin) {
                _pieChartData = listOf(
                    PieEntry(_pieChartData[0].value + pcData[0].value, ""),
                    PieEntry(_pieChartData[1].value + pcData[1].value, ""),
                    PieEntry(_pieChartData[2].value + pcData[2].value, ""),
                    PieEntry(_pieChartData[3].value + pcData[3].value, "")
                )
                _screenTime += totalTimeMin
            } else {
                _screenTime = totalTimeMin
                _pieChartData = pcData
            }
            _meanDistance = todayStream.meanDistance / 10f
        }

        // Overwrites the row's slot, or appends one when the cache is shorter than the list.
        if (profilePosition >= pieChartDataList.size) pieChartDataList.add(_pieChartData) else pieChartDataList[profilePosition] = _pieChartData
        if (profilePosition >= screenTimeList.size) {
            screenTimeList.add(_screenTime)
            distanceList.add(_meanDistance)
        } else {
            screenTimeList[profilePosition] = _screenTime
            distanceList[profilePosition] = _meanDistance
        }

        notifyItemChanged(profilePosition)

    }
}
