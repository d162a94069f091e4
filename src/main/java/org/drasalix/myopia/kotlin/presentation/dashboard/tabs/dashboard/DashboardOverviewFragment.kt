/*
 * Shows a seven-day summary of one profile's habits: an overall score, daily means for screen
 * time, face-to-device distance and ambient light, and a line chart. The host calls
 * requestHabitsData with a profile. That builds seven zero-filled chart slots, for today and the
 * six days before it, and asks the view model for the week's data. The view model answers through
 * LiveData. renderScreenState folds the readings into weekly totals and per-day chart entries,
 * then updateInterfaceWithData derives the means, the score and the chart for the data type picked
 * in the spinner. The day lists, totals and colors are fragment fields shared by these steps, so
 * the profile must be set before any result arrives.
 */
package org.drasalix.myopia.kotlin.presentation.dashboard.tabs.dashboard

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
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.util.Calendar
import kotlin.math.log10
import kotlin.math.pow
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.RemainingTimeView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity
import org.drasalix.myopia.kotlin.core.extensions.setTextHoursAndMinutes
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.adapters.SpinnerFieldAdapter
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity

/**
 * Hosts the weekly overview screen. All drawing reads the fragment's fields, which are filled in
 * the order requestHabitsData, then renderScreenState, then updateInterfaceWithData.
 */
@Suppress("IMPLICIT_CAST_TO_ANY", "DEPRECATION")
class DashboardOverviewFragment : Fragment() {

    /**
     * Injected through Koin. It is the only source of loading, render and failure states for this
     * screen.
     */
    private val mViewModel: DashboardOverviewViewModel by viewModel()

    /**
     * Set only by requestHabitsData. Scoring, limit lines and mean indicators read it, so they
     * fail until a profile has been requested.
     */
    private lateinit var thisFragmentProfile: Profile

    /**
     * Data type last drawn on the chart. It starts as DATA_TYPE_DISTANCE and lets the spinner skip
     * redrawing the type already shown.
     */
    private var currentlyShowing: Int = 0

    /**
     * Day numbers of the seven plotted days, oldest first. The three entry lists below are
     * parallel to it, index by index, and it stays null until a profile is requested.
     */
    private var daysToShow: ArrayList<Int>? = null
    private var timeEntries: ArrayList<Entry>? = null
    private var distanceEntries: ArrayList<Entry>? = null
    private var lightEntries: ArrayList<Entry>? = null

    /**
     * Aggregates rebuilt on each data arrival. Only longestTotalDailyTime is kept across arrivals,
     * as a running maximum in minutes that sizes the right axis.
     */
    private var daysWithDataCount: Int = 0
    private var totalWeeklyTime: Float = 0.toFloat()
    private var totalWeeklyLight: Float = 0.toFloat()
    private var totalWeeklyDistance: Float = 0.toFloat()
    private var longestTotalDailyTime: Float = 0.toFloat()

    /**
     * Resolved from resources in configureUI. They stay 0 if the fragment has no context at that
     * point.
     */
    private var timeColor: Int = 0
    private var axisColor: Int = 0
    private var distanceColor: Int = 0
    private var lightColor: Int = 0

    companion object {

        // Fragment arguments tag
        const val ARG_TAG = "dataHistoryFragment"

        /**
         * These values double as the ids of the two spinner fields and as the selector passed to
         * updateInterfaceWithData and setupChartCanvas.
         */
        const val DATA_TYPE_DISTANCE = 0
        const val DATA_TYPE_LIGHT = 1

        /**
         * Instantiate the Habits History Data Fragment
         *
         * @return The Fragment's instance
         */
        fun newInstance(): DashboardOverviewFragment {
            // The arguments bundle is empty; the profile arrives later through requestHabitsData
            // instead.
            val fragment = DashboardOverviewFragment()
            fragment.arguments = Bundle()
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_dashboard_overview, container, false)

    /**
     * Observers are registered before the UI is configured. A state delivered right away is still
     * rendered against the inflated view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initStates()
        configureUI()
    }

    private fun initStates() {
        mViewModel.apply {
            // Both observers are bound to the view lifecycle, so they stop delivering once the
            // view is destroyed.
            state.observe(viewLifecycleOwner, Observer { updateUI(it!!) })
            failure.observe(viewLifecycleOwner, Observer { this@DashboardOverviewFragment.handleErrors(it) })
        }
    }

    /**
     * Loading states only show the host's loader. Render states carry an ArchiveScreenState, which
     * renderScreenState unpacks.
     */
    private fun updateUI(androidState: ScreenState<ArchiveScreenState>) {
        when (androidState) {
            is ScreenState.Loading -> this.showLoader()
            is ScreenState.Render -> renderScreenState(androidState.renderState as ArchiveScreenState)
        }
    }

    /**
     * Must run before the view model delivers data, because it sets the lateinit profile and the
     * day window that renderScreenState matches readings against.
     */
    fun requestHabitsData(profile: Profile) {
        this.thisFragmentProfile = profile

        val cal = Calendar.getInstance()
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)

        // Entries start at zero, so a day with no reading is plotted at the bottom of its axis
        // instead of being left out.
        daysWithDataCount = 0
        daysToShow = ArrayList(7)
        timeEntries = ArrayList(7)
        distanceEntries = ArrayList(7)
        lightEntries = ArrayList(7)

        // The loop runs for i = 6 down to 0 and exits once i has reached 0, giving seven days.
        // With today as day 3, the window is -3 to 3, oldest first, and negative days stand for
        // the end of last year.
        var i = 6
        while (true) {
            val dayToShow = dayOfYear - i
            daysToShow?.add(dayToShow)
            timeEntries?.add(Entry(dayToShow.toFloat(), 0f))
            lightEntries?.add(Entry(dayToShow.toFloat(), 0f))
            distanceEntries?.add(Entry(dayToShow.toFloat(), 0f))
            if (i-- <= 0) break
        }

        // The request is keyed by the profile's code. The answer arrives asynchronously through
        // the state observer.
        mViewModel.requestWeekHabitsData(profile.code)
    }

    /**
     * The loader is hidden before the state is inspected, so it is hidden for every render state.
     */
    private fun renderScreenState(screenState: ArchiveScreenState) {
        hideLoader()
        when (screenState) {
            is ArchiveScreenState.OnHabitsDataReceived -> {
                // daysWithDataCount is reset here together with the weekly totals.
                daysWithDataCount = 0
                totalWeeklyTime = 0.toFloat()
                totalWeeklyLight = 0.toFloat()
                totalWeeklyDistance = 0.toFloat()

                val cal = Calendar.getInstance()

                // Readings with a zero timestamp are skipped entirely. They add to neither the
                // totals nor the chart.
                for (totalDay in screenState.archiveData.avgTime) {
                    if (totalDay.timestamp != 0L) {
                        // Sums are divided by 60 into minutes, the unit TimeValueFormatter
                        // expects. For example, 5400 becomes 90, which is drawn as 1h30.
                        val timeInMinuts = totalDay.sum.toFloat() * 1.0f / 60f
                        longestTotalDailyTime = Math.max(longestTotalDailyTime, timeInMinuts)
                        totalWeeklyTime += timeInMinuts

                        // A day counts toward daysWithDataCount only when it has at least one
                        // minute of screen time. That count is the divisor for all three means,
                        // including distance and light.
                        if (timeInMinuts >= 1f) {
                            daysWithDataCount++
                        }

                        cal.timeInMillis = totalDay.timestamp
                        val dayOfYear = dayInWindow(cal)

                        // Days are matched by DAY_OF_YEAR in the device calendar, with last year's
                        // days counted back from 0. A reading
                        // outside the seven-day window still counts in the totals but is not
                        // plotted.
                        val indexOfElem = daysToShow?.indexOf(dayOfYear) ?: -1
                        if (indexOfElem != -1) {
                            timeEntries?.set(indexOfElem, Entry(dayOfYear.toFloat(), timeInMinuts))
                        }
                    }
                }
                for (avgDay in screenState.archiveData.avgDistance) {
                    if (avgDay.timestamp != 0L) {
                        // Averages are divided by 10 for plotting and for the mean. Later code
                        // multiplies by 10 again before scoring, so 350 is plotted as 35 and
                        // scored as 350.
                        val distanceInCM = avgDay.avg / 10f
                        totalWeeklyDistance += distanceInCM

                        cal.timeInMillis = avgDay.timestamp
                        val dayOfYear = dayInWindow(cal)

                        val indexOfElem = daysToShow?.indexOf(dayOfYear) ?: -1
                        if (indexOfElem != -1) {
                            distanceEntries?.set(indexOfElem, Entry(dayOfYear.toFloat(), distanceInCM))
                        }
                    }
                }
                for (avgDay in screenState.archiveData.avgLight) {
                    if (avgDay.timestamp != 0L) {
                        // Light is plotted on a log10 scale, so 1000 lux becomes 3. A zero average
                        // is counted as 0, the bottom of the scale.
                        val lightLog = if (avgDay.avg.toDouble() > 0.0) log10(avgDay.avg.toDouble()).toFloat() else 0f
                        // The total sums logarithms, so the later mean is a geometric mean. Days
                        // at 100 and 10000 lux give logs 2 and 4, whose mean of 3 maps back to
                        // 1000 lux.
                        totalWeeklyLight += lightLog

                        cal.timeInMillis = avgDay.timestamp
                        val dayOfYear = dayInWindow(cal)
                        val indexOfElem = daysToShow?.indexOf(dayOfYear) ?: -1
                        if (indexOfElem != -1) {
                            lightEntries?.set(indexOfElem, Entry(dayOfYear.toFloat(), lightLog))
                        }
                    }
                }
                Utils.Log("Got data: $daysToShow time entries: $timeEntries")
                // New data redraws the view that the spinner shows.
                val selectedType = requireView().findViewById<Spinner>(R.id.sp_data_type)?.selectedItemId?.toInt() ?: DATA_TYPE_DISTANCE
                updateInterfaceWithData(if (selectedType == DATA_TYPE_LIGHT) DATA_TYPE_LIGHT else DATA_TYPE_DISTANCE)

                // The no-data panel and the day-count heading depend on the same count that gates
                // the means. A week of only sub-minute days therefore shows the panel and the
                // plain week label.
                if (daysWithDataCount > 0) {
                    val noDataLayout = requireView().findViewById<LinearLayout>(R.id.ll_no_data)
                    if (noDataLayout != null) {
                        noDataLayout.hide()
                    }

                    val lastNDaysTV = requireView().findViewById<TextView>(R.id.tv_last_n_days)
                    lastNDaysTV?.text = this.getString(R.string.last_n_days, daysWithDataCount)
                } else {
                    val lastNDaysTV = requireView().findViewById<TextView>(R.id.tv_last_n_days)
                    lastNDaysTV?.text = this.getString(R.string.week)

                    val noDataLayout = requireView().findViewById<LinearLayout>(R.id.ll_no_data)
                    if (noDataLayout != null) {
                        noDataLayout.show()
                    }
                }
            }
        }
    }

    /**
     * Converts a reading's date to the window's numbering. A date in the previous year gets its
     * day minus that year's length, so 31 December of a 365-day year becomes 0 and 30 December
     * becomes -1. Older years keep their plain day number.
     */
    private fun dayInWindow(cal: Calendar): Int {
        val day = cal.get(Calendar.DAY_OF_YEAR)
        val yearsBack = Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR)
        return if (yearsBack == 1) day - cal.getActualMaximum(Calendar.DAY_OF_YEAR) else day
    }

    /**
     * Everything here depends on the context. Without one, the colors, the spinner and its
     * listener are all skipped.
     */
    private fun configureUI() {
        // configure colors
        val frag = this@DashboardOverviewFragment

        val ctx = frag.context
        if (ctx != null) {
            timeColor = ContextCompat.getColor(ctx, R.color.gray)
            axisColor = ContextCompat.getColor(ctx, R.color.darkGray)
            distanceColor = ContextCompat.getColor(ctx, R.color.primary)
            lightColor = ContextCompat.getColor(ctx, R.color.darkGold)

            // configure data type selector
            val fields = ArrayList<Field>()
            // Field ids are the DATA_TYPE constants. The listener and renderScreenState read the
            // selected item id as the data type.
            fields.add(Field(DATA_TYPE_DISTANCE.toLong(), frag.getString(R.string.face_device_distance)))
            fields.add(Field(DATA_TYPE_LIGHT.toLong(), frag.getString(R.string.ambient_light_level)))
            val fieldAdapter = SpinnerFieldAdapter(requireContext(), R.layout.spinner_item, fields)

            // override defaults
            val weeklyScore = requireView().findViewById<RemainingTimeView>(R.id.rt_habits_score)
            // Resets the score ring before any data arrives. An empty no-data text keeps the blank
            // chart from showing a message.
            weeklyScore?.setPercentage(0)

            val line_chart = requireView().findViewById<LineChart>(R.id.cc_chart)
            line_chart?.setNoDataText("")
            val spinner = requireView().findViewById<Spinner>(R.id.sp_data_type)
            spinner?.adapter = fieldAdapter

            // Add field selection listener
            val spinnerLV = requireView().findViewById<Spinner>(R.id.sp_data_type)
            // A selection redraws only when the type differs from the one on the chart. Ids other
            // than the two constants are ignored.
            spinnerLV?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    val selectedFieldIndex = id.toInt()

                    if (selectedFieldIndex == DATA_TYPE_DISTANCE) {
                        if (currentlyShowing != DATA_TYPE_DISTANCE) {
                            updateInterfaceWithData(DATA_TYPE_DISTANCE)
                        }
                    } else if (selectedFieldIndex == DATA_TYPE_LIGHT) {
                        if (currentlyShowing != DATA_TYPE_LIGHT) {
                            updateInterfaceWithData(DATA_TYPE_LIGHT)
                        }
                    }
                }
                // we have to implement this because it is the contract
                override fun onNothingSelected(parentView: AdapterView<*>?) {}
            }

        }
    }

    /**
     * The two early returns keep the screen untouched before a profile is requested and when no
     * day reached one minute of screen time, which also avoids dividing by zero below.
     */
    private fun updateInterfaceWithData(dataType: Int) {
        if (daysToShow == null) return
        // without any day of data, nothing is shown
        if (daysWithDataCount < 1) return

        // calculate the current mean values
        val meanDayTime = totalWeeklyTime / daysWithDataCount.toFloat()
        val meanDailyDistance = totalWeeklyDistance / daysWithDataCount.toFloat()
        val meanDailyLight = totalWeeklyLight / daysWithDataCount.toFloat()

        // update habits score indicator
        this.updateHabitsScore(meanDayTime, meanDailyDistance, meanDailyLight)

        // update the mean values
        this.updateMeanValues(meanDayTime, meanDailyDistance, meanDailyLight)

        // graph will only be displayed if there are at least two days of info
        if (daysWithDataCount < 2) return

        // The x range spans the first and last days of the window built in requestHabitsData.
        this.setupChartCanvas(dataType, daysToShow!!.first(), daysToShow!!.last())

        // add the line with the total screen time amount
        val timeDataSet = LineDataSet(timeEntries, getString(R.string.screen_time_daily))
        // Screen time always sits on the right axis. The chosen distance or light series uses the
        // left axis, so both can share the chart.
        timeDataSet.axisDependency = YAxis.AxisDependency.RIGHT
        timeDataSet.color = timeColor
        timeDataSet.setDrawValues(true)
        timeDataSet.valueTextSize = 10f
        timeDataSet.valueTextColor = axisColor
        timeDataSet.valueFormatter = TimeValueFormatter()
        timeDataSet.setCircleColor(timeColor)
        timeDataSet.circleRadius = 6f
        // A zero-length dash followed by a one-unit gap draws the time series as a dotted line.
        timeDataSet.enableDashedLine(0f, 1f, 0f)
        timeDataSet.setDrawHorizontalHighlightIndicator(false)
        timeDataSet.setDrawVerticalHighlightIndicator(false)

        val dataSets = LineData()
        dataSets.addDataSet(timeDataSet)

        when (dataType) {
            DATA_TYPE_LIGHT -> {
                // add the line with the light level / data
                val l10LineDataSet = LineDataSet(lightEntries, getString(R.string.ambient_light_level))
                l10LineDataSet.axisDependency = YAxis.AxisDependency.LEFT
                l10LineDataSet.color = lightColor
                l10LineDataSet.fillColor = lightColor
                l10LineDataSet.fillAlpha = 50
                l10LineDataSet.setDrawFilled(true)
                l10LineDataSet.setDrawValues(false)
                l10LineDataSet.setDrawCircles(false)
                l10LineDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
                l10LineDataSet.setDrawHorizontalHighlightIndicator(false)
                l10LineDataSet.setDrawVerticalHighlightIndicator(false)
                // configure the left axis scale
                run {
                    run {
                        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMinimum = 0f
                        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMaximum = 4f
                    }
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.valueFormatter = LightValueFormatter()
                }
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.position = YAxis.YAxisLabelPosition.INSIDE_CHART

                val recommendedLightLimit = getMinimumLightLimitForProfile()

                val ll1 = LimitLine(recommendedLightLimit, getString(R.string.recommended_min_light))
                ll1.lineWidth = 1f
                ll1.lineColor = lightColor
                ll1.labelPosition = LimitLine.LimitLabelPosition.LEFT_BOTTOM
                ll1.textColor = axisColor
                ll1.textSize = 10f

                // Limit lines are cleared before one is added. Switching types or redrawing would
                // otherwise stack lines from earlier draws on the left axis.
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.removeAllLimitLines()
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.addLimitLine(ll1)

                dataSets.addDataSet(l10LineDataSet)
            }
            DATA_TYPE_DISTANCE -> {
                // add the line with the face-to-device distance readings
                val distDataSet = LineDataSet(distanceEntries, getString(R.string.face_device_distance))
                distDataSet.axisDependency = YAxis.AxisDependency.LEFT
                distDataSet.color = distanceColor
                distDataSet.fillColor = distanceColor
                distDataSet.fillAlpha = 50
                distDataSet.setDrawFilled(true)
                distDataSet.setDrawValues(false)
                distDataSet.setDrawCircles(false)
                distDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
                distDataSet.setDrawHorizontalHighlightIndicator(false)
                distDataSet.setDrawVerticalHighlightIndicator(false)
                // configure the left axis scale
                run {
                    // Distance is plotted in the divided-by-10 scale between 10 and 60. Readings
                    // outside that range fall beyond the axis bounds.
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMinimum = 10f
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.axisMaximum = 60f
                    requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.valueFormatter = DistanceValueFormatter()
                }
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.position = YAxis.YAxisLabelPosition.INSIDE_CHART

                // The limit uses the same divide-by-10 scale as the plotted distance entries.
                val recommendedDistLimit = getMinimumDistanceLimitForProfile()

                val ll1 = LimitLine(recommendedDistLimit, getString(R.string.recommended_min_distance))
                ll1.lineWidth = 1f
                ll1.lineColor = distanceColor
                ll1.labelPosition = LimitLine.LimitLabelPosition.LEFT_BOTTOM
                ll1.textColor = axisColor
                ll1.textSize = 10f

                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.removeAllLimitLines()
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.addLimitLine(ll1)

                dataSets.addDataSet(distDataSet)
            }
        }

        //Assign data to chart
        val line_chart = requireView().findViewById<LineChart>(R.id.cc_chart)
        // Assigning new LineData replaces both series. invalidate then makes the chart redraw with
        // the new data.
        line_chart?.data = dataSets
        requireView().findViewById<LineChart>(R.id.cc_chart)?.invalidate() // refresh

        // Recorded only after a full chart draw. An early return leaves the previous value, so a
        // later selection of the same type can still trigger a draw.
        currentlyShowing = dataType
    }

    /**
     * Sets axis styling and ranges before the data is attached. The left axis label count and
     * color follow the data type, while the light or distance scale itself is set by the caller.
     */
    private fun setupChartCanvas(dataType: Int, firstDayOfYear: Int, lastDayOfYear: Int) {
        // general configration
        requireView().findViewById<LineChart>(R.id.cc_chart)?.description?.isEnabled = false
        requireView().findViewById<LineChart>(R.id.cc_chart)?.legend?.isEnabled = false
        requireView().findViewById<LineChart>(R.id.cc_chart)?.setDrawGridBackground(false)

        // configure x axis
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.textColor = axisColor
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.granularity = 1f
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.setAvoidFirstLastClipping(true)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.valueFormatter = DayOfYearValueFormatter()
        // The 0.1 margin on each side keeps the first and last points off the chart edges.
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.axisMaximum = lastDayOfYear + 0.1f
        requireView().findViewById<LineChart>(R.id.cc_chart)?.xAxis?.axisMinimum = firstDayOfYear - 0.1f

        // configure right axis
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.setDrawAxisLine(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.setDrawLabels(false)
        run {
            // The right axis tops out 5 minutes above the longest day, but never below 15. A
            // longest day of 120 minutes gives 125, and one of 3 minutes gives 15.
            requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.axisMinimum = 1f
            requireView().findViewById<LineChart>(R.id.cc_chart)?.axisRight?.axisMaximum = Math.max(longestTotalDailyTime + 5f, 15f)
        }

        // configure left axis
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setDrawAxisLine(false)

        // configure axis based on data type
        when (dataType) {
            DATA_TYPE_DISTANCE -> {
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.textColor = distanceColor
                // Three forced labels on the distance range 10 to 60 fall at 10, 35 and 60.
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setLabelCount(3, true)
            }
            DATA_TYPE_LIGHT -> {
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.textColor = lightColor
                // Five forced labels on the light range 0 to 4 fall on whole log values, which
                // LightValueFormatter shows as 1, 10, 100, 1K and 10K lux.
                requireView().findViewById<LineChart>(R.id.cc_chart)?.axisLeft?.setLabelCount(5, true)
            }
        }
    }

    /**
     * Tints the text view's compound drawables by score band: at least 0.66, at least 0.33, above
     * 0, or 0 and below. A state list with one empty state set applies its color in every state.
     */
    private fun updateIndividualHabitsIndicators(textView: TextView, score: Float) {

        if (score >= 0.66f) {
            TextViewCompat.setCompoundDrawableTintList(
                    textView,
                    ColorStateList(
                            arrayOf(IntArray(0)),
                            intArrayOf(
                                    ContextCompat.getColor(requireContext(), R.color.horde)))
            )

        } else if (score >= 0.33f) {
            TextViewCompat.setCompoundDrawableTintList(
                    textView,
                    ColorStateList(
                            arrayOf(IntArray(0)),
                            intArrayOf(
                                    ContextCompat.getColor(requireContext(), R.color.pack)))
            )

        } else if (score > 0f) {
            TextViewCompat.setCompoundDrawableTintList(
                    textView,
                    ColorStateList(
                            arrayOf(IntArray(0)),
                            intArrayOf(
                                    ContextCompat.getColor(requireContext(), R.color.few)))
            )
        } else {
            TextViewCompat.setCompoundDrawableTintList(
                    textView,
                    ColorStateList(
                            arrayOf(IntArray(0)),
                            intArrayOf(
                                    ContextCompat.getColor(requireContext(), R.color.gray)))
            )
        }
    }

    /**
     * Means arrive in plotting units and are converted back before scoring. Distance is multiplied
     * by 10 and light is raised to a power of ten, so a light mean of 3 is scored as 1000 lux.
     */
    private fun updateHabitsScore(screenTime: Float, meanDistance: Float, meanLight: Float) {

        val score = thisFragmentProfile.getTotalHabitsScore(screenTime, meanDistance * 10f, 10f.pow(meanLight))

        // A score of exactly 0 shows the no-data text. Any other score is shown as a truncated
        // percentage, so 0.667 reads 66%.
        if (score == 0f) {

            val rt_habits_score = requireView().findViewById<RemainingTimeView>(R.id.rt_habits_score)
            rt_habits_score?.setPercentage(0)
            val tv_habits_score = requireView().findViewById<TextView>(R.id.tv_habits_score)
            tv_habits_score?.text = this.getString(R.string.no_data)

        } else {

            val rt_habits_score = requireView().findViewById<RemainingTimeView>(R.id.rt_habits_score)
            rt_habits_score?.setPercentage((score * 100f).toInt())
            val tv_habits_score = requireView().findViewById<TextView>(R.id.tv_habits_score)
            tv_habits_score?.text = String.format("%d%%", (score * 100f).toInt())
        }

        // update logo
        if (score >= 0.66f) {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_praise_circular)
        } else if (score >= 0.33f) {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_neutral_circular)
        } else if (score > 0f) {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_warning_circular)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_habits_lunette)?.setImageResource(R.mipmap.lunette_advice_circular)
        }
    }

    private fun updateMeanValues(meanScreenTime: Float, meanDistance: Float, meanLight: Float) {
        // screen time
        val tv_screen_time = requireView().findViewById<TextView>(R.id.tv_screen_time)
        // The indicator is scored on the daily mean. The text is given the weekly total, truncated
        // to whole minutes.
        tv_screen_time?.let {
            updateIndividualHabitsIndicators(it, thisFragmentProfile.getScreenTimeHabitsScore(meanScreenTime))
            tv_screen_time.setTextHoursAndMinutes(totalWeeklyTime.toInt().toFloat(), 0)
        }

        // distance
        val tv_distance = requireView().findViewById<TextView>(R.id.tv_distance)
        tv_distance?.let {
            updateIndividualHabitsIndicators(it,
                    thisFragmentProfile.getDistanceHabitsScore(meanDistance * 10f))
            // Shows the divided-by-10 mean truncated to an integer, so 34.8 shows as 34.
            it.text = String.format(this.getString(R.string.format_distance_cm), meanDistance.toInt())
        }

        // ambient light
        val tv_ambient_light = requireView().findViewById<TextView>(R.id.tv_light)
        tv_ambient_light?.let {
            // A log mean of exactly 0 is shown and scored as 0 lux rather than 10^0, matching how
            // zero-lux days were recorded.
            val meanLightInLux = when {
                meanLight != 0f -> 10f.pow(meanLight)
                else -> 0f
            }
            updateIndividualHabitsIndicators(it,
                    thisFragmentProfile.getLightHabitsScore(meanLightInLux)
            )
            it.text = String.format(this.getString(R.string.format_light_lux), meanLightInLux.toInt())
        }
    }

    /**
     * The loader is hidden for any failure. Only network and server-code failures produce a toast;
     * other failures are silent.
     */
    private fun handleErrors(failure: Failure?) {
        this.hideLoader()
        when (failure) {
            is Failure.NetworkConnection -> Toast.makeText(context, this.getString(R.string.status_offline), Toast.LENGTH_SHORT).show()
            is Failure.ServerErrorCode -> this.handleErrorCodes(failure)
            else -> {}
        }
    }

    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {
        when (errorCode.code) {
            // A 401 gets its own login message. Every other server code shares the generic error
            // text.
            401 -> Toast.makeText(context, this.getString(R.string.login_401_error), Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(context, this.getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLoader() {
        // The loader lives in the host activity. When the fragment is hosted elsewhere, both
        // loader calls do nothing.
        val profileDetailActivity = (lifecycleActivity as? ProfileDetailActivity)
        profileDetailActivity?.showLoader()
    }

    private fun hideLoader() {
        val profileDetailActivity = (lifecycleActivity as? ProfileDetailActivity)
        profileDetailActivity?.hideLoader()
    }

    /****************
     * VALUE FORMATTERS
     */
    inner class TimeValueFormatter : IndexAxisValueFormatter() {
        /**
         * Reads the value as minutes and splits it into whole hours and leftover minutes. For
         * example, 135 gives 2 and 15.
         */
        override fun getFormattedValue(value: Float): String {
            return String.format(
                    this@DashboardOverviewFragment.getString(R.string.format_HH_MM_short),
                    Math.floor((value / 60.0f).toDouble()).toInt(),
                    (value % 60.0f).toInt()
            )
        }
    }

    inner class DistanceValueFormatter : IndexAxisValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return String.format(this@DashboardOverviewFragment.getString(R.string.format_distance_cm), value.toInt())
        }
    }

    inner class LightValueFormatter : IndexAxisValueFormatter() {
        override fun getFormattedValue(value: Float): String {

            // Truncates the log value to a whole power before scaling, so 2.7 is shown as 100. The
            // two largest powers get compact K labels.
            val valueToScale = 10f.pow(value.toInt()).toFloat().toInt()

            return when (valueToScale) {
                1000 -> "1K lux"
                10000 -> "10K lux"
                else -> String.format(this@DashboardOverviewFragment.getString(R.string.format_light_lux), valueToScale)
            }
        }
    }

    /**
     * Turns a window day number back into a short weekday name in the app's locale. Zero and
     * negative days roll into the previous year because Calendar is lenient by default. Before any
     * request, the raw number is shown.
     */
    inner class DayOfYearValueFormatter : IndexAxisValueFormatter() {
        override fun getFormattedValue(value: Float): String {

            var dayOfWeekName = value.toString()
            if (daysToShow != null) {
                val weekOfYearCal = Calendar.getInstance()
                weekOfYearCal.set(Calendar.DAY_OF_YEAR, value.toInt())

                val dayOfWeekInTheCurrentWeek = weekOfYearCal.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT,
                        Localization.gcl())
                if (dayOfWeekInTheCurrentWeek != null) {
                    dayOfWeekName = dayOfWeekInTheCurrentWeek
                }
            }

            return dayOfWeekName
        }
    }

    /**
     * Brought to the same divide-by-10 scale as the plotted distance.
     */
    private fun getMinimumDistanceLimitForProfile(): Float {
        return thisFragmentProfile.recommendedDistance / 10f
    }

    /**
     * Brought to the log10 scale of the light series, so a recommendation of 1000 lux draws its
     * line at 3.
     */
    private fun getMinimumLightLimitForProfile(): Float {
        return log10(thisFragmentProfile.recommendedLight.toFloat())
    }

}
