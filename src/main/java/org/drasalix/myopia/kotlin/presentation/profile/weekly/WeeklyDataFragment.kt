/*
 * Shows a week of habit data for one profile as a score, three mean values and a line chart.
 * requestHabitsData stores the profile, builds seven day-of-year slots with zero-valued entries
 * and asks the view model for the week. The view model's state LiveData then reaches updateUI and
 * renderScreenState, which fill the slots, sum the totals and call updateInterfaceWithData to draw
 * the score, the means and the chart. Time always plots on the right axis; the spinner decides
 * whether distance or log-scaled light fills the left axis. requestHabitsData has to run before
 * any data is rendered, because it sets the profile and the slot lists that rendering reads.
 */
package org.drasalix.myopia.kotlin.presentation.profile.weekly

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.RemainingTimeView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.setTextHoursAndMinutes
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.adapters.DropdownMenuAdapter
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity

/**
 * The fragment keeps the week's totals and the chart entry lists in its own fields, so a spinner
 * change can redraw the chart from memory without a new request.
 */
class WeeklyDataFragment : Fragment() {

    /**
     * The view model is supplied by Koin and exposes the state and failure LiveData observed in
     * initStates.
     */
    private val mViewModel: WeeklyDataFragmentViewModel by viewModel()
    /**
     * This is only set in requestHabitsData, so the score, mean and limit-line code reads it only
     * after that call has run.
     */
    private lateinit var thisFragmentProfile: Profile

    /**
     * Counts the days whose time sum reaches at least 1 after division by 60. All three means
     * divide by this one count, and it also decides whether the chart is drawn (2 or more) or
     * anything is drawn at all (1 or more).
     */
    private var daysWithDataCount = 0
    /**
     * Holds seven day-of-year numbers, oldest first, and stays null until requestHabitsData runs.
     * Each entry list below is index-aligned with it.
     */
    private var daysToShow: ArrayList<Int>? = null
    /**
     * Starts at DATA_TYPE_DISTANCE and changes only after a chart is actually drawn, so the
     * spinner listener can skip redrawing the type already on screen.
     */
    private var currentlyShowing = 0

    /**
     * These totals are reset on every render and are summed over every record with a non-zero
     * timestamp, including records whose day is not one of the seven slots.
     */
    private var totalWeeklyTime = 0f
    private var totalWeeklyDistance = 0f
    private var totalWeeklyLight = 0f

    /**
     * Each list holds seven entries, with x set to the day number, and starts at y = 0. Records
     * that match a day replace the entry at that day's index, so days without data stay plotted at
     * zero.
     */
    private var timeCoordinatesEntries: ArrayList<Entry>? = null
    private var distanceCoordinatesEntries: ArrayList<Entry>? = null
    private var lightCoordinatesEntries: ArrayList<Entry>? = null

    // Used to scale the right (time) axis of the chart
    private var longestTotalDailyTime: Float = 0f

    // Colors
    private var timeColor: Int = 0
    /**
     * All four colors are resolved in configureUI. If the chart is drawn before that runs, they
     * are still 0.
     */
    private var axisColor: Int = 0
    private var distanceColor: Int = 0
    private var lightColor: Int = 0

    companion object {

        /**
         * DATA_TYPE_DISTANCE and DATA_TYPE_LIGHT serve as the spinner field ids and as the
         * argument of updateInterfaceWithData, so they must stay distinct.
         */
        const val ARG_TAG = "dataHistoryFragment"
        const val DATA_TYPE_DISTANCE = 0
        const val DATA_TYPE_LIGHT = 1

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment WeeklyDataFragment.
         */
        fun newInstance(): WeeklyDataFragment {
            // The arguments Bundle is empty. The profile is supplied afterwards through
            // requestHabitsData, not through arguments.
            val fragment = WeeklyDataFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * The layout must contain every id looked up below. Most lookups use safe calls, so a missing
     * view is skipped quietly rather than throwing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are registered before the UI is configured, so a value the LiveData already
        // holds is delivered to updateUI once the lifecycle allows it.
        initStates()
        configureUI()
    }

    private fun initStates() {
        // Both observers are tied to viewLifecycleOwner, so they are removed when the view is
        // destroyed and no render touches a dead view through requireView.
        mViewModel.state.observe(viewLifecycleOwner, this::updateUI)
        mViewModel.failure.observe(viewLifecycleOwner, this::handleErrors)
    }


    /*
    UI
     */

    private fun updateUI(state: ScreenState<WeeklyDataScreenState>?) {
        // A null state or any state other than Loading and Render is ignored, and the loader keeps
        // its current visibility.
        when(state) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState(state.renderState)
            else -> {}
        }
    }

    /**
     * Each call rebuilds the slot lists from today's date and resets the day count before the
     * request goes out, so stale slots are never matched against new data.
     */
    fun requestHabitsData(profile: Profile) {
        thisFragmentProfile = profile
        // Slots are keyed by day of year, not full dates. Early January days go to zero or below,
        // for example the third of January gives slots -3 through 3, which dayInCurrentYear
        // produces for the previous December.
        val calendar = Calendar.getInstance()
        // Now at the DAY OF YEAR level (can compare two times if they are in the same year)
        val maxDayToShow = calendar.get(Calendar.DAY_OF_YEAR)
        daysWithDataCount = 0

        // Pre-populating the arrays
        daysToShow = ArrayList(7)
        timeCoordinatesEntries = ArrayList(7)
        distanceCoordinatesEntries = ArrayList(7)
        lightCoordinatesEntries = ArrayList(7)
        // The loop runs i from 6 down to 0, so index 0 is six days ago and index 6 is today. On
        // day 100 the slots are 94, 95 and so on up to 100.
        for (i:Int in 6 downTo 0) {
            val currentDay = maxDayToShow - i
            // Set the floats, as they are expected by the entries. (Day 1-366 is on the x axis)
            val xEntry = (currentDay).toFloat()
            // Keep track of days to show
            daysToShow?.add(currentDay)
            timeCoordinatesEntries?.add(Entry(xEntry, 0f))
            lightCoordinatesEntries?.add(Entry(xEntry, 0f))
            distanceCoordinatesEntries?.add(Entry(xEntry, 0f))
        }

        // The request is keyed by the profile's code. The answer arrives asynchronously through
        // the state LiveData, not as a return value.
        mViewModel.requestWeekHabitsData(profile.code)
    }

    /**
     * Maps a date onto the numbering used by daysToShow. Dates in the previous year become zero or
     * negative, so in a 365-day year 31 December gives 365 - 365 = 0 and 30 December gives -1.
     * Dates in any other year keep their plain day of year.
     */
    private fun dayInCurrentYear(calendar: Calendar): Int {
        val day = calendar.get(Calendar.DAY_OF_YEAR)
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // getActualMaximum returns 365 or 366 for the calendar's own year, so a leap previous year
        // shifts by 366.
        return if (calendar.get(Calendar.YEAR) == currentYear - 1) day - calendar.getActualMaximum(Calendar.DAY_OF_YEAR) else day
    }

    private fun renderScreenState(screenState: WeeklyDataScreenState) {
        // The loader is hidden before branching, so it is hidden for every render state type.
        hideLoader()
        when(screenState) {
            is WeeklyDataScreenState.OnHabitsDataReceived -> {
                // Reset the means
                daysWithDataCount = 0
                // Totals are cleared here, but the slot entries are not. Values set by an earlier
                // render of the same slots stay in place unless a new record overwrites them.
                totalWeeklyTime = 0f
                totalWeeklyLight = 0f
                totalWeeklyDistance = 0f

                // Initialize a calendar and parse the avg data
                val calendar = Calendar.getInstance()

                // Time
                screenState.archiveData.avgTime.map {
                    // A zero timestamp marks a record to skip. It adds nothing to totals or
                    // entries.
                    if (it.timestamp != 0L) {
                        // Time records are summed per day and divided by 60. The result is the
                        // value that TimeValueFormatter later splits into hours and minutes, so
                        // 135 shows as 2 and 15.
                        val totalDayTime = it.sum * 1.0f / 60f

                        // This maximum sets the top of the right axis in setupChartCanvas and is
                        // not reset between renders.
                        longestTotalDailyTime = max(longestTotalDailyTime, totalDayTime)
                        // Add to the total to calculate the mean
                        totalWeeklyTime += totalDayTime

                        // As the list of days to display and data are going to be coming in ROUGHLY,
                        // the same order, a more efficient way to do this would have been to iterate
                        // over both lists at the same time (for loop), but for concision,
                        // performance is thrown out the door
                        
                        if (totalDayTime >= 1) {
                            // Only days at or above 1 are counted, so a day whose time rounds to a
                            // fraction is still added to the total but not to the count.
                            daysWithDataCount++
                        }

                        // Update the entries to show
                        calendar.timeInMillis = it.timestamp
                        // Now at the DAY OF YEAR level (can compare two times if they are in the same year)
                        val day = dayInCurrentYear(calendar)
                        // A null slot list gives -1, and so does a day outside the seven slots,
                        // and both leave the entries unchanged. indexOf takes the first match, and
                        // the slots have no duplicates.
                        val index = daysToShow?.indexOf(day) ?: -1
                        if (index != -1) {
                            // The entry is replaced, not added to, so if two records share a day
                            // the later one wins.
                            timeCoordinatesEntries?.set(index, Entry(day.toFloat(), totalDayTime))
                        }
                    }
                }
                // Distance records are not counted toward daysWithDataCount, so the distance mean
                // is divided by the number of days counted from time.
                screenState.archiveData.avgDistance.map {
                    if (it.timestamp != 0L) {
                        // With the conversion, an average of 350 becomes 35 on the chart. The
                        // scoring calls multiply by 10 again to go back to the original unit.
                        val avgDayDistance = it.avg / 10f // MM to CM
                        totalWeeklyDistance += avgDayDistance

                        // Update the entries to show
                        calendar.timeInMillis = it.timestamp
                        // Now at the DAY OF YEAR level (can compare two times if they are in the same year)
                        val day = dayInCurrentYear(calendar)
                        // This uses the same slot match as the time loop, but against the distance
                        // entries.
                        val index = daysToShow?.indexOf(day) ?: -1
                        if (index != -1) {
                            distanceCoordinatesEntries?.set(index, Entry(day.toFloat(), avgDayDistance))
                        }
                    }
                }
                // Light totals use the raw lux average, while the chart entries use its log10. The
                // mean shown as text is therefore in lux.
                screenState.archiveData.avgLight.map {
                    // Zero-timestamp light records are skipped, just as for time and distance.
                    if (it.timestamp != 0L) {
                        // Add to the total to calculate the mean
                        totalWeeklyLight += it.avg

                        // Update the entries to show
                        calendar.timeInMillis = it.timestamp
                        // Now at the DAY OF YEAR level (can compare two times if they are in the same year)
                        val day = dayInCurrentYear(calendar)
                        // Light entries use the same slot lookup as the other two series.
                        val index = daysToShow?.indexOf(day) ?: -1
                        if (index != -1) {
                            // The plotted value is log10 of lux, so 1000 lux plots at 3; the left
                            // axis runs from 0 to 4, which covers 1 to 10000 lux. Zero lux plots
                            // at 0.
                            lightCoordinatesEntries?.set(index, Entry(day.toFloat(), if (it.avg > 0f) log10(it.avg.toDouble()).toFloat() else 0f))
                        }
                    }
                }

                // The log line prints the slot days and time entries after all three series have
                // been merged.
                Utils.Log("Got data: $daysToShow time entries: $timeCoordinatesEntries")

                // Update main screen to reflect the data, in the view that the spinner shows
                val selectedType = requireView().findViewById<Spinner>(R.id.sp_data_type)?.selectedItemId?.toInt() ?: DATA_TYPE_DISTANCE
                // The spinner's selected item id picks the series. A missing spinner gives
                // distance, and any id other than DATA_TYPE_LIGHT also falls back to distance.
                updateInterfaceWithData(if (selectedType == DATA_TYPE_LIGHT) DATA_TYPE_LIGHT else DATA_TYPE_DISTANCE)

                // With no counted days the label shows the plain week string; otherwise it shows
                // the count, for example five days.
                if (daysWithDataCount > 0) {
                    requireView().findViewById<TextView>(R.id.tv_last_n_days)?.text = getString(R.string.last_n_days, daysWithDataCount)
                } else {
                    requireView().findViewById<TextView>(R.id.tv_last_n_days)?.text = getString(R.string.week)
                }

                // With fewer than two counted days the placeholder stays visible, and
                // updateInterfaceWithData does not draw the chart. The score and means are still
                // updated when exactly one day is counted.
                if (daysWithDataCount < 2) {
                    // Show the no data image
                    requireView().findViewById<TextView>(R.id.tv_no_data)?.show()
                    requireView().findViewById<ImageView>(R.id.iv_no_data)?.show()
                    requireView().findViewById<LinearLayout>(R.id.ll_chart_controls)?.hide()
                } else {
                    requireView().findViewById<TextView>(R.id.tv_no_data)?.hide()
                    requireView().findViewById<ImageView>(R.id.iv_no_data)?.hide()
                    requireView().findViewById<LinearLayout>(R.id.ll_chart_controls)?.show()
                }
            }
        }

    }

    /**
     * Returns before touching any view if the fragment has no context. In that case the colors
     * stay 0 and the spinner gets no adapter or listener.
     */
    private fun configureUI() {
        // Access to context
        val context = context ?: return

        // The colors are resolved once here and used later by the data sets, limit lines and axis
        // labels.
        timeColor = ContextCompat.getColor(context, R.color.gray)
        axisColor = ContextCompat.getColor(context, R.color.darkGray)
        // Chart colors
        distanceColor =  ContextCompat.getColor(context, R.color.primary)
        lightColor =  ContextCompat.getColor(context, R.color.darkGold)

        requireView().findViewById<TextView>(R.id.tv_habits_score)?.isSelected = true
        requireView().findViewById<TextView>(R.id.tv_habits_score)?.isActivated = true

        val dropdownFields = ArrayList<Field>()
        dropdownFields.add(Field(DATA_TYPE_DISTANCE.toLong(), getString(R.string.face_device_distance)))
        dropdownFields.add(Field(DATA_TYPE_LIGHT.toLong(), getString(R.string.ambient_light_level)))
        // Each Field pairs a data-type constant, as a Long, with its label. The listener below
        // reads the item id and compares it with those constants.
        val dropdownAdapter = DropdownMenuAdapter(requireContext(), R.layout.item_dropdown, dropdownFields)

        // Initialize the RemainingTimeView indicator
        requireView().findViewById<RemainingTimeView>(R.id.rt_habits_score)?.setPercentage(0)

        // No text in empty chart
        requireView().findViewById<LineChart>(R.id.cc_chart)?.noDataText = ""

        // Initialize the dropdown
        requireView().findViewById<Spinner>(R.id.sp_data_type)?.adapter = dropdownAdapter
        // Choosing a different entry redraws with the stored week data. Choosing the type
        // currently shown does nothing, and ids other than the two constants are ignored.
        requireView().findViewById<Spinner>(R.id.sp_data_type)?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The id is narrowed to Int before matching. An id outside the Int range would
                // wrap and could fail to match either constant.
                when(id.toInt()) {
                    DATA_TYPE_DISTANCE -> { if (currentlyShowing != DATA_TYPE_DISTANCE) updateInterfaceWithData(DATA_TYPE_DISTANCE) }
                    DATA_TYPE_LIGHT -> { if (currentlyShowing != DATA_TYPE_LIGHT) updateInterfaceWithData(DATA_TYPE_LIGHT) }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) { }
        }
    }

    // Updates the graph and the indicators for the given data type
    private fun updateInterfaceWithData(withDataType: Int) {
        // Nothing is drawn until requestHabitsData has set up the slots.
        val dataForHowMany = daysToShow ?: return
        // With no counted day the means would divide by zero, so the score, means and chart all
        // keep their previous contents.
        if (daysWithDataCount < 1) {
            return
        }

        // Dividing by the counted days gives the means. For example, 600 total over 4 days gives
        // 150.
        val screenTimeMean = totalWeeklyTime / daysWithDataCount
        val distanceMean = totalWeeklyDistance / daysWithDataCount
        val lightMean = totalWeeklyLight / daysWithDataCount

        // The score and individual indicators use these means, while the screen-time text in
        // updateMeanValues shows the weekly total.
        updateHabitsScore(screenTimeMean, distanceMean, lightMean)
        updateMeanValues(screenTimeMean, distanceMean, lightMean)

        // This repeats the visibility that renderScreenState sets for two or more days, so a
        // redraw triggered from the spinner shows the chart too.
        if (daysWithDataCount >= 2) {
            // Show the chart
            requireView().findViewById<TextView>(R.id.tv_no_data)?.hide()
            requireView().findViewById<ImageView>(R.id.iv_no_data)?.hide()
            requireView().findViewById<LinearLayout>(R.id.ll_chart_controls)?.show()

            /* Update the chart */

            // Prepare the canvas
            setupChartCanvas(withDataType, dataForHowMany.first(), dataForHowMany.last())

            // Show the time data set by default
            val timeDataSet = LineDataSet(timeCoordinatesEntries, getString(R.string.screen_time_daily))
            // The time series goes on the right axis, whose labels are hidden in setupChartCanvas.
            // Its values are shown through the time formatter instead.
            timeDataSet.axisDependency = YAxis.AxisDependency.RIGHT
            timeDataSet.color = timeColor
            timeDataSet.setDrawValues(true)
            timeDataSet.valueTextSize = 10.0f
            timeDataSet.valueTextColor = axisColor
            // Use the time formatter
            timeDataSet.valueFormatter = TimeValueFormatter()
            timeDataSet.circleColor = timeColor
            timeDataSet.circleRadius = 6.0f
            // Zero-length dashes hide the connecting line
            timeDataSet.enableDashedLine(0.0f, 1.0f, 0f)
            timeDataSet.setDrawHorizontalHighlightIndicator(false)
            timeDataSet.setDrawVerticalHighlightIndicator(false)

            val lineData = LineData()
            lineData.addDataSet(timeDataSet)

            // A type other than the two constants adds only the time series. In that case the left
            // axis keeps its last range, formatter and limit line.
            when(withDataType) {
                DATA_TYPE_DISTANCE -> {
                    val distanceDataSet = LineDataSet(distanceCoordinatesEntries, getString(R.string.face_device_distance))
                    distanceDataSet.axisDependency = YAxis.AxisDependency.LEFT
                    distanceDataSet.color = distanceColor
                    // Fill
                    distanceDataSet.fillColor = distanceColor
                    distanceDataSet.fillAlpha = 50
                    distanceDataSet.setDrawFilled(true)
                    distanceDataSet.setDrawValues(false)
                    // No circles on this data set
                    distanceDataSet.setDrawCircles(false)
                    distanceDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
                    distanceDataSet.setDrawHorizontalHighlightIndicator(false)
                    distanceDataSet.setDrawVerticalHighlightIndicator(false)

                    // Show the limits of distance in a LEFT
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMinimum = 10.0f
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMaximum = 60.0f
                    // The range of 10 to 60 with three forced labels in setupChartCanvas gives
                    // labels at 10, 35 and 60.
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.valueFormatter = DistanceValueFormatter()
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.position = YAxis.YAxisLabelPosition.INSIDE_CHART

                    // Recommended minimum distance
                    val recommendedDistance = LimitLine(
                        thisFragmentProfile.recommendedDistance / 10f,
                        getString(R.string.recommended_min_distance))
                    // The limit-line value is the profile's recommended distance divided by 10,
                    // matching the unit of the plotted distances; 300 plots at 30.
                    recommendedDistance.lineWidth = 1.0f
                    recommendedDistance.lineColor = distanceColor
                    recommendedDistance.labelPosition = LimitLine.LimitLabelPosition.LEFT_BOTTOM
                    recommendedDistance.textColor = axisColor
                    recommendedDistance.textSize = 10.0f

                    // Add to the axis
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.removeAllLimitLines()
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.addLimitLine(recommendedDistance)

                    // The left series is added after the time series, so it is the second data set
                    // in lineData.
                    lineData.addDataSet(distanceDataSet)
                }
                DATA_TYPE_LIGHT -> {
                    // The light entries already hold log10 values, so the axis range and formatter
                    // below work on exponents rather than lux.
                    val lightDataSet = LineDataSet(lightCoordinatesEntries, getString(R.string.ambient_light_level))
                    lightDataSet.axisDependency = YAxis.AxisDependency.LEFT
                    lightDataSet.color = lightColor
                    // Fill
                    lightDataSet.fillColor = lightColor
                    lightDataSet.fillAlpha = 50
                    lightDataSet.setDrawFilled(true)
                    lightDataSet.setDrawValues(false)
                    // No circles on this data set
                    lightDataSet.setDrawCircles(false)
                    lightDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
                    lightDataSet.setDrawHorizontalHighlightIndicator(false)
                    lightDataSet.setDrawVerticalHighlightIndicator(false)
                    // Show the limits of ambient light level LEFT
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMinimum = 0.0f
                    // 10^4 = 10000 lux maximum
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMaximum = 4.0f
                    // Five forced labels over 0 to 4 fall at 0, 1, 2, 3 and 4. The formatter turns
                    // them into 1, 10, 100, 1K and 10K lux.
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.valueFormatter = LightValueFormatter()
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.position = YAxis.YAxisLabelPosition.INSIDE_CHART

                    // Recommended minimum light level
                    val recommendedLight = LimitLine(
                        log10(thisFragmentProfile.recommendedLight.toDouble()).toFloat(),
                        getString(R.string.recommended_min_light))
                    // The recommended light goes through log10 so it sits on the same scale as the
                    // entries; 1000 lux plots at 3.
                    recommendedLight.lineWidth = 1.0f
                    recommendedLight.lineColor = lightColor
                    recommendedLight.labelPosition = LimitLine.LimitLabelPosition.LEFT_BOTTOM
                    recommendedLight.textColor = axisColor
                    recommendedLight.textSize = 10.0f

                    // Add to the axis
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.removeAllLimitLines()
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.addLimitLine(recommendedLight)


                    lineData.addDataSet(lightDataSet)
                }
            }

            // Setting the data and then calling invalidate makes the chart redraw with the new
            // sets and axis settings.
            requireView().findViewById<LineChart>(R.id.cc_chart).data = lineData
            requireView().findViewById<LineChart>(R.id.cc_chart).invalidate()
            // The type is recorded only after a successful draw, so the spinner listener compares
            // against what is on screen.
            currentlyShowing = withDataType
        }
    }

    /**
     * Sets the axes to match the data sets that updateInterfaceWithData adds right after this
     * call. The type passed in only changes the left axis label color and count.
     */
    private fun setupChartCanvas(withType: Int, firstDay: Int, lastDay: Int) {
        // No description
        requireView().findViewById<LineChart>(R.id.cc_chart)?.description?.isEnabled = false
        // No legend
        requireView().findViewById<LineChart>(R.id.cc_chart)?.legend?.isEnabled = false

        requireView().findViewById<LineChart>(R.id.cc_chart)?.setDrawGridBackground(false)

        /* X AXIS */

        // Days of the year at the bottom
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.textColor = axisColor
        // No repeated instances of the same entry
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.granularity = 1f
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.setAvoidFirstLastClipping(true)
        // Show text representing the date formatted (use value formatter)
        requireView().findViewById<LineChart>(R.id.cc_chart).xAxis.valueFormatter = DayOfYearValueFormatter()
        // The 0.1 padding keeps the first and last points off the chart's edges; slots 94 to 100
        // give a range of 93.9 to 100.1.
        requireView().findViewById<LineChart>(R.id.cc_chart).xAxis.axisMaximum = lastDay + 0.1f
        requireView().findViewById<LineChart>(R.id.cc_chart).xAxis.axisMinimum = firstDay - 0.1f

        /* RIGHT AXIS */

        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.setDrawAxisLine(false)
        // Remove the labels of the right
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.setDrawLabels(false)
        // The active time is plotted on the right axis
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.axisMinimum = 1f
        // The right axis top is the longest day plus 5, with 15 as the lowest top. A longest day
        // of 120 gives 125, and a longest day of 4 gives 15.
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.axisMaximum = max(longestTotalDailyTime + 5f, 15f)

        /* LEFT AXIS */

        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setDrawAxisLine(false)
        // Defined based on whether distance or lux
        when(withType) {
            DATA_TYPE_DISTANCE -> {
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.textColor = distanceColor
                // Forcing the count spreads labels evenly from minimum to maximum, so they land on
                // the range ends set in updateInterfaceWithData.
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setLabelCount(3, true)
            }
            DATA_TYPE_LIGHT -> {
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.textColor = lightColor
                // Five labels over the 0 to 4 light range put one label on each power of ten.
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setLabelCount(5, true)
            }
        }
    }

    /**
     * Tints the view's compound drawables to one of four colors by score. The thresholds are 0.66
     * and 0.33, any other positive score gets the third color, and zero or a negative score gets
     * gray.
     */
    private fun updateIndividualHabitsIndicators(view: TextView, withScore: Float) {
        // Check the level of the score
        if (withScore >= 0.66f) {
            // A ColorStateList with a single empty state set applies this one color in every
            // state.
            TextViewCompat.setCompoundDrawableTintList(view, ColorStateList(arrayOf(intArrayOf()),
                intArrayOf(ContextCompat.getColor(requireContext(), R.color.horde))));
        } else if (withScore >= 0.33f) {
            TextViewCompat.setCompoundDrawableTintList(view, ColorStateList(arrayOf(intArrayOf()),
                intArrayOf(ContextCompat.getColor(requireContext(), R.color.pack))));
        } else if (withScore > 0.0f) {
            TextViewCompat.setCompoundDrawableTintList(view, ColorStateList(arrayOf(intArrayOf()),
                intArrayOf(ContextCompat.getColor(requireContext(), R.color.few))));
        } else {
            TextViewCompat.setCompoundDrawableTintList(view, ColorStateList(arrayOf(intArrayOf()),
                intArrayOf(ContextCompat.getColor(requireContext(), R.color.gray))));
        }
    }

    /**
     * Combines the three means into one score through the profile. Distance is multiplied back by
     * 10 to undo the conversion done while parsing.
     */
    private fun updateHabitsScore(
        screenTimeMean: Float,
        meanDistanceCm: Float,
        meanLuxLevel: Float) {
        // A score of 0.5 shows as 50% and picks the neutral image below.
        val totalScore: Float = thisFragmentProfile.getTotalHabitsScore(screenTimeMean, meanDistanceCm * 10f, meanLuxLevel)

        // An exact zero is treated as no data, so the ring is cleared and the text shows the
        // no-data string instead of 0%.
        if (totalScore == 0f) {
            requireView().findViewById<RemainingTimeView>(R.id.rt_habits_score)?.setPercentage(0)
            requireView().findViewById<TextView>(R.id.tv_habits_score)?.text = getString(R.string.no_data)
        } else {
            requireView().findViewById<RemainingTimeView>(R.id.rt_habits_score)?.setPercentage((100f * totalScore).toInt())
            requireView().findViewById<TextView>(R.id.tv_habits_score)?.let {
                // The percentage is truncated, not rounded, so 0.668 shows as 66.
                it.text = String.format("%d%%", (100f * totalScore).toInt())
            }
        }

        // Now update the visual source
        if (totalScore >= 0.66f) {
            // The image thresholds match the indicator tints: 0.66 or more, 0.33 or more, above
            // zero, or otherwise the advice image.
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_praise_circular)
        } else if (totalScore >= 0.33f) {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_neutral_circular)
        } else if (totalScore > 0) {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_warning_circular)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_advice_circular)
        }
    }


    /**
     * Each of the three views gets a tint from the matching per-habit score and a text value.
     * Distance is scored in the original unit but shown in cm.
     */
    private fun updateMeanValues(withTimeValue: Float,
                                 withDistanceCmValue: Float,
                                 withLightValue: Float) {
        // Time
        requireView().findViewById<TextView>(R.id.tv_screen_time)?.let {
            updateIndividualHabitsIndicators(it, thisFragmentProfile.getScreenTimeHabitsScore(withTimeValue))
            // The text shows totalWeeklyTime, the sum over the week, while the tint is based on
            // the mean passed in.
            it.setTextHoursAndMinutes(totalWeeklyTime, 0)
        }
        // Distance mean
        requireView().findViewById<TextView>(R.id.tv_distance)?.let {
            // The mean in cm is multiplied by 10 before scoring, matching how updateHabitsScore
            // passes distance.
            updateIndividualHabitsIndicators(it, thisFragmentProfile.getDistanceHabitsScore(withDistanceCmValue * 10f))
            it.text = String.format(getString(R.string.format_distance_cm), withDistanceCmValue.toInt())
        }
        //Light mean
        requireView().findViewById<TextView>(R.id.tv_light)?.let {
            updateIndividualHabitsIndicators(it, thisFragmentProfile.getLightHabitsScore(withLightValue))
            it.text = String.format(getString(R.string.format_light_lux), withLightValue.toInt())
        }
    }


    /*
    ERRORS AND SERVER CONNECTION
     */

    private fun handleErrors(failure: Failure?) {
        // The loader is hidden for every failure. Failure types other than the two checked below
        // show no message.
        hideLoader()
        // A network failure shows the offline toast. A server error code goes to handleErrorCodes.
        if (failure is Failure.NetworkConnection) {
            Toast.makeText(context, getString(R.string.status_offline) , Toast.LENGTH_SHORT).show()
        } else if (failure is Failure.ServerErrorCode) {
            handleErrorCodes(failure as Failure.ServerErrorCode)
        }
    }

    /**
     * Only status 401 gets its own message; every other server code shows the generic error.
     */
    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        // Server-defined error handling
        if (errorCode.code == 401) {
            Toast.makeText(context, getString(R.string.login_401_error) , Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, getString(R.string.generic_error) , Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLoader() {
        // The loader lives in the host activity. When the fragment is hosted by a different
        // activity, or is detached, the safe cast gives null and nothing happens.
        val parentActivity = activity as? ProfileDetailActivity
        parentActivity?.showLoader()
    }

    private fun hideLoader() {
        val parentActivity = activity as? ProfileDetailActivity
        parentActivity?.hideLoader()
    }


    /*
    FORMATTERS
     */


    inner class TimeValueFormatter: IndexAxisValueFormatter() {
        /**
         * Splits the value into whole hours and the remainder, both truncated. For example 135.7
         * becomes 2 and 15.
         */
        override fun getFormattedValue(value: Float): String {
            return String.format(getString(R.string.format_HH_MM_short), floor(value / 60f).toInt(), (value % 60f).toInt())
        }
    }

    inner class DistanceValueFormatter: IndexAxisValueFormatter() {
        /**
         * Truncates toward zero, so 34.9 is labelled 34.
         */
        override fun getFormattedValue(value: Float): String {
            return String.format(getString(R.string.format_distance_cm), value.toInt())
        }
    }

    inner class LightValueFormatter: IndexAxisValueFormatter() {
        override fun getFormattedValue(value: Float): String {

            // The axis holds log10 of the lux level
            val valueAsInt = 10f.pow(value.toInt()).toInt()
            // Labels 1000 and 10000 use short literal strings; any other power goes through the
            // lux format string.
            return when(valueAsInt) {
                10000 -> { "10K lux"}
                1000 -> { "1K lux"}
                else -> { String.format(getString(R.string.format_light_lux), valueAsInt) }
            }
        }
    }

    /**
     * Turns a day-of-year x value into a short weekday name in the locale from Localization.gcl().
     * It sets that day on a calendar for the current year.
     */
    inner class DayOfYearValueFormatter: IndexAxisValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            // Before requestHabitsData has run there are no slots, so the raw number is shown.
            return if (daysToShow != null) {
                val calendar = Calendar.getInstance()
                // Need to accommodate for the fact that there are NO DATES but day of year in the x axis
                calendar.set(Calendar.DAY_OF_YEAR, value.toInt())
                // Calendar is lenient by default, so setting a day of year of 0 or below rolls
                // back into the previous year; 0 gives its last day. If no display name exists,
                // the raw value is shown instead.
                calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Localization.gcl()) ?: value.toString()
            } else {
                value.toString()
            }
        }
    }
}
